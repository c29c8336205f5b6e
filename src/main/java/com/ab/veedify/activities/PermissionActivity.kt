/*
 * Gates entry to the dashboard on storage permissions. onCreate shows the SD card card only when
 * more than one storage location is reported, and the grant button starts the permission request.
 * Once permission is granted, a device with several storages goes through SDCardPermission first;
 * otherwise image and video loading starts straight away, DashboardActivity opens and this screen
 * finishes. The SDCardPermission instance is kept in a field so onActivityResult can forward
 * results to it.
 */
package com.ab.veedify.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ab.veedify.R
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.ExternalStorage
import com.ab.veedify.utils.hide
import com.ab.veedify.utils.show
import com.google.firebase.analytics.FirebaseAnalytics
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import kotlinx.android.synthetic.main.activity_permission.*

class PermissionActivity : AppCompatActivity() {
    // Stays null unless permission was granted while more than one storage existed; until then
    // onActivityResult forwards nothing.
    private var sdCardPermission: SDCardPermission? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        // Uses the same more-than-one-storage test as onGranted, so the card is visible exactly
        // when the SD card step will follow.
        if (ExternalStorage.getAllStorage(this).size > 1) {
            sdCardPermissionCard.show()
        } else {
            sdCardPermissionCard.hide()
        }

        FirebaseAnalytics.getInstance(this).logEvent("AppPermission", null)

        grantButton.setOnClickListener {
            permission {}
        }

    }

    fun permission(onGranted: () -> Unit) {
        Permissions.check(
            this,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION
            ) else arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), null, null, object : PermissionHandler() {
                override fun onGranted() {
                    if (ExternalStorage.getAllStorage(this@PermissionActivity).size > 1) {
                        // The last lambda repeats the single-storage start-up. It is stored in the
                        // field so the result of the activity that SDCardPermission starts can
                        // reach it.
                        sdCardPermission = SDCardPermission(this@PermissionActivity,
                            this@PermissionActivity,
                            null, {
                                // Media loading begins before the dashboard opens, so it can
                                // already be in progress when that screen appears.
                                ImagesRepo.getImagesAsync()
                                VideosRepo.getVideosAsync()
                                startActivity(
                                    Intent(
                                        this@PermissionActivity,
                                        DashboardActivity::class.java
                                    )
                                )
                                // Finishing removes this screen from the back stack, so Back from
                                // the dashboard does not return here.
                                finish()
                            }
                        )
                    } else {
                        ImagesRepo.getImagesAsync()
                        VideosRepo.getVideosAsync()
                        startActivity(
                            Intent(
                                this@PermissionActivity,
                                DashboardActivity::class.java
                            )
                        )
                        finish()
                    }
                }

                // A denial is left as it is: the grant button asks again when the user taps it.
                override fun onDenied(context: Context?, deniedPermissions: ArrayList<String>?) {
                    super.onDenied(context, deniedPermissions)
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is forwarded before super. When no SD card flow was started, the safe call
        // makes this a no-op.
        sdCardPermission?.onResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
