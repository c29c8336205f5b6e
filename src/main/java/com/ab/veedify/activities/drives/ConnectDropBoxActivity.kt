/*
 * Runs the Dropbox sign-in and finishes with RESULT_OK or RESULT_CANCELED. The first onResume
 * finishes right away if a session already exists, otherwise it hands off to the login flow. The
 * next onResume, when the user comes back, asks DropBoxAPI.onResume whether the login went
 * through.
 */
package com.ab.veedify.activities.drives

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ab.veedify.R
import com.ab.veedify.drives.dropbox.DropBoxAPI

class ConnectDropBoxActivity : AppCompatActivity() {
    /**
     * Separates the first resume from the resume after returning from the login screen, so login
     * is started only once.
     */
    private var isInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_drive)
    }

    override fun onResume() {
        super.onResume()
        if (!isInitialized) {
            isInitialized = true
            if (DropBoxAPI.isLogin()) {
                setResult(Activity.RESULT_OK)
                finish()
            } else DropBoxAPI.login(this)
        } else if (DropBoxAPI.onResume()) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ConnectDropBoxActivity::class.java)
            context.startActivity(intent)
        }
    }
}
