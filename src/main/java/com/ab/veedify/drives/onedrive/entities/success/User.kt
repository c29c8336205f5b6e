/*
 * Holds a User's display name and id as plain strings.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class User(
    val displayName: String,
    val id: String
)
