/*
 * Sets up process-wide services once, when the application process starts and before any activity
 * runs. Preferences come first, then the notification channel, then the image and video
 * repositories. A media load follows only if storage read permission is already granted, and last
 * come the database, ads and purchases. All of it runs on the main thread inside onCreate, so slow
 * work here delays the first screen.
 */
package com.ab.veedify.application

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.StrictMode
import androidx.core.app.ActivityCompat
import com.ab.veedify.ads.FbAds
import com.ab.veedify.database.DatabaseHelper
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.utils.Prefs

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // A VM policy built with no detect calls turns on no checks, so it replaces any VM-level
        // StrictMode policy set earlier in the process.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        //To configure preference values
        Prefs.Builder()
            .setContext(this)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        //NotificationChannel (if needed)
        createNotificationChannel(this)

        //To prepare all of the Images at start
        ImagesRepo.init(this)

        //To prepare all of the Videos at start
        VideosRepo.init(this)

        //To load all images and videos if permission is granted
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission nothing is loaded here, though both repositories were still
            // initialised above.
            ImagesRepo.getImagesAsync()
            VideosRepo.getVideosAsync()
        }

        //initialize database
        DatabaseHelper.initDb(this)

        //init ads
        FbAds.initAds(this)

        //init purchase
        AppPurchase.init(this)
    }

    /**
     * Channels exist only from API 26; on older versions the loop is skipped and nothing is
     * created. Each id serves as channel id, user-visible name and description, so "Default"
     * appears as the name too. Re-creating an existing channel id does not reset settings the user
     * has changed.
     */
    private fun createNotificationChannel(context: Context) {
        val channels = arrayOf("Default")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (id in channels) {
                val notificationChannel = NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.description = id
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Null sound makes the channel silent, while lights and vibration stay enabled.
                notificationChannel.setSound(null, null)
                notificationChannel.enableLights(true)
                notificationChannel.enableVibration(true)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }
}
