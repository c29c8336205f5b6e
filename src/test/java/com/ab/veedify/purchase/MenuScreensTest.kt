/*
 * Exercises the Dashboard's menu screens and dialogs: the rate-us prompt and feedback form,
 * feedback by mail, the list of other apps, the QR login, and dialogs shown a second time. Each
 * test resets the host and starts a fresh CloudServer, whose URL goes into the ourapps.url and
 * backend.url properties. The app-list and QR-login screens then reach that server, as stopping it
 * or swapping backend.url shows. tearDown stops the server and clears the scanner image property
 * that the QR test sets. Results are read from the intents that were started, from toasts, from
 * logged analytics events and from stored Firestore documents.
 */
package com.ab.veedify.purchase

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.activities.FeedbackActivity
import com.ab.veedify.activities.OurAppsActivity
import com.ab.veedify.activities.QRScannerActivity
import com.ab.veedify.dialog.CustomDialog
import com.ab.veedify.dialog.CustomDialog2
import com.ab.veedify.dialog.RateUsDialog
import com.ab.veedify.purchase.Launcher.dialog
import com.ab.veedify.purchase.Launcher.menu
import com.ab.veedify.purchase.Launcher.waitForToast
import com.ab.veedify.utils.Prefs
import com.android.billingclient.api.BillingClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import standin.CloudServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Date
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuScreensTest {
    private lateinit var server: CloudServer

    @Before
    fun setUp() {
        Host.reset()
        // Port 0 lets the server take a free port, and server.url carries the port it chose.
        server = CloudServer.start(0, File("target/cloud-menu"))
        System.setProperty("ourapps.url", server.url)
        System.setProperty("backend.url", server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("codescanner.image")
    }

    /**
     * Fails with an exception when no intent was started or when the intent has no data URI, so
     * either case fails the test.
     */
    private fun market(intent: Intent?) = intent!!.data!!.toString()

    @Test
    fun rateUsOnEleventhStartThenStoreOrFeedback() {
        // With the counter at 10, this start is the eleventh, which shows the rate-us dialog and
        // sets the counter back to 0.
        Prefs.putInt("SkipCount", 10)
        val dashboard = Host.dashboard()
        val rate = dialog()
        assertTrue(rate.isShowing)
        assertEquals(0, Prefs.getInt("SkipCount", -1))
        rate.findViewById<Button>(R.id.yesEnjoying).performClick()
        assertEquals(View.VISIBLE, rate.findViewById<View>(R.id.rateLayout).visibility)
        rate.findViewById<Button>(R.id.okSure).performClick()
        assertFalse(rate.isShowing)
        // Agreeing to rate opens the store page for this app's own package.
        assertEquals("market://details?id=com.ab.veedify", market(Host.nextIntent()))

        dashboard.menu(R.string.menu_rate_us)
        val feedback = dialog()
        feedback.findViewById<Button>(R.id.notEnjoying).performClick()
        assertEquals(View.VISIBLE, feedback.findViewById<View>(R.id.feedbackLayout).visibility)
        val text = feedback.findViewById<EditText>(R.id.feedbackEt)
        feedback.findViewById<Button>(R.id.submit).performClick()
        // Submitting an empty text sets the field's error and keeps the dialog open, and no
        // document is stored.
        assertEquals("Empty", text.error)
        assertTrue(feedback.isShowing && FirebaseFirestore.documents().isEmpty())
        text.setText("Videos take too long")
        feedback.findViewById<Button>(R.id.submit).performClick()
        assertFalse(feedback.isShowing)
        // single() also checks that exactly one document was written. It is stored under Feedback/
        // plus its own id field, so the path and the id must agree.
        val (path, stored) = FirebaseFirestore.documents().entries.single()
        assertEquals("Feedback/" + stored["id"], path)
        assertEquals("Videos take too long", stored["feedback"])
        assertTrue(stored["time"] is Date)
    }

    @Test
    fun feedbackByMail() {
        Host.dashboard().menu(R.string.menu_feedback)
        val screen = Host.next() as FeedbackActivity
        screen.findViewById<Button>(R.id.emailButton).performClick()
        val chooser = Host.nextIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent is wrapped in the chooser as EXTRA_INTENT. It is read with the
        // deprecated getter that takes no class.
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@company.example", "${mail.scheme}:${mail.data!!.schemeSpecificPart}")
        assertTrue(screen.isFinishing)
        assertTrue("AppFeedback" in FirebaseAnalytics.getLoggedEvents())
    }

    @Test
    fun ourAppsFromServerNewestFirstAndErrorShown() {
        val dashboard = Host.dashboard()
        dashboard.menu(R.string.menu_our_apps)
        val screen = Host.next() as OurAppsActivity
        // The list loads in the background, and the loading view turning GONE marks the end of the
        // request.
        Host.waitUntil { screen.findViewById<View>(R.id.loading).visibility == View.GONE }
        // This app is left out; the others come newest first.
        assertEquals(listOf("com.example.scanner", "com.example.notes"), screen.ourApps.map { it.AndroidLink })
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        // Running the main looper 50 ms ahead lets the recycler lay out and bind its rows before
        // the screenshot is taken and before row 0 is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Host.screenshot(screen, "our-apps")
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageView).performClick()
        assertEquals("market://details?id=com.example.scanner", market(Host.nextIntent()))
        assertTrue(FirebaseAnalytics.getLoggedEvents().containsAll(listOf("OurApps", "open_ourApps")))

        // With the server stopped the request fails: the screen shows the error toast and keeps an
        // empty list.
        server.stop()
        dashboard.menu(R.string.menu_our_apps)
        val failed = Host.next() as OurAppsActivity
        waitForToast("connectionError")
        assertTrue(failed.ourApps.isEmpty())
    }

    private fun qrImage(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        // The QR matrix is true for dark modules, which become black pixels. Every other pixel is
        // white.
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return File("target/qr-login.png").also { ImageIO.write(image, "png", it) }
    }

    @Test
    fun qrScanNeedsPurchase() {
        Host.dashboard().menu(R.string.menu_scan_qr)
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.subscribeLayout).visibility)
        assertNull(Host.nextIntent())
    }

    @Test
    fun qrLoginPostsScannedTextWithPurchaseToken() {
        // While this property is set, the scanner is given this image. Clearing it near the end
        // leaves only the camera, which fails to start in the test.
        System.setProperty("codescanner.image", qrImage("desktop-session-42").path)
        // The recorded subscription lets the scan menu open the scanner. Its token is posted
        // together with the scanned text.
        BillingClient.recordPurchaseForTest(AppPurchase.one_year_subscription, "token-1y")
        val dashboard = Host.dashboard()
        dashboard.menu(R.string.menu_scan_qr)
        val scanner = Host.next() as QRScannerActivity
        waitForToast("Login Successfully")
        // The server keeps each posted token under the scanned text, so the session string is the
        // lookup key.
        assertEquals("token-1y", server.qrLogins["desktop-session-42"])
        assertTrue(scanner.isFinishing)

        // A backend that answers false refuses the login.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Answers every path with the five-byte body false, which the screen shows as a failed
            // login.
            createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("false".toByteArray()) } }
            start()
        }
        System.setProperty("backend.url", "http://127.0.0.1:${refusing.address.port}")
        dashboard.menu(R.string.menu_scan_qr)
        Host.next()
        waitForToast("Login Failed")
        refusing.stop(0)
        // Points the app back at the main server before stopping it, so the next failure comes
        // from a server that cannot be reached rather than from one that refuses.
        System.setProperty("backend.url", server.url)
        // Clearing the toasts keeps waitForToast from matching the earlier Login Failed.
        ShadowToast.reset()

        server.stop()
        dashboard.menu(R.string.menu_scan_qr)
        Host.next()
        waitForToast("Login Failed")

        System.clearProperty("codescanner.image")
        ShadowToast.reset()
        dashboard.menu(R.string.menu_scan_qr)
        val noCamera = Host.next() as QRScannerActivity
        // Without an image the scanner turns to the camera. After the error the screen stays open.
        Host.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Camera initialization error") == true }
        assertFalse(noCamera.isFinishing)
    }

    @Test
    fun dialogsOpenAgainFromTheSameObject() {
        val dashboard = Host.dashboard()
        val rate = RateUsDialog(dashboard)
        val list = CustomDialog2(dashboard, "Pick", layoutRes = R.layout.dialog_list2, dataList = arrayOf("a", "b"))
        val strategy = CustomDialog(dashboard, "Pick", R.layout.dialog_list, R.array.compressionStrategy)
        // Each dialog object is shown, dismissed and shown again, which checks that one instance
        // can be shown more than once.
        listOf({ rate.show(true) }, { list.show() }, { strategy.show() }).forEach { show ->
            show()
            dialog().dismiss()
            show()
            assertTrue(dialog().isShowing)
        }
    }
}
