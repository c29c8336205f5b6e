/*
 * Checks the paid features through BillingClient.recordPurchaseForTest: the upgrade screen's
 * subscription rows, the reset of premium settings at startup when nothing was bought, the upsell
 * dialog and the gate in front of connecting a drive, and the ads shown to free users. A purchase
 * has to be recorded before the screen or query that reads it starts, which is why the upgrade
 * test opens a second screen. Host.reset runs before each test. Outcomes are read from the row
 * views, toasts, dialogs, AppDataHelper fields, Prefs counters and the intents that were started.
 */
package com.ab.veedify.purchase

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ab.autoresizer.purchase.ConnectIfPurchased
import com.ab.autoresizer.purchase.ShowPurchaseDialog
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.activities.PurchaseActivity
import com.ab.veedify.activities.drives.ConnectNASActivity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.dtos.NASConfig
import com.ab.veedify.purchase.Launcher.dialog
import com.ab.veedify.purchase.Launcher.menu
import com.ab.veedify.purchase.Launcher.waitForToast
import com.ab.veedify.utils.Prefs
import com.android.billingclient.api.BillingClient
import com.facebook.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseTest {
    @Before
    fun setUp() = Host.reset()

    private fun rows(screen: PurchaseActivity) = screen.findViewById<LinearLayout>(R.id.purchaseItemsLayout)

    private fun openUpgrade(): PurchaseActivity {
        Host.dashboard().menu(R.string.menu_upgrade)
        val screen = Host.next() as PurchaseActivity
        // The rows are added only once the store answers, so waiting for exactly two rows marks
        // the end of the query.
        Host.waitUntil { rows(screen).childCount == 2 }
        return screen
    }

    @Test
    fun upgradeListsSubscriptionsAndRefusesOwnedPlan() {
        val screen = openUpgrade()
        Host.screenshot(screen, "purchase-rows")
        // Only the subscriptions are queried, cheapest first; the stand-in store sells nothing.
        assertEquals(
            listOf("6 months subscription", "\$9.99", "12 months subscription", "\$14.99"),
            Host.visibleText(rows(screen))
        )
        assertTrue("Purchased" in FirebaseAnalytics.getLoggedEvents())
        // With no purchase recorded, the flow ends unpaid and the screen reports it as cancelled.
        rows(screen).getChildAt(0).performClick()
        waitForToast("Purchase Cancelled")

        // A purchase that the test records: its row is highlighted and buying it again is refused.
        BillingClient.recordPurchaseForTest(AppPurchase.six_month_subscription, "token-6m")
        // A new screen is started so its query sees the purchase just recorded, because the first
        // screen has already loaded its rows.
        val again = Host.start(Intent(Host.app, PurchaseActivity::class.java)) as PurchaseActivity
        Host.waitUntil { rows(again).childCount == 2 }
        Host.screenshot(again, "purchase-owned")
        val owned = rows(again).getChildAt(0)
        assertEquals(
            ContextCompat.getColor(again, R.color.colorLightBrown),
            (owned.background as ColorDrawable).color
        )
        // Toasts are reset so the wait below cannot match the earlier Purchase Cancelled.
        ShadowToast.reset()
        owned.performClick()
        waitForToast("You Have Already Subscribed To This Plan")
        // Switching to the other plan opens a flow, which the stand-in store answers unpaid.
        ShadowToast.reset()
        rows(again).getChildAt(1).performClick()
        waitForToast("Purchase Cancelled")
    }

    @Test
    fun startupResetsPremiumSettingsWithoutPurchase() {
        // Sets every premium-only setting to a value that is not its default, so the reset can be
        // checked field by field.
        fun premium() {
            AppDataHelper.googleConnected = true
            AppDataHelper.oneDriveConnected = true
            AppDataHelper.nas = NASConfig("127.0.0.1", 445, "user", "secret")
            AppDataHelper.saveLocation = 2
            AppDataHelper.saveLocationPath = "content://tree"
            AppDataHelper.syncStrategy = 1
            AppDataHelper.autoSync = true
            AppDataHelper.backupStrategy = 7
            AppDataHelper.scheduleFor = 2
        }
        premium()
        // The reset happens in the background, so the test waits on scheduleFor and then checks
        // every field.
        Host.waitUntil { AppDataHelper.scheduleFor == 0 }
        // The expected defaults follow the order of the list below: both connections off, no NAS,
        // save location 0 with an empty path, and the sync strategy, auto sync, backup strategy
        // and schedule all zero or false.
        assertEquals(
            listOf(false, false, null, 0, "", 0, false, 0, 0),
            listOf(
                AppDataHelper.googleConnected, AppDataHelper.oneDriveConnected, AppDataHelper.nas,
                AppDataHelper.saveLocation, AppDataHelper.saveLocationPath, AppDataHelper.syncStrategy,
                AppDataHelper.autoSync, AppDataHelper.backupStrategy, AppDataHelper.scheduleFor
            )
        )

        // With a subscription the same query keeps them.
        BillingClient.recordPurchaseForTest(AppPurchase.one_year_subscription, "token-1y")
        premium()
        // Runs the query synchronously. single() checks that exactly the one recorded subscription
        // is known, and the settings keep their values.
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
        assertEquals("token-1y", AppPurchase.purchases.single().purchaseToken)
        assertTrue(AppDataHelper.googleConnected && AppDataHelper.nas != null && AppDataHelper.backupStrategy == 7)
    }

    @Test
    fun upsellOnSixteenthStartAndConnectGate() {
        // At 15 this start is the sixteenth, which shows the upsell dialog.
        Prefs.putInt("ShowPurchaseDialogCount", 15)
        val dashboard = Host.dashboard()
        val upsell = dialog()
        assertTrue(upsell.isShowing)
        assertEquals(View.VISIBLE, upsell.findViewById<View>(R.id.removeAdsLayout).visibility)
        assertEquals(View.GONE, upsell.findViewById<View>(R.id.subscribeLayout).visibility)
        upsell.findViewById<CheckBox>(R.id.dontShowAgainCheck).performClick()
        upsell.findViewById<Button>(R.id.upgrade).performClick()
        assertFalse(upsell.isShowing)
        assertTrue(Host.next() is PurchaseActivity)
        // "Don't show again" stops the counting too.
        ShowPurchaseDialog.showIfConditionVerify(dashboard)
        // Once don't-show-again is checked, a further check leaves the counter at 0 instead of
        // counting up.
        assertEquals(0, Prefs.getInt("ShowPurchaseDialogCount", -1))

        // Connecting a drive without a purchase offers the subscription instead.
        ConnectIfPurchased(dashboard, ConnectIfPurchased.NAS)
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.subscribeLayout).visibility)
        // Without a purchase, connecting the NAS only shows the offer and starts no activity.
        assertNull(Host.nextIntent())
        dialog().findViewById<View>(R.id.cancel1).performClick()
        assertFalse(dialog().isShowing)

        Host.purchase()
        ConnectIfPurchased(dashboard, ConnectIfPurchased.NAS)
        // After the purchase, the same call starts ConnectNASActivity.
        assertEquals(ConnectNASActivity::class.java.name, Host.nextIntent()!!.component!!.className)
    }

    @Test
    fun adsForFreeUsers() {
        val dashboard = Host.dashboard()
        val banner = dashboard.findViewById<LinearLayout>(R.id.adContainer).getChildAt(0)
        assertTrue(banner is AdView)
        // A later Dashboard takes the one banner over.
        val second = Host.dashboard()
        // It is the same view instance, now in the second Dashboard, and the first Dashboard's
        // container is left empty.
        assertEquals(banner, second.findViewById<LinearLayout>(R.id.adContainer).getChildAt(0))
        assertEquals(0, dashboard.findViewById<LinearLayout>(R.id.adContainer).childCount)
    }

    @Test
    fun payingUserSeesNoBannerOrUpsell() {
        BillingClient.recordPurchaseForTest(AppPurchase.six_month_subscription, "token-6m")
        Prefs.putInt("ShowPurchaseDialogCount", 15)
        val dashboard = Host.dashboard()
        assertEquals(0, dashboard.findViewById<LinearLayout>(R.id.adContainer).childCount)
        // The counter stays at 15, so for a paying user the start neither counts nor shows the
        // upsell.
        assertEquals(15, Prefs.getInt("ShowPurchaseDialogCount", -1))
    }
}
