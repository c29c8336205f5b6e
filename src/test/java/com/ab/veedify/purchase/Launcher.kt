package com.ab.veedify.purchase

import android.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ab.veedify.Host
import com.ab.veedify.activities.DashboardActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Reaches the Dashboard from the launcher as a returning user, and picks its menu items. */
object Launcher {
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
