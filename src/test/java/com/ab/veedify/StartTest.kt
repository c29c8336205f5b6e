/*
 * Checks where the launcher activity sends a user: onboarding on first run or when storage
 * permission is missing, the dashboard for a returning user with permission, and from onboarding
 * through the permission screen to the dashboard. Each test starts from Host.reset(). Each routing
 * step is followed by Host.next(), which starts the activity the previous one asked for.
 */
package com.ab.veedify

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.activities.PermissionActivity
import com.ab.veedify.onboard.OnBoardActivity
import com.ab.veedify.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = Host.reset()

    private fun grantStorage() = shadowOf(Host.app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_MEDIA_LOCATION
    )

    /**
     * IsFirstRun is absent here, so the default true applies and onboarding opens even with all
     * permissions; the launch itself stores false, which the assertion reads back.
     */
    @Test
    fun firstRunAndMissingPermissionGoToOnboarding() {
        grantStorage()
        Host.launch()
        assertTrue(Host.next() is OnBoardActivity)
        assertEquals(false, Prefs.getBoolean("IsFirstRun", true))

        // A returning user whose storage permission was taken back sees onboarding again.
        shadowOf(Host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Host.launch()
        assertTrue(Host.next() is OnBoardActivity)
    }

    @Test
    fun returningUserWithPermissionGoesToDashboard() {
        Prefs.putBoolean("IsFirstRun", false)
        grantStorage()
        Host.launch()
        assertTrue(Host.next() is DashboardActivity)
    }

    @Test
    fun onboardingLeadsToPermissionScreenAndGrantToDashboard() {
        val onboarding = Host.start(android.content.Intent(Host.app, OnBoardActivity::class.java))
        val pager = onboarding.findViewById<ViewPager>(R.id.viewPager)
        val next = onboarding.findViewById<TextView>(R.id.nextButton)
        // Three Next clicks move the pager from page 0 to page 3, where the button reads DONE; the
        // click after that leaves onboarding.
        repeat(3) { next.performClick(); Host.idle() }
        assertEquals(3, pager.currentItem)
        assertEquals("DONE", next.text.toString())
        next.performClick()
        val permission = Host.next()
        assertTrue(permission is PermissionActivity)
        assertTrue(onboarding.isFinishing)

        // A denial leaves the screen as it is, with no new request.
        permission!!.findViewById<TextView>(R.id.grantButton).performClick()
        // The grant click starts another of the app's activities, and that activity makes the
        // Android permission request; its last request gives the code and the permission list
        // answered below.
        val asking = Host.next()!!
        val request = shadowOf(asking).lastRequestedPermission
        // Emptied so that the check after the denial sees only intents that the denial itself
        // caused.
        shadowOf(Host.app).clearNextStartedActivities()
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        Host.idle()
        assertNull(Host.nextIntent())
        assertFalse(permission.isFinishing)

        // Once the permissions are granted, the same button goes straight to the dashboard instead
        // of asking.
        grantStorage()
        permission.findViewById<TextView>(R.id.grantButton).performClick()
        Host.idle()
        assertTrue(Host.next() is DashboardActivity)
        assertTrue(permission.isFinishing)
    }
}
