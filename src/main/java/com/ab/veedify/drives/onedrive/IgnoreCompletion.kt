package com.ab.veedify.drives.onedrive

// Callback that ignores the boolean it receives.
internal object IgnoreCompletion : (Boolean) -> Unit {
    /**
     * Empty body, so passing this where a callback is required discards the result.
     */
    override fun invoke(success: Boolean) {
    }
}
