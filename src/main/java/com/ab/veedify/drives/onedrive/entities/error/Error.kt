/*
 * Holds an error's code and message plus nested InnerError details.
 */
package com.ab.veedify.drives.onedrive.entities.error

data class Error(
    val code: String,
    val innerError: InnerError,
    val message: String
)
