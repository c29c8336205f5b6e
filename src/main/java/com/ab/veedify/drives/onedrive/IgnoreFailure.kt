package com.ab.veedify.drives.onedrive

// Callback that ignores the string it receives.
internal object IgnoreFailure : (String) -> Unit {
    /**
     * Empty body; a singleton object holds no state, so sharing it is harmless.
     */
    override fun invoke(message: String) {
    }
}
