/*
 * Top-level error body whose single error field wraps the Error details.
 */
package com.ab.veedify.drives.onedrive.entities.error

data class GraphError(
    val error: Error
)
