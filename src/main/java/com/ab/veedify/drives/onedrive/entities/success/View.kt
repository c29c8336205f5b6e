/*
 * Holds the sort field, sort order and view type, all as strings.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class View(
    val sortBy: String,
    val sortOrder: String,
    val viewType: String
)
