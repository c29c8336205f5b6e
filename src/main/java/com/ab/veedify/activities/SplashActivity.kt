/*
 * Decides where the app goes at launch. A returning user who has already granted permissions gets
 * image and video loading started in the background and goes straight to the dashboard. Everyone
 * else goes to onboarding. In both cases the splash finishes, so pressing back never returns to
 * it.
 */
package com.ab.veedify.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ab.veedify.onboard.OnBoardActivity
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.utils.Prefs
import com.ab.veedify.utils.checkPermissions
import com.google.firebase.analytics.FirebaseAnalytics

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseAnalytics.getInstance(this).logEvent("AppSplash", null)

        if (!isFirstRun() && checkPermissions()) {
            ImagesRepo.getImagesAsync()
            VideosRepo.getVideosAsync()
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        } else {
            // Also runs when permissions are missing, so those users see onboarding again on every
            // launch until permissions are granted.
            Prefs.putBoolean("IsFirstRun", false)
            startActivity(Intent(this, OnBoardActivity::class.java))
            finish()
        }
    }

    private fun isFirstRun(): Boolean {
        return Prefs.getBoolean("IsFirstRun", true)
    }
}
