/*
 * Checks connecting drives from the dashboard's schedule tab, built by Drives.scheduleTab after
 * Drives.setUp. Each connect screen returns RESULT_OK and leaves that drive's connected state.
 * Another test checks that ConnectIfPurchased shows a purchase dialog instead of the NAS screen
 * until Host.purchase, and that the NAS form refuses empty fields. The last test turns
 * include-backup off and checks that every switch, saved state and the server-side Dropbox grant
 * are cleared, and that a compression run then uploads nothing.
 */
package com.ab.veedify.drives

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.ab.autoresizer.purchase.ConnectIfPurchased
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.activities.drives.ConnectNASActivity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.drives.dropbox.DropBoxAPI
import com.ab.veedify.drives.google.GoogleDriveHelper
import com.ab.veedify.utils.Prefs
import com.dropbox.core.oauth.DbxCredential
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DriveConnectTest {
    @Before
    fun setUp() = Drives.setUp()

    @Test
    fun googleDriveConnectsFromScheduleSwitch() {
        Host.purchase()
        val connect = Drives.connectGoogle(Drives.scheduleTab())
        assertTrue(connect.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)
        assertTrue(AppDataHelper.googleConnected)
        // Connecting also builds the Drive service held in GoogleDriveHelper.mDriveService.
        assertNotNull(GoogleDriveHelper.mDriveService)
    }

    @Test
    fun oneDriveConnectsFromScheduleSwitch() {
        Host.purchase()
        val connect = Drives.connectOneDrive(Drives.scheduleTab())
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)
        assertTrue(AppDataHelper.oneDriveConnected)
        // The saved token must be one the local server issued.
        assertTrue(Drives.server.accessTokens().contains(Prefs.getString("OneDriveToken", "")))
    }

    @Test
    fun dropBoxConnectsFromScheduleSwitch() {
        Host.purchase()
        val connect = Drives.connectDropBox(Drives.scheduleTab())
        assertTrue(connect.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)
        assertTrue(DropBoxAPI.isLogin())
    }

    /** Unpaid, the drive switches stay hidden and ConnectIfPurchased offers the purchase instead;
     *  paid, it opens the NAS screen, which refuses an empty user name or password. */
    @Test
    fun connectScreensNeedPurchaseAndNasRefusesEmptyFields() {
        val dashboard = Drives.scheduleTab()
        assertFalse(dashboard.findViewById<View>(R.id.nasSwitch).isShown)
        // The dialog shown so far is kept so the check below can tell that a new one appeared.
        val shown = ShadowDialog.getLatestDialog()
        ConnectIfPurchased(dashboard, ConnectIfPurchased.NAS)
        // Unpaid, no screen is launched; a new dialog is shown instead.
        assertNull(Host.nextIntent())
        assertNotSame(shown, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        Host.purchase()
        ConnectIfPurchased(dashboard, ConnectIfPurchased.NAS)
        val nas = Host.next() as ConnectNASActivity
        val user = nas.findViewById<EditText>(R.id.usernameEt)
        val password = nas.findViewById<EditText>(R.id.passwordEt)
        nas.findViewById<TextView>(R.id.testAndSave).performClick()
        // The user name is checked first; the password error only appears once a user name is
        // filled in.
        assertEquals(nas.getString(R.string.username_cant_be_empty), user.error)
        user.setText("someone")
        nas.findViewById<TextView>(R.id.testAndSave).performClick()
        assertNull(user.error)
        assertEquals(nas.getString(R.string.password_cant_be_empty), password.error)
        // No NAS scan job starts while a field is empty.
        assertNull(nas.scanningNasJob)
    }

    /** Turning "include backup" off turns every drive switch off, each one disconnects, and the
     *  compression screen then backs up to none of them. */
    @Test
    fun includeBackupOffDisconnectsEveryDrive() {
        Host.purchase()
        val dashboard = Drives.connectAll()
        // The Dropbox refresh token is read from the credential JSON in Prefs, so its grant can be
        // checked on the server afterwards.
        val dropBoxGrant = Gson().fromJson(Prefs.getString("DbxCredential", null), DbxCredential::class.java).refreshToken
        assertTrue(Drives.server.grantValid(dropBoxGrant))

        dashboard.findViewById<CompoundButton>(R.id.includeBackUpWithAutoCompressionSwitch).performClick()
        for (id in listOf(R.id.googleDriveSwitch, R.id.oneDriveSwitch, R.id.dropBoxSwitch, R.id.nasSwitch)) {
            assertFalse(dashboard.findViewById<CompoundButton>(id).isChecked)
        }
        assertFalse(AppDataHelper.googleConnected)
        assertNull(GoogleSignIn.getLastSignedInAccount(Host.app))
        assertNull(GoogleDriveHelper.mDriveService)
        assertFalse(AppDataHelper.oneDriveConnected)
        assertFalse(DropBoxAPI.isLogin())
        // The grant is revoked on the server in the background, so the check polls.
        Host.waitUntil { !Drives.server.grantValid(dropBoxGrant) }
        assertNull(AppDataHelper.nas)

        // Over 700 KB, so the image is compressed and would be backed up if any drive were still
        // connected.
        val image = Drives.media("after_disconnect.jpg", 900_000)
        Drives.compress(image)
        for (copy in Drives.copies(image)) assertFalse(copy.path, copy.exists())
    }
}
