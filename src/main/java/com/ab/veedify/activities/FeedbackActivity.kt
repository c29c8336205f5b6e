/*
 * A feedback screen that logs an "AppFeedback" analytics event, with no parameters, each time it
 * is created. It lets the user close the screen or compose an email through a chooser.
 */
package com.ab.veedify.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.ab.veedify.R
import com.google.firebase.analytics.FirebaseAnalytics

class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        FirebaseAnalytics.getInstance(this).logEvent("AppFeedback",null)

        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.emailButton).setOnClickListener {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email. The
            // activity then finishes, so going back skips this screen.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@company.example", null))
            startActivity(Intent.createChooser(intent, "Send email..."))
            finish()
        }
    }
}
