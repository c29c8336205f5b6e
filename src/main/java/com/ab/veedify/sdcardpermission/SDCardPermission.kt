package com.ab.veedify.sdcardpermission

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.ab.veedify.application.AppDataHelper

/**
 * Asks for the SD card's document tree as soon as it is constructed, keeps the grant in
 * AppDataHelper.sdCardPath and then runs onGranted. Results come back through onResult, from the
 * fragment when one is given, else from the activity.
 */
class SDCardPermission(
    private val context: Context,
    activity: Activity? = null,
    fragment: Fragment? = null,
    private val onGranted: () -> Unit
) {
    companion object {
        /**
         * Must differ from every other request code handled by the same activity or fragment.
         */
        const val REQUEST_CODE = 4242
    }

    init {
        // Without a fragment or an activity, no picker opens and onGranted never runs.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_CODE)
        } else {
            activity?.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancel, or another request code, leaves the stored path as it was.
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        // Made persistable so the grant survives restarts. VideoCompress later writes through this
        // tree.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        AppDataHelper.sdCardPath = uri.toString()
        onGranted()
    }
}
