/*
 * Holds mutable host and credentials; the port is nullable and defaults to null when omitted.
 */
package com.ab.veedify.dtos

data class NASConfig(
    var host: String,
    var port: Int? = null,
    var username: String,
    var password: String
)
