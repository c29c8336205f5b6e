/*
 * Records an item's creator as both an Application and a User.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class CreatedBy(
    val application: Application,
    val user: User
)
