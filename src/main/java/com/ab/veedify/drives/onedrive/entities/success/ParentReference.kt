/*
 * Holds four string fields: drive id, drive type, item id and path.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class ParentReference(
    val driveId: String,
    val driveType: String,
    val id: String,
    val path: String
)
