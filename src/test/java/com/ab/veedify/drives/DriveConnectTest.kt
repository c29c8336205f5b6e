package com.ab.veedify.drives

import android.app.Activity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.drives.dropbox.DropBoxAPI
import com.ab.veedify.drives.google.GoogleDriveHelper
import com.ab.veedify.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriveConnectTest {
    @Before
    fun setUp() {
        Drives.setUp()
        Drives.purchase()
    }

    @Test
    fun googleDriveConnectsFromScheduleSwitch() {
        val connect = Drives.connectGoogle(Drives.scheduleTab())
        assertTrue(connect.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)
        assertTrue(AppDataHelper.googleConnected)
        assertNotNull(GoogleDriveHelper.mDriveService)
    }

    @Test
    fun oneDriveConnectsFromScheduleSwitch() {
        val connect = Drives.connectOneDrive(Drives.scheduleTab())
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)
        assertTrue(AppDataHelper.oneDriveConnected)
        assertTrue(Drives.server.accessTokens().contains(Prefs.getString("OneDriveToken", "")))
    }

    @Test
    fun dropBoxConnectsFromScheduleSwitch() {
        val connect = Drives.connectDropBox(Drives.scheduleTab())
        assertTrue(connect.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)
        assertTrue(DropBoxAPI.isLogin())
    }
}
