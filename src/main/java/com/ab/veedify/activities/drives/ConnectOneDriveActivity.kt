/*
 * Connects a OneDrive account through the OneDrive helper, in the same way as the Google Drive
 * screen but without an activity-result hook. The helper starts in onCreate and reports back
 * through callbacks. On success it sets AppDataHelper.oneDriveConnected and returns RESULT_OK,
 * otherwise RESULT_CANCELED, and the activity finishes in both cases.
 */
package com.ab.veedify.activities.drives

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.drives.onedrive.OneDrive
import com.ab.veedify.utils.showToast

class ConnectOneDriveActivity : AppCompatActivity() {
    private lateinit var oneDrive: OneDrive

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_drive)

        oneDrive = OneDrive(this,
            this, { msg ->
                runOnUiThread {
                    showToast(msg)
                }
            }, {
            },
            { success ->
                if (success) {
                    AppDataHelper.oneDriveConnected = true
                    setResult(Activity.RESULT_OK)
                } else setResult(Activity.RESULT_CANCELED)
                finish()
            })
        oneDrive.start()
    }

    /**
     * Back is ignored, so only the completion callback can close this screen.
     */
    override fun onBackPressed() {
        //disabled
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ConnectOneDriveActivity::class.java)
            context.startActivity(intent)
        }
    }
}
