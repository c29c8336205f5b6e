/*
 * Checks video compression under Robolectric, both from the dashboard's compress-all menu item and
 * by calling VideoCompress.compressVideo directly with the replace-original settings. Each output
 * is checked by decoding its first frame with JCodec and by its database row, the result card and
 * the Compressed tab. A rotation mid-run checks that the compressing screen survives without a
 * second run. Each test starts from Host.reset().
 */
package com.ab.veedify.compress

import android.content.res.Configuration
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.Host
import com.ab.veedify.Media
import com.ab.veedify.R
import com.ab.veedify.activities.CompressingVideosActivity
import com.ab.veedify.adapter.VideosSectionAdapter
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.VideoCompress
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Video
import com.ab.veedify.fragments.compressed.CompressedFragment
import com.ab.veedify.fragments.compressed.CompressedVideosFragment
import com.ab.veedify.repos.VideosRepo
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VideoCompressionTest {
    @Before
    fun setUp() = Host.reset()

    /**
     * Builds the Video row the compress calls take, from the file's current name, path, length and
     * modification time.
     */
    private fun video(file: File) = Video(file.name, file.path, file.length(), file.lastModified())

    @Test
    fun compressAllVideosFromDashboard() {
        val big = Media.mp4("DCIM/Camera/big.mp4", 320, 240, 55)
        val small = Media.mp4("DCIM/Camera/small.mp4", 64, 48, 5)
        // Random bytes from a fixed seed, a little over 3 MB, so the file is taken up for
        // compression but cannot be decoded; the card below counts it as failed.
        val broken = File(Media.root, "DCIM/Camera/broken.mp4").apply { writeBytes(Random(1).nextBytes(3_100_000)) }
        assertTrue(big.length() > VideosRepo.MIN_SIZE_TO_COMPRESS && small.length() < VideosRepo.MIN_SIZE_TO_COMPRESS)
        val dashboard = Host.dashboard()
        shadowOf(dashboard).clickMenuItem(R.string.menu_compress_all_videos)
        // Turning the device while it runs keeps the one screen and its one run.
        val screen = Robolectric.buildActivity(CompressingVideosActivity::class.java, Host.nextIntent()).setup()
        val activity = screen.get()
        // Landscape is applied through the controller; assertSame shows the same instance is kept
        // instead of a new one being created.
        screen.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertSame(activity, screen.get())
        Media.result(activity)

        // The big one is re-encoded at half size, the one that isn't a video fails.
        val out = File(big.parentFile, "big_compressed.mp4")
        assertTrue(out.length() in 1 until big.length())
        NIOUtils.readableChannel(out).use { channel ->
            val frame = FrameGrab.createFrameGrab(channel).nativeFrame
            // The 320 by 240 source halved gives 160 by 120; the cropped sizes leave out any
            // padding the encoder adds.
            assertEquals(160 to 120, frame.croppedWidth to frame.croppedHeight)
        }
        assertTrue(big.exists())
        assertFalse(File(big.parentFile, "broken_compressed.mp4").exists())
        val row = VideoHelper.getCompressedVideos().single()
        // The row's compressedSize must equal the output's length on disk.
        assertEquals(listOf(big.path, out.path, out.length()), listOf(row.originalPath, row.compressedPath, row.compressedSize))
        val card = activity.findViewById<TextView>(R.id.photosCompressedTv).text.toString()
        // Successes and failures go on two lines of the card, the failure word coming from
        // R.string.failed.
        assertEquals("1 videos compressed\n1 ${activity.getString(R.string.failed)}", card)

        // One under the limit is left alone.
        assertEquals(ImageCompress.ALREADY_SMALL, VideoCompress.compressVideo(activity, video(small)) {}.second)
        assertFalse(File(small.parentFile, "small_compressed.mp4").exists())

        // "Open" shows the Compressed tab with videos first, listing the result.
        activity.findViewById<View>(R.id.openButton).performClick()
        Host.waitUntil {
            val list = dashboard.findViewById<RecyclerView>(R.id.compressedVideosRecyclerview)?.adapter as VideosSectionAdapter?
            list?.allVideos?.map { it.compressedPath } == listOf(out.path)
        }
        val compressedTab = dashboard.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CompressedFragment
        assertTrue(compressedTab.pagerAdapter.getItem(0) is CompressedVideosFragment)
    }

    @Test
    fun replaceOriginalWritesToAppFolderWithProgress() {
        val big = Media.mp4("DCIM/Camera/big.mp4", 320, 240, 55)
        AppDataHelper.outputOption = AppDataHelper.REPLACE_ORIGINAL
        AppDataHelper.saveLocation = AppDataHelper.APP_DIR
        val percents = ArrayList<Double>()
        // Called with Host.app and no screen; each progress value is appended to percents.
        val (video, status) = VideoCompress.compressVideo(Host.app, video(big)) { percents += it }

        val out = File(Environment.getExternalStorageDirectory(), "Veedify/big_compressed.mp4")
        assertEquals(ImageCompress.COMPRESSED_SUCCESSFULLY, status)
        assertTrue(out.length() in 1 until 3_000_000)
        assertFalse(big.exists())
        assertEquals(out.path to out.path, video.originalPath to video.compressedPath)
        assertEquals(out.path, VideoHelper.getCompressedVideos().single().originalPath)
        // Progress values never go down, and the last one is 100 to within 0.001.
        assertEquals(percents.sorted(), percents)
        assertEquals(100.0, percents.last(), 0.001)
    }
}
