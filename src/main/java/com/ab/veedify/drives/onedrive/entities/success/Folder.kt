/*
 * Describes a folder through its child count and a nested View object.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class Folder(
    val childCount: Int,
    val view: View
)
