package com.ab.veedify.purchase

import android.app.AlertDialog
import com.ab.veedify.Host
import com.ab.veedify.activities.DashboardActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Reaches the Dashboard from the launcher as a returning user, and picks its menu items. */
object Launcher {
    fun DashboardActivity.menu(item: Int) {
        // Runs what the item posted to the main looper before the caller checks.
        shadowOf(this).clickMenuItem(item)
        Host.idle()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Uses Host's default timeout.
     */
    fun waitForToast(text: String) = Host.waitUntil { ShadowToast.getTextOfLatestToast() == text }
}
