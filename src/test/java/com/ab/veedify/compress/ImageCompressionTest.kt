/*
 * Checks image compression end to end under Robolectric with native graphics. Generated JPEGs are
 * listed in the dashboard's Original › Images tab and compressed, then the output file, its EXIF,
 * its database row and the result card are checked. Each test starts from Host.reset(). The list
 * helpers idle Host before reading an adapter, so lists filled in the background can be polled
 * with Host.waitUntil. The first test writes the copy beside the original, leaves a small file
 * alone, opens the Compressed tab and drops rows whose files are gone; the second replaces the
 * original into the app folder and shows the interstitial on Done.
 */
package com.ab.veedify.compress

import android.graphics.BitmapFactory
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ab.veedify.Host
import com.ab.veedify.Media
import com.ab.veedify.R
import com.ab.veedify.adapter.ImagesSectionAdapter
import com.ab.veedify.activities.CompressingImagesActivity
import com.ab.veedify.ads.FbAds
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.fragments.compressed.CompressedFragment
import com.ab.veedify.fragments.compressed.CompressedImagesFragment
import com.ab.veedify.utils.MemoryStatus
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCompressionTest {
    @Before
    fun setUp() = Host.reset()

    /**
     * Returns the images held by the ImagesSectionAdapter of the RecyclerView with this id. Gives
     * an empty list while that view is not inflated or has another adapter, so it can be polled
     * safely before the tab exists.
     */
    private fun DashboardActivity.list(id: Int): List<Image> {
        Host.idle()
        return (findViewById<RecyclerView>(id)?.adapter as ImagesSectionAdapter?)?.allImages.orEmpty()
    }

    private fun DashboardActivity.originalImages(): List<Image> {
        // Page 1 of the original-media pager holds the images list; selecting it makes its
        // fragment create the recycler that list then reads.
        findViewById<ViewPager>(R.id.orignalFragmentViewpager).currentItem = 1
        return list(R.id.orignalImagesRecyclerview)
    }

    @Test
    fun selectedImageIsCompressedBesideOriginalAndListedInCompressedTab() {
        val big = Media.jpeg("DCIM/Camera/big.jpg", 1000, 800, exif = true)
        val small = Media.jpeg("DCIM/Camera/small.jpg", 400, 300, noisy = false, exif = true)
        // The two sizes fall on either side of 700 000 bytes, so only big.jpg is above the image
        // size that gets compressed.
        assertTrue(big.length() > 700_000 && small.length() < 700_000)
        val dashboard = Host.dashboard()

        // Original › Images lists the big one; a tap selects it, the compress button starts the job.
        Host.waitUntil { dashboard.originalImages().any { it.originalPath == big.path } }
        val recycler = dashboard.findViewById<RecyclerView>(R.id.orignalImagesRecyclerview)
        // In a headless test the recycler has no children until it is measured and laid out by
        // hand; without this no thumbnail would be found to click.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        recycler.findViewById<View>(R.id.thumbnail).performClick()
        dashboard.findViewById<View>(R.id.compressButton).performClick()
        val activity = Media.result(Host.next() as CompressingImagesActivity)

        // By default the copy is written beside the source, with _compressed added before the
        // extension.
        val out = File(big.parentFile, "big_compressed.jpg")
        assertTrue(out.length() in 1 until big.length())
        assertTrue(big.exists())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, bounds)
        // The source was generated 1000 wide and 800 high; reading 800 by 1000 here with rotation
        // 0 below means the output needs no rotation tag to show upright.
        assertEquals(800 to 1000, bounds.outWidth to bounds.outHeight) // the turn is in the pixels
        val exif = ExifInterface(out.path)
        assertEquals(0, exif.rotationDegrees)
        // Other EXIF tags are copied from the original into the output.
        assertEquals("2021:03:04 05:06:07", exif.getAttribute(ExifInterface.TAG_DATETIME))
        assertEquals("Test camera", exif.getAttribute(ExifInterface.TAG_MODEL))
        // single() also fails unless exactly one compressed row exists, so small.jpg was not
        // recorded.
        val row = ImageHelper.getCompressedImages().single()
        assertEquals(big.path to out.path, row.originalPath to row.compressedPath)
        assertTrue(row.compressed)
        val card = listOf(R.id.photosCompressedTv, R.id.beforeSizeTv, R.id.afterSizeTv, R.id.mbsSaved)
            .map { activity.findViewById<TextView>(it).text.toString() }
        // Card texts go through MemoryStatus.formatSize. The saved figure is the original length
        // minus the row's compressedSize.
        val sizes = listOf(big.length(), row.compressedSize, big.length() - row.compressedSize).map { MemoryStatus.formatSize(it) }
        assertEquals(listOf("1 photos compressed", sizes[0], sizes[1], "${sizes[2]} saved"), card)

        // The small one is left alone.
        val (_, status) = ImageCompress.compressImage(activity, Image(small.name, small.path, small.length(), small.lastModified()))
        assertEquals(ImageCompress.ALREADY_SMALL, status)
        assertFalse(File(small.parentFile, "small_compressed.jpg").exists())

        // "Open" shows the Compressed tab with images first, listing the result.
        activity.findViewById<View>(R.id.openButton).performClick()
        assertTrue(activity.isFinishing)
        Host.waitUntil { dashboard.list(R.id.compressedImagesRecyclerview).map { it.compressedPath } == listOf(out.path) }
        val compressedTab = dashboard.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CompressedFragment
        assertTrue(compressedTab.pagerAdapter.getItem(0) is CompressedImagesFragment)

        // A compressed file that is gone drops its row when the tab shows again.
        out.delete()
        val tabs = dashboard.findViewById<TabLayout>(R.id.dashboardTabs)
        // Selecting tab 0 and then tab 2 shows the Compressed tab again, which is when its rows
        // are checked against the disk.
        tabs.getTabAt(0)!!.select()
        tabs.getTabAt(2)!!.select()
        Host.waitUntil { ImageHelper.getCompressedImages().isEmpty() }
    }

    @Test
    fun replaceOriginalFromCompressAllWritesToAppFolderAndDropsOriginal() {
        val big = Media.jpeg("DCIM/Camera/big.jpg", 1000, 800, exif = true)
        // The output settings are set before the dashboard is built, so the compress-all run reads
        // them.
        AppDataHelper.outputOption = AppDataHelper.REPLACE_ORIGINAL
        AppDataHelper.saveLocation = AppDataHelper.APP_DIR
        val dashboard = Host.dashboard()
        Host.waitUntil { dashboard.originalImages().any { it.originalPath == big.path } }

        shadowOf(dashboard).clickMenuItem(R.string.menu_compress_all_images)
        val activity = Media.result(Host.next() as CompressingImagesActivity)

        // With APP_DIR the copy goes to the Veedify folder at the root of external storage rather
        // than beside the source.
        val out = File(Environment.getExternalStorageDirectory(), "Veedify/big_compressed.jpg")
        assertTrue(out.length() in 1 until 700_000)
        assertFalse(big.exists())
        assertFalse(File(big.parentFile, "temp_big.jpg").exists())
        val row = ImageHelper.getCompressedImages().single()
        // Both paths name the output, because it replaces the deleted original.
        assertEquals(out.path to out.path, row.originalPath to row.compressedPath)
        assertEquals("1 photos compressed", activity.findViewById<TextView>(R.id.photosCompressedTv).text.toString())
        Host.waitUntil { dashboard.originalImages().none { it.originalName == big.name } }

        // "Done" shows the preloaded interstitial to a free user and finishes once it is closed.
        val ad = FbAds.getInterstitialAd()
        activity.findViewById<View>(R.id.doneButton).performClick()
        // Done does not finish the screen at once; it finishes only after Host.idle() lets the
        // shown ad close.
        assertFalse(activity.isFinishing)
        Host.idle()
        assertTrue(activity.isFinishing)
        assertTrue(FbAds.getInterstitialAd() !== ad)
    }
}
