package com.ab.veedify.purchase

import android.Manifest
import android.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ab.veedify.Host
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.utils.Prefs
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Reaches the Dashboard from the launcher as a returning user, and picks its menu items. */
object Launcher {
    fun dashboard(): DashboardActivity {
        Prefs.putBoolean("IsFirstRun", false)
        shadowOf(Host.app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
        // The start-up billing query (App.onCreate) has filled the purchase cache.
        Host.waitUntil { Prefs.getString("purchases", null) != null }
        Host.launch()
        return Host.next() as DashboardActivity
    }

    /**
     * On Android the manifest's startup provider initialises WorkManager before the app starts;
     * the host does not run it, so a test that reaches WorkManager does it here, once per JVM.
     */
    fun workManager() {
        try {
            WorkManager.getInstance(Host.app)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(Host.app, Configuration.Builder().build())
        }
    }

    fun DashboardActivity.menu(item: Int) {
        shadowOf(this).clickMenuItem(item)
        Host.idle()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun waitForToast(text: String) = Host.waitUntil { ShadowToast.getTextOfLatestToast() == text }
}
