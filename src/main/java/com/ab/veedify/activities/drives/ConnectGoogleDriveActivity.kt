/*
 * Connects a Google Drive account through the GoogleDrive helper and finishes with RESULT_OK or
 * RESULT_CANCELED. onCreate builds the helper with a message callback and a completion callback,
 * then starts sign-in. The sign-in screen's result comes back through onActivityResult and is
 * handed to the helper, which calls the completion callback. On success, AppDataHelper's Google
 * flag is set before finishing.
 */
package com.ab.veedify.activities.drives

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.drives.google.GoogleDrive
import com.ab.veedify.utils.showToast

class ConnectGoogleDriveActivity : AppCompatActivity() {
    private lateinit var googleDrive: GoogleDrive

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_drive)

        googleDrive = GoogleDrive(
            this,
            this, { msg ->
                showToast(msg)
            }, {
            }, { success ->
                if (success) {
                    AppDataHelper.googleConnected = true
                    setResult(Activity.RESULT_OK)
                } else setResult(Activity.RESULT_CANCELED)
                finish()
            })
        googleDrive.start()
    }

    /**
     * Only the sign-in request code is passed to the helper; every other code gets the default
     * handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GoogleDrive.REQUEST_CODE_SIGN_IN) {
            googleDrive.onResult(data)
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back is ignored, so the screen can only close through the completion callback.
     */
    override fun onBackPressed() {
        //disabled
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ConnectGoogleDriveActivity::class.java)
            context.startActivity(intent)
        }
    }

}
