package com.ab.veedify.schedule

import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import androidx.work.WorkInfo
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.CompressionWorker
import com.ab.veedify.database.DatabaseHelper
import com.ab.veedify.schedule.Work.tap
import com.ab.veedify.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressionWorkerTest {
    @Before
    fun setUp() {
        Host.reset()
        Work.start()
    }

    /** A camera photo of noise, which JPEG keeps well above the 700 KB that compression starts at. */
    private fun photo(): File {
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(IntArray(1000 * 1000) { random.nextInt() or (0xff shl 24) }, 1000, 1000, Bitmap.Config.ARGB_8888)
        return File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg").apply {
            parentFile!!.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
    }

    /** "Run now": the one-time request that scheduleWorkNow queues, run to its end. */
    private fun runNow(): WorkInfo {
        CompressionWorker.scheduleWorkNow(Host.app)
        val name = Host.app.packageName + ".CompressAndUpload_Once_TEST"
        Host.waitUntil(120_000) { Work.unique(name).single().state.isFinished }
        return Work.unique(name).single()
    }

    @Test
    fun withoutPurchaseTheTabAsksToBuyAndTheWorkerDoesNothing() {
        val photo = photo()
        assertTrue(photo.length() > 700_000)
        val tab = Work.scheduleTab()
        Host.waitUntil { Prefs.contains("purchases") }
        val offer = Work.dialog()
        assertTrue(offer.findViewById<View>(R.id.subscribeLayout).isShown)
        assertFalse(tab.findViewById<View>(R.id.includeBackUpOptionLayout).isShown)
        offer.dismiss()
        tab.tap(R.id.scheduleCompress)
        assertNotSame(offer, Work.dialog())
        assertTrue(Work.dialog().findViewById<View>(R.id.subscribeLayout).isShown)
        assertEquals(0, AppDataHelper.backupStrategy)

        AppDataHelper.backupStrategy = 1
        AppDataHelper.scheduleFor = 0
        assertEquals(WorkInfo.State.SUCCEEDED, runNow().state)
        assertTrue(DatabaseHelper.getDaoSession().imageDao.loadAll().isEmpty())
        assertFalse(Prefs.contains("ScheduleTime"))
    }
}
