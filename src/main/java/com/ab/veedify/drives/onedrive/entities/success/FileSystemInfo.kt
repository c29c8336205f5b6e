/*
 * Carries creation and last-modification timestamps as raw strings, not parsed dates.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class FileSystemInfo(
    val createdDateTime: String,
    val lastModifiedDateTime: String
)
