package com.ab.veedify.utils

import android.content.Context
import java.io.File

/**
 * Delegates to the package-level getAllStorage of the same name.
 */
object ExternalStorage {
    /** The root of each mounted storage volume; a second entry means an SD card is present. */
    fun getAllStorage(context: Context): List<File> = com.ab.veedify.utils.getAllStorage(context)
}
