/*
 * Runs the scheduled compress-and-backup worker through the Schedule tab and WorkManager. Without
 * a purchase the tab offers a subscription and a run changes nothing. With a purchase, a run
 * compresses what the schedule covers and backs it up to Google Drive. runNow queues the one-time
 * request and waits for that unique work to finish. Results are read from the image and video
 * tables, the copies on the cloud server, the notifications and the tab's next-run text.
 */
package com.ab.veedify.schedule

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.work.WorkInfo
import com.ab.veedify.Host
import com.ab.veedify.Media
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.CompressionWorker
import com.ab.veedify.database.DatabaseHelper
import com.ab.veedify.drives.Drives
import com.ab.veedify.schedule.Work.tap
import com.ab.veedify.utils.Prefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.android.material.tabs.TabLayout
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressionWorkerTest {
    @Before
    fun setUp() = Host.reset()

    private fun photo() = Media.jpeg("DCIM/Camera/IMG_0001.jpg", 1000)

    /** "Run now": the one-time request that scheduleWorkNow queues, run to its end. */
    private fun runNow(): WorkInfo {
        CompressionWorker.scheduleWorkNow(Host.app)
        // Work is looked up by the unique name the one-time request is queued under.
        val name = Host.app.packageName + ".CompressAndUpload_Once_TEST"
        // Waits up to two minutes. single() fails if more than one request holds the name.
        Host.waitUntil(120_000) { Work.unique(name).single().state.isFinished }
        return Work.unique(name).single()
    }

    @Test
    fun withoutPurchaseTheTabAsksToBuyAndTheWorkerDoesNothing() {
        val photo = photo()
        assertTrue(photo.length() > 700_000)
        val tab = Work.scheduleTab()
        val offer = Work.dialog()
        assertTrue(offer.findViewById<View>(R.id.subscribeLayout).isShown)
        assertFalse(tab.findViewById<View>(R.id.includeBackUpOptionLayout).isShown)
        offer.dismiss()
        tab.tap(R.id.scheduleCompress)
        // Tapping schedule again builds a new offer dialog rather than showing the dismissed one
        // again.
        assertNotSame(offer, Work.dialog())
        assertTrue(Work.dialog().findViewById<View>(R.id.subscribeLayout).isShown)
        assertEquals(0, AppDataHelper.backupStrategy)
        tab.tap(R.id.includeBackUpWithAutoCompressionSwitch)
        Work.dialog().dismiss()
        Host.idle()
        assertFalse(tab.findViewById<CompoundButton>(R.id.includeBackUpWithAutoCompressionSwitch).isChecked)
        assertFalse(AppDataHelper.autoSync)

        // The settings are set directly to bypass the tab. Even then the run succeeds without
        // storing any image or saving a schedule time.
        AppDataHelper.backupStrategy = 1
        AppDataHelper.scheduleFor = 0
        assertEquals(WorkInfo.State.SUCCEEDED, runNow().state)
        assertTrue(DatabaseHelper.getDaoSession().imageDao.loadAll().isEmpty())
        assertFalse(Prefs.contains("ScheduleTime"))
    }

    @Test
    fun runCompressesWhatScheduleForSaysThenBacksUpToTheConnectedDrive() {
        Drives.setUp()
        Host.purchase()
        val photo = photo()
        val video = Media.paddedMp4("DCIM/Camera/VID_0001.mp4", 3_200_000)
        val tab = Work.scheduleTab()
        tab.tap(R.id.includeBackUpWithAutoCompressionSwitch)
        Drives.connectGoogle(tab)
        tab.tap(R.id.scheduleCompress)
        Work.pick(2)
        val session = DatabaseHelper.getDaoSession()
        // The session is cleared first so that loadAll reads the rows the worker wrote, not cached
        // entities.
        val images = { session.clear(); session.imageDao.loadAll() }

        // Until told otherwise the schedule is for videos only.
        assertEquals(WorkInfo.State.SUCCEEDED, runNow().state)
        assertTrue(images().isEmpty())
        session.videoDao.loadAll().single().let {
            assertTrue(it.compressed && it.googleBackup)
            // Index 0 of copies is the Google Drive path, and its bytes must equal the original's.
            assertArrayEquals(video.readBytes(), Drives.copies(video)[0].readBytes())
        }

        tab.tap(R.id.scheduleForLayout)
        // Picking the first item of the schedule-for list lets the next run take images as well.
        Work.pick(0)
        assertEquals(WorkInfo.State.SUCCEEDED, runNow().state)
        val image = images().single()
        assertTrue(image.compressed && image.googleBackup)
        // The compressed file must be non-empty and smaller than the original.
        assertTrue(File(image.compressedPath!!).length() in 1 until photo.length())
        assertArrayEquals(photo.readBytes(), Drives.copies(photo)[0].readBytes())
        val texts = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertTrue(texts.toString(), "Uploading to Google Drive completed" in texts)

        // Back on the tab, the next run counts from this one.
        val tabs = tab.findViewById<TabLayout>(R.id.dashboardTabs)
        // Selecting another tab and then tab 3 again refreshes the next-run text.
        tabs.getTabAt(0)!!.select()
        tabs.getTabAt(3)!!.select()
        Host.idle()
        // The two forms are accepted because the time since the run can round to either one.
        assertTrue(tab.findViewById<TextView>(R.id.compressInfo).text.trim().matches(Regex("In (59 minutes|1 hour)")))
    }

    @Test
    fun runBacksUpToGoogleDriveWhatDropboxAlreadyHolds() {
        Drives.setUp()
        Host.purchase()
        val photo = photo()
        val video = Media.paddedMp4("DCIM/Camera/VID_0001.mp4", 3_200_000)
        AppDataHelper.backupStrategy = 1
        AppDataHelper.scheduleFor = 0
        assertEquals(WorkInfo.State.SUCCEEDED, runNow().state)
        // Both copies are on Dropbox already; Google Drive is connected afterwards.
        val session = DatabaseHelper.getDaoSession()
        // Both rows are marked as already on Dropbox, and the next run must still upload them to
        // Google Drive.
        session.imageDao.loadAll().single().let { it.dropBoxBackup = true; session.imageDao.update(it) }
        session.videoDao.loadAll().single().let { it.dropBoxBackup = true; session.videoDao.update(it) }
        val tab = Work.scheduleTab()
        tab.tap(R.id.includeBackUpWithAutoCompressionSwitch)
        Drives.connectGoogle(tab)

        assertEquals(WorkInfo.State.SUCCEEDED, runNow().state)
        // Cleared so that the rows changed by the worker are read again from the database.
        session.clear()
        assertTrue(session.imageDao.loadAll().single().googleBackup)
        assertTrue(session.videoDao.loadAll().single().googleBackup)
        assertTrue(Drives.copies(photo)[0].exists() && Drives.copies(video)[0].exists())
    }
}
