/*
 * Holds an upload URL, an expiry string and a list of range strings.
 */
package com.ab.veedify.drives.onedrive.entities.uploadsession

data class UploadSession(
    val expirationDateTime: String,
    val nextExpectedRanges: List<String>,
    val uploadUrl: String
)
