package com.ab.veedify.drives.onedrive

// Callback that ignores the number it receives.
internal object IgnoreStatus : (Int) -> Unit {
    /**
     * Empty body; any value, including zero or negative numbers, is simply discarded.
     */
    override fun invoke(status: Int) {
    }
}
