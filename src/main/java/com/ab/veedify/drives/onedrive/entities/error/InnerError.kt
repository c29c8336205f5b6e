/*
 * Holds inner error details; Gson maps the JSON key request-id onto requestId.
 */
package com.ab.veedify.drives.onedrive.entities.error

import com.google.gson.annotations.SerializedName

data class InnerError(
    val date: String,
    @SerializedName("request-id")
    val requestId: String
)
