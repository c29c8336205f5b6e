package com.ab.veedify

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ab.veedify.activities.DashboardActivity
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.ab.veedify.database.DatabaseHelper
import com.ab.veedify.drives.dropbox.DropboxClientFactory
import com.ab.veedify.drives.google.GoogleDriveHelper
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.utils.Prefs
import com.android.billingclient.api.BillingClient
import com.dropbox.core.android.AuthActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Does the host's part for tests and the launch: starts activities the way Android does. */
object Host {
    /**
     * Robolectric makes a new Application for each test; a getter, so this always reads the
     * current one.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The manifest's launcher activity, started as the home screen starts it. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Kept so reset() can end the lifecycle of activities that a test left running.
     */
    private val started = ArrayList<ActivityController<out Activity>>()

    fun start(intent: Intent): Activity {
        // The component must name an Activity class on the test classpath, or forName throws.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume and makes it visible.
        val controller = Robolectric.buildActivity(type, intent).setup()
        started += controller
        // Runs what the activity posted while starting, so its first requests are queued before
        // this returns.
        idle()
        return controller.get()
    }

    /** The Dashboard, reached from the launcher by a returning user with storage permission. */
    fun dashboard(): DashboardActivity {
        // Without this the launcher routes to onboarding, as StartTest shows.
        Prefs.putBoolean("IsFirstRun", false)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
        // The start-up billing query (App.onCreate) fills the purchase cache first.
        waitUntil { Prefs.getString("purchases", null) != null }
        launch()
        // The launcher activity only forwards; the Dashboard is the next one it asks for.
        return next() as DashboardActivity
    }

    /** The next intent that the app asked Android to start, or null. */
    fun nextIntent(): Intent? = shadowOf(app).nextStartedActivity

    /** Starts the next activity that the app asked for, when it names one of the app's. */
    fun next(): Activity? = nextIntent()?.takeIf { it.component != null }?.let { start(it) }

    /**
     * Forgets what an earlier test in the same JVM left behind: the app's objects (the database
     * session among them) outlive one test's Application, and so do the stand-ins' stores.
     */
    fun reset() {
        // Activities of an earlier test would still observe the app's objects: their lifecycle
        // ends here (their windows belonged to that test's looper, so only the lifecycle).
        started.map { it.get() }.filter { !it.isDestroyed }.forEach { Instrumentation().callActivityOnDestroy(it) }
        started.clear()
        // What a new process starts with: WorkManager as the manifest's startup provider makes it
        // (Robolectric creates no providers), and no drive clients yet.
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        GoogleDriveHelper.mDriveService = null
        // sDbxClient is a private static field, so it is cleared by reflection.
        ReflectionHelpers.setStaticField(DropboxClientFactory::class.java, "sDbxClient", null)
        AuthActivity.result = null
        DatabaseHelper.getDaoSession().apply {
            imageDao.deleteAll()
            videoDao.deleteAll()
            // Clears the session's cached entities as well, so deleted rows are not handed back
            // from its cache.
            clear()
        }
        // The first image decode sets up the native graphics runtime once; done here, on this
        // thread, it can't race the app's background decodes (Glide, compression), which can hang.
        val jpeg = java.io.ByteArrayOutputStream()
        // 2 x 2 is the smallest useful image; its ARGB_8888 pixels need 2 * 2 * 4 = 16 bytes, the
        // buffer size below.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())!!
            .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(16))
        // Purchases, events, documents and exceptions recorded by an earlier test are dropped
        // here.
        BillingClient.clearPurchasesForTest()
        FirebaseAnalytics.clearLoggedEventsForTest()
        FirebaseFirestore.clearDocumentsForTest()
        FirebaseCrashlytics.clearRecordedExceptionsForTest()
    }

    /** A purchase that the test itself records, then the app's own billing query picks it up. */
    fun purchase(sku: String = "1_year_subscription") {
        BillingClient.recordPurchaseForTest(sku, "token-$sku")
        // runBlocking returns only after the app's own query has finished, so the purchase is
        // cached when this returns.
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
    }

    /**
     * Runs the tasks posted to the main looper that are due now; delayed tasks wait for the clock
     * to advance.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // Wall-clock time, because the background threads being waited on run in real time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            // Checked after the condition, so a condition that holds on the last pass still
            // succeeds; otherwise throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            // The pause lets background threads make progress between passes.
            Thread.sleep(20)
        }
    }

    /** Saves the activity's window as target/screens/<name>.png and its visible text as .txt. */
    fun screenshot(activity: Activity, name: String): String {
        val root = activity.window.decorView
        // A window not yet laid out has zero size, which createBitmap rejects; 1 x 1 is the
        // smallest it takes.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory of the test run.
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = visibleText(root).joinToString("\n")
        File(dir, "$name.txt").writeText(text)
        return text
    }

    fun visibleText(view: View): List<String> = when {
        // A hidden or fully clipped view adds nothing, nor does anything inside it.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        // Depth-first in child order, so the text reads in layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        // EditText counts as a TextView too; blank text is skipped.
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
