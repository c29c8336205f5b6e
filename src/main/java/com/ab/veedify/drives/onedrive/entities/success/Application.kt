/*
 * Identifies an application by id and display name, nested inside CreatedBy.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class Application(
    val displayName: String,
    val id: String
)
