/*
 * Pairs an Application with a User record for the last modification.
 */
package com.ab.veedify.drives.onedrive.entities.success

data class LastModifiedBy(
    val application: Application,
    val user: User
)
