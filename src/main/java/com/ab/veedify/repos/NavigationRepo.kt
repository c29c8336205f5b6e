package com.ab.veedify.repos

import androidx.lifecycle.MutableLiveData

/** Which Dashboard tab a screen that finishes asks to be shown next; the Dashboard observes it. */
object NavigationRepo {
    const val COMPRESSED_FRAGMENT = 2
    /**
     * Null means no request is pending. The Dashboard resets it after acting on it.
     */
    val currentFragment = MutableLiveData<Int?>()

    fun setCompressedFragment() {
        // LiveData's value setter must be called on the main thread.
        currentFragment.value = COMPRESSED_FRAGMENT
    }
}
