/*
 * Drives the NAS screen's scan against a samba server that can be reached only inside a separate
 * network namespace, then checks what the screen saves or leaves behind. Each test first calls
 * samba() to confirm where it runs and to read the account samba was started with, then resets the
 * host through Drives.setUp. One test buys, opens the screen from the Schedule tab and waits for
 * the scan to finish the screen. The other starts the screen directly and cancels it during the
 * scan.
 */
package com.ab.veedify.drives

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.activities.drives.ConnectNASActivity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.dtos.NASConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Properties

/**
 * The NAS screen's scan of the local /24. Its name keeps it out of the plain test run: only
 * stubs/samba/nas-scan-netns.sh runs it, inside a network namespace whose one other address is
 * samba's, and it refuses to scan anywhere else.
 */
@RunWith(RobolectricTestRunner::class)
class NasScanInNamespace {
    private fun samba(): Properties {
        val own = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress }
        check(own == listOf("10.77.0.1")) { "Not in the namespace of stubs/samba/nas-scan-netns.sh: $own" }
        return Properties().apply { File("target/samba-netns/nas.properties").reader().use { load(it) } }
    }

    @Test
    fun scanFindsTheNasAndSavesIt() {
        val samba = samba()
        Drives.setUp()
        // The NAS switch leads to the connect screen only for a paying user (PurchaseTest checks
        // that gate), so the purchase has to come before the tap.
        Host.purchase()

        Drives.switch(Drives.scheduleTab(), R.id.nasSwitch)
        val screen = Host.next() as ConnectNASActivity
        screen.findViewById<EditText>(R.id.usernameEt).setText(samba.getProperty("username"))
        screen.findViewById<EditText>(R.id.passwordEt).setText(samba.getProperty("password"))
        screen.findViewById<TextView>(R.id.testAndSave).performClick()
        // The scan walks the whole /24, so the wait allows up to four minutes before the test
        // fails.
        Host.waitUntil(240_000) { screen.isFinishing }

        assertEquals(NASConfig("10.77.0.2", null, samba.getProperty("username"), samba.getProperty("password")), AppDataHelper.nas)
        assertTrue(File("target/samba-netns/photo/" + screen.getString(R.string.app_name)).isDirectory)
        assertEquals(screen.getString(R.string.connected_successfully_to_the_NAS), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelEndsTheScanWithTheScreen() {
        val samba = samba()
        Drives.setUp()
        // The screen is built with its own controller, not opened from the Dashboard, so the test
        // can pause, stop and destroy it itself.
        val controller = Robolectric.buildActivity(ConnectNASActivity::class.java, Intent(Host.app, ConnectNASActivity::class.java)).setup()
        val screen = controller.get()
        screen.findViewById<EditText>(R.id.usernameEt).setText(samba.getProperty("username"))
        screen.findViewById<EditText>(R.id.passwordEt).setText(samba.getProperty("password"))
        screen.findViewById<TextView>(R.id.testAndSave).performClick()
        screen.findViewById<TextView>(R.id.cancelTime).performClick()
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        // The scan job has to run to its end after the activity is destroyed. Because nothing was
        // saved, the nas setting stays null.
        Host.waitUntil(240_000) { screen.scanningNasJob!!.isCompleted }
        assertNull(AppDataHelper.nas)
    }
}
