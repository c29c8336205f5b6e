/*
 * Drives the dashboard's browsing screens through their views: the Original, Albums, Compressed
 * and Schedule tabs, search, selection, sharing, deleting, the viewers and the settings menu.
 * Media files are written under Media.root before launch(), because the lists are filled from a
 * scan when the dashboard starts. Helpers lay each RecyclerView out in a fixed box so that its
 * view holders exist, click the thumbnail child, and idle the main looper so posted work runs
 * before any assertion. Native graphics mode gives real JPEG encoding and decoding, which the size
 * checks and the rotation rely on.
 */
package com.ab.veedify.browse

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.Host
import com.ab.veedify.Media
import com.ab.veedify.R
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.activities.CompressingImagesActivity
import com.ab.veedify.activities.FeedbackActivity
import com.ab.veedify.activities.GalleryImageActivity
import com.ab.veedify.activities.GalleryVideoActivity
import com.ab.veedify.activities.OurAppsActivity
import com.ab.veedify.activities.PurchaseActivity
import com.ab.veedify.adapter.ImagesSectionAdapter
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.fragments.albums.AlbumsFragment
import com.ab.veedify.fragments.compressed.CompressedFragment
import com.ab.veedify.fragments.original.OriginalFragment
import com.ab.veedify.fragments.schedule.ScheduleFragment
import com.ab.veedify.repos.NavigationRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.CustomScrollView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseTest {
    /**
     * The newest dashboard; launch() replaces it, so every helper follows a relaunch.
     */
    private lateinit var dash: DashboardActivity

    @Before
    fun setUp() = Host.reset()

    /**
     * Host.dashboard() marks the user as returning, grants storage, waits for the billing cache
     * and follows the launcher to the dashboard.
     */
    private fun launch(): DashboardActivity = Host.dashboard().also { dash = it }

    /**
     * Looked up on each call because a tab or page switch can swap the fragment that holds the
     * list; the result can be null, which waitForItems tolerates.
     */
    private fun recycler(id: Int) = dash.findViewById<RecyclerView>(id)

    /**
     * Waits, up to Host.waitUntil's default of 20 seconds, until the count equals the target
     * exactly; a list that overshoots also ends in a timeout.
     */
    private fun waitForItems(id: Int, count: Int) = Host.waitUntil { recycler(id)?.adapter?.itemCount == count }

    /**
     * A RecyclerView binds no holders without a layout pass, so it is first measured and laid out
     * in a 1000 x 3000 box; a position outside that box has no holder, and the !! throws.
     */
    private fun tile(id: Int, position: Int): View {
        recycler(id).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        return recycler(id).findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.thumbnail)
    }

    /**
     * The idle lets selection updates posted to the main looper land before the caller asserts.
     */
    private fun tap(id: Int, position: Int) {
        tile(id, position).performClick()
        Host.idle()
    }

    /**
     * Valid only while the first tab is shown; another tab's fragment makes the cast throw.
     */
    private fun original() = dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as OriginalFragment

    /**
     * Page 1 of the Original pager holds images; page 0, the videos, is the one shown first.
     */
    private fun showImagesPage() {
        original().viewPager.currentItem = 1
        Host.idle()
    }

    /**
     * Positions used here are 0 Original, 1 Albums, 2 Compressed and 3 Schedule, as the casts
     * after each switch show.
     */
    private fun tab(position: Int) {
        dash.findViewById<TabLayout>(R.id.dashboardTabs).getTabAt(position)!!.select()
        Host.idle()
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private fun shown(id: Int) = dash.findViewById<View>(id).visibility == View.VISIBLE

    private fun latestDialog() = ShadowDialog.getLatestDialog()

    @Test
    fun originalTabListsLargeMediaAndPlaceholdersWhenEmpty() {
        launch()
        // The scan runs in the background, so the test waits for the placeholder instead of
        // checking it at once.
        Host.waitUntil { shown(R.id.videoPlaceHolder) }
        showImagesPage()
        assertTrue(shown(R.id.imagesPlaceHolder))

        // Noisy 800 x 800 JPEGs are over 700,000 bytes and count as large, while the 200 x 200 one
        // is well under and must stay out. The modified times are 1,000,000,000,000 ms for old.jpg
        // and 1,600,000,000,000 ms for new.jpg.
        Media.jpeg("DCIM/Camera/old.jpg", 800, modified = 1_000_000_000_000)
        Media.jpeg("DCIM/Camera/new.jpg", 800, modified = 1_600_000_000_000)
        Media.jpeg("DCIM/Camera/small.jpg", 200)
        // Of the two videos only the 3,200,000 byte one is listed; the 1,000,000 byte one stays
        // out.
        Media.paddedMp4("Movies/big.mp4", 3_200_000)
        Media.paddedMp4("Movies/small.mp4", 1_000_000)
        // The lists were filled when this dashboard started, so a new one is needed to see the
        // files just written.
        dash.finish()
        launch()
        waitForItems(R.id.orignalVideosRecyclerview, 1)
        assertFalse(shown(R.id.videoPlaceHolder))
        waitForItems(R.id.orignalImagesRecyclerview, 2)
        val adapter = recycler(R.id.orignalImagesRecyclerview).adapter as ImagesSectionAdapter
        // Newest first: new.jpg's later modified time puts it ahead of old.jpg.
        assertEquals(listOf("new.jpg", "old.jpg"), adapter.allImages!!.map { it.originalName })
    }

    @Test
    fun albumsGroupByFolderOpenOneAndBackCloses() {
        Media.jpeg("DCIM/Camera/a.jpg", 800)
        Media.jpeg("DCIM/Camera/b.jpg", 800)
        // Two images in Camera and one in Trips give two folders, with Camera listed first and a
        // count of (2).
        Media.jpeg("Pictures/Trips/c.jpg", 800)
        launch()
        tab(1)
        val albums = dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AlbumsFragment
        // Albums page 1 holds the image folders; page 0, used further down, holds the video
        // folders.
        albums.viewPager.currentItem = 1
        val images = albums.pagerAdapter.getItem(1)
        val folders = images.requireView().findViewById<RecyclerView>(R.id.folderRecycler)
        Host.waitUntil { folders.adapter!!.itemCount == 2 }
        folders.measure(0, 0); folders.layout(0, 0, 1000, 3000)
        val first = folders.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Camera", first.findViewById<TextView>(R.id.folderTitle).text)
        assertEquals("(2)", first.findViewById<TextView>(R.id.imagesCount).text)

        // Opening a folder shows its grid of two images; back then hides the grid instead of
        // leaving the activity.
        first.performClick()
        Host.idle()
        val grid = images.requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(2, grid.adapter!!.itemCount)

        dash.onBackPressed()
        assertEquals(View.GONE, grid.visibility)
        assertFalse(dash.isFinishing)
    }

    @Test
    fun searchFiltersTheVisiblePageByName() {
        Media.jpeg("DCIM/Camera/beach.jpg", 800)
        Media.jpeg("DCIM/Camera/city.jpg", 800)
        launch()
        showImagesPage()
        waitForItems(R.id.orignalImagesRecyclerview, 2)
        val query = dash.findViewById<EditText>(R.id.queryTv)
        // "BEA" matches beach.jpg, so the match ignores case.
        query.setText("BEA")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val adapter = recycler(R.id.orignalImagesRecyclerview).adapter as ImagesSectionAdapter
        assertEquals(listOf("beach.jpg"), adapter.allImages!!.map { it.originalName })
        // A query of only a space restores the full list of two.
        query.setText(" ")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(2, adapter.allImages!!.size)
    }

    @Test
    fun longPressOpensTheViewerAndRotateTurnsTheFile() {
        // The image is 1000 wide by 700 high, so a quarter turn shows up as width 700 and height
        // 1000.
        val file = Media.jpeg("DCIM/Camera/wide.jpg", 1000, 700)
        launch()
        showImagesPage()
        waitForItems(R.id.orignalImagesRecyclerview, 1)
        // A long press opens the viewer, while a plain tap selects.
        tile(R.id.orignalImagesRecyclerview, 0).performLongClick()
        Host.idle()
        val viewer = Host.next() as GalleryImageActivity
        Host.waitUntil { viewer.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 1 }
        Host.waitUntil { viewer.findViewById<TextView>(R.id.imageName).text == "wide.jpg" }

        viewer.findViewById<View>(R.id.rotateImageButton).performClick()
        // Rotation runs in the background, so the wait needs both the spinner gone and the file on
        // disk already turned.
        Host.waitUntil { viewer.findViewById<View>(R.id.loading).visibility == View.GONE && BitmapFactory.decodeFile(file.path)?.width == 700 }
        assertEquals(1000, BitmapFactory.decodeFile(file.path).height)

        // A file that can't be decoded is left as it is, and the screen goes on.
        file.writeText("not an image")
        viewer.findViewById<View>(R.id.rotateImageButton).performClick()
        Host.waitUntil { viewer.findViewById<View>(R.id.loading).visibility == View.GONE }
        // Comparing the exact text shows that nothing was written back over the file.
        assertEquals("not an image", file.readText())
    }

    @Test
    fun viewersKeepTheirListWhenRecreatedAndIgnoreButtonsWithNoPage() {
        val image = Media.jpeg("DCIM/Camera/a.jpg", 800)
        Media.paddedMp4("Movies/clip.mp4", 3_200_000)
        launch()
        waitForItems(R.id.orignalVideosRecyclerview, 1)
        tile(R.id.orignalVideosRecyclerview, 0).performLongClick()
        Host.idle()
        // Built directly instead of through Host.next(), so the test keeps the controllers it
        // needs for recreate() and for the teardown at the end.
        val videoViewer = Robolectric.buildActivity(GalleryVideoActivity::class.java, Host.nextIntent()).setup()
        showImagesPage()
        waitForItems(R.id.orignalImagesRecyclerview, 1)
        tile(R.id.orignalImagesRecyclerview, 0).performLongClick()
        Host.idle()
        val imageViewer = Robolectric.buildActivity(GalleryImageActivity::class.java, Host.nextIntent()).setup()
        Host.waitUntil { imageViewer.get().findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 1 }
        // Recreating each viewer must leave it with the same list of one item.
        for (viewer in listOf(videoViewer, imageViewer)) {
            viewer.recreate()
            Host.idle()
            assertEquals(1, viewer.get().findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        }

        // After the last image is deleted there is no page to act on.
        val screen = imageViewer.get()
        screen.findViewById<View>(R.id.deleteImageButton).performClick()
        latestDialog().findViewById<View>(R.id.delete).performClick()
        Host.waitUntil { !image.exists() && screen.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 0 }
        // Each click must be ignored; the null next intent shows that none of them started a share
        // or another screen.
        for (button in listOf(R.id.rotateImageButton, R.id.shareImageButton, R.id.deleteImageButton)) {
            screen.findViewById<View>(button).performClick()
        }
        Host.idle()
        assertNull(Host.nextIntent())
        // These controllers are not in Host's started list, so their lifecycle is ended here.
        listOf(videoViewer, imageViewer).forEach { it.pause().stop().destroy() }
    }

    @Test
    fun selectionBarShareAndSelectAll() {
        val a = Media.jpeg("DCIM/Camera/a.jpg", 800)
        val b = Media.jpeg("DCIM/Camera/b.jpg", 800)
        launch()
        showImagesPage()
        waitForItems(R.id.orignalImagesRecyclerview, 2)
        assertFalse(shown(R.id.selectionBar))
        // A plain tap selects instead of opening, and the selection bar appears with a count that
        // begins "1 ".
        tap(R.id.orignalImagesRecyclerview, 0)
        assertTrue(shown(R.id.selectionBar))
        assertTrue(dash.findViewById<TextView>(R.id.selectionText).text.startsWith("1 "))

        dash.findViewById<View>(R.id.selectAll).performClick()
        assertTrue(dash.findViewById<TextView>(R.id.selectionText).text.startsWith("2 "))
        dash.findViewById<View>(R.id.shareButton).performClick()
        Host.idle()
        // Sharing goes through a chooser whose inner intent sits in EXTRA_INTENT; its file URIs
        // are compared as a set, since their order is not checked.
        val share = Host.nextIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(setOf(Uri.fromFile(a), Uri.fromFile(b)), share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())
        // The bar closes once the share is sent.
        assertFalse(shown(R.id.selectionBar))
    }

    @Test
    fun sixthItemPassesUntilTheAdGateClosesThenTheRewardReopensIt() {
        // Seven images, so the sixth tap, at position 5, is the first one beyond five.
        repeat(7) { Media.jpeg("DCIM/Camera/p$it.jpg", 800) }
        launch()
        showImagesPage()
        waitForItems(R.id.orignalImagesRecyclerview, 7)
        val adapter = recycler(R.id.orignalImagesRecyclerview).adapter as ImagesSectionAdapter
        (0..5).forEach { tap(R.id.orignalImagesRecyclerview, it) }
        // While canSelectFivePlus is true, six taps select six items and no dialog appears.
        assertEquals(6, adapter.selectedImages.size)
        assertNull(latestDialog())

        adapter.clearSelection()
        // With the flag off, the sixth tap is refused, which leaves five selected, and an
        // AlertDialog opens instead.
        adapter.canSelectFivePlus = false
        (0..5).forEach { tap(R.id.orignalImagesRecyclerview, it) }
        assertEquals(5, adapter.selectedImages.size)
        val ad = latestDialog() as AlertDialog
        assertTrue(ad.isShowing)
        // The positive button sets the flag back to true, but not at once, hence the wait; the
        // retried sixth tap then counts.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { adapter.canSelectFivePlus }
        tap(R.id.orignalImagesRecyclerview, 5)
        assertEquals(6, adapter.selectedImages.size)
    }

    @Test
    fun deleteAsksCancelKeepsAndDeleteRemovesOriginalsAndCompressedRows() {
        val keep = Media.jpeg("DCIM/Camera/keep.jpg", 800)
        launch()
        showImagesPage()
        waitForItems(R.id.orignalImagesRecyclerview, 1)
        tap(R.id.orignalImagesRecyclerview, 0)
        dash.findViewById<View>(R.id.deleteButton).performClick()
        // Cancel in the confirm dialog leaves the file in place.
        latestDialog().findViewById<View>(R.id.cancel).performClick()
        Host.idle()
        assertTrue(keep.exists())

        tap(R.id.orignalImagesRecyclerview, 0)
        dash.findViewById<View>(R.id.deleteButton).performClick()
        latestDialog().findViewById<View>(R.id.delete).performClick()
        // Delete removes the file and, after the background work finishes, empties the list.
        Host.waitUntil { !keep.exists() && recycler(R.id.orignalImagesRecyclerview).adapter!!.itemCount == 0 }

        val compressed = Media.jpeg("Veedify/shot_compressed.jpg", 200)
        // A compressed row is inserted straight into the database, naming the small file by its
        // name, path and length, so the Compressed tab can list it without a compression run.
        ImageHelper.addCompressedImage(Image(null, "shot.jpg", File(Media.root, "DCIM/shot.jpg").path, 900_000L,
            compressed.name, compressed.path, compressed.length(), true, false, false, false, false, 1L))
        // Tab 2 is Compressed, and page 1 of its pager holds images.
        tab(2)
        (dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CompressedFragment).viewPager.currentItem = 1
        waitForItems(R.id.compressedImagesRecyclerview, 1)
        tap(R.id.compressedImagesRecyclerview, 0)
        dash.findViewById<View>(R.id.deleteButton).performClick()
        latestDialog().findViewById<View>(R.id.delete).performClick()
        // Deleting a compressed copy removes both the file and its database row.
        Host.waitUntil { !compressed.exists() && ImageHelper.getCompressedImages().isEmpty() }
    }

    @Test
    fun settingsAreStoredAndTheCustomFolderNeedsAPurchaseAndATreeGrant() {
        launch()
        // Opens the menu entry's dialog and checks the radio button whose id equals position; the
        // main clock then moves on 400 ms so that work the dialog posts with a delay runs.
        fun pick(menu: Int, position: Int) {
            shadowOf(dash).clickMenuItem(menu)
            latestDialog().findViewById<RadioGroup>(R.id.itemsLayout).check(position)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        pick(R.string.menu_output_option, AppDataHelper.REPLACE_ORIGINAL)
        assertEquals(AppDataHelper.REPLACE_ORIGINAL, AppDataHelper.outputOption)
        pick(R.string.menu_back_up_on, 1)
        assertEquals(1, AppDataHelper.backUpOn)
        pick(R.string.menu_sync_strategy, 1)
        // Picking position 1 for the sync strategy leaves it at 0.
        assertEquals(0, AppDataHelper.syncStrategy)
        pick(R.string.menu_save_location, AppDataHelper.CUSTOM_DIR)
        // Without a purchase the custom folder is refused: the location stays 0 and no folder
        // picker is started.
        assertEquals(0, AppDataHelper.saveLocation)
        assertNull(Host.nextIntent())

        // Host.purchase() records a subscription and runs the app's billing query; after that the
        // same pick opens ACTION_OPEN_DOCUMENT_TREE.
        Host.purchase()
        pick(R.string.menu_save_location, AppDataHelper.CUSTOM_DIR)
        val ask = Host.nextIntent()!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")
        // Returning the picked tree stores its URI string as sdCardPath and switches the location
        // to CUSTOM_DIR.
        shadowOf(dash).receiveResult(ask, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), AppDataHelper.sdCardPath)
        assertEquals(AppDataHelper.CUSTOM_DIR, AppDataHelper.saveLocation)

        var granted = false
        val other = Uri.parse("content://com.android.externalstorage.documents/tree/9999-0000%3A")
        // A fresh SDCardPermission shows that a result with another request code, or a cancelled
        // one, neither calls back nor replaces the stored tree.
        val permission = SDCardPermission(dash, dash) { granted = true }
        permission.onResult(SDCardPermission.REQUEST_CODE + 1, Activity.RESULT_OK, Intent().setData(other))
        permission.onResult(SDCardPermission.REQUEST_CODE, Activity.RESULT_CANCELED, Intent().setData(other))
        assertFalse(granted)
        assertEquals(tree.toString(), AppDataHelper.sdCardPath)
    }

    @Test
    fun menuStartsTheScreensThatNothingElseStarts() {
        launch()
        // nextIntent() takes one queued intent per click, so each menu entry is checked by class
        // name against its own started screen.
        mapOf(
            R.string.menu_upgrade to PurchaseActivity::class,
            R.string.menu_feedback to FeedbackActivity::class, R.string.menu_our_apps to OurAppsActivity::class,
            R.string.menu_compress_all_images to CompressingImagesActivity::class
        ).forEach { (menu, screen) ->
            shadowOf(dash).clickMenuItem(menu)
            assertEquals(screen.java.name, Host.nextIntent()!!.component!!.className)
        }
    }

    @Test
    fun videoViewerDeletesTheFileItShows() {
        val video = Media.paddedMp4("Movies/clip.mp4", 3_200_000)
        launch()
        waitForItems(R.id.orignalVideosRecyclerview, 1)
        tile(R.id.orignalVideosRecyclerview, 0).performLongClick()
        Host.idle()
        val viewer = Host.next() as GalleryVideoActivity
        Host.waitUntil { viewer.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 1 }
        viewer.findViewById<View>(R.id.shareImageButton).performClick()
        val share = Host.nextIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*" to Uri.fromFile(video), share.type to share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        viewer.findViewById<View>(R.id.deleteImageButton).performClick()
        latestDialog().findViewById<View>(R.id.delete).performClick()
        // Waits until both the file and the viewer's only item are gone.
        Host.waitUntil { !video.exists() && viewer.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 0 }

        // With no video left, share and delete have nothing to act on.
        viewer.findViewById<View>(R.id.shareImageButton).performClick()
        viewer.findViewById<View>(R.id.deleteImageButton).performClick()
        assertNull(Host.nextIntent())
    }

    @Test
    fun backGoesToTheTabFirstAndTheCompressedTabComesBackOnRequest() {
        Media.jpeg("DCIM/Camera/a.jpg", 800)
        launch()
        showImagesPage()
        waitForItems(R.id.orignalImagesRecyclerview, 1)
        tap(R.id.orignalImagesRecyclerview, 0)
        // While a selection is active, back clears it and the activity stays open.
        dash.onBackPressed()
        assertFalse(shown(R.id.selectionBar))
        assertFalse(dash.isFinishing)

        tab(3)
        assertTrue(dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ScheduleFragment)
        val scroller = dash.findViewById<CustomScrollView>(R.id.dashboardScroller)
        val touch = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        // On the Schedule tab the dashboard scroller refuses touch and returns false for a down
        // event at the origin.
        assertFalse(scroller.onTouchEvent(touch))
        // NavigationRepo switches the dashboard to the Compressed tab from outside it; after that
        // the scroller accepts the same event.
        NavigationRepo.setCompressedFragment()
        Host.idle()
        assertEquals(2, dash.findViewById<TabLayout>(R.id.dashboardTabs).selectedTabPosition)
        assertTrue(dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CompressedFragment)
        assertTrue(scroller.onTouchEvent(touch))
        tab(0)
        // On the first tab with nothing selected, back finishes the activity.
        dash.onBackPressed()
        assertTrue(dash.isFinishing)
    }

    /**
     * Clicks the selection bar's share button and returns the intent wrapped inside the chooser;
     * throws if no intent was started.
     */
    private fun share(): Intent {
        dash.findViewById<View>(R.id.shareButton).performClick()
        Host.idle()
        return Host.nextIntent()!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun compressedCopiesAreSharedAsTheirFilesAndVideosAsVideo() {
        val image = Media.jpeg("Veedify/shot_compressed.jpg", 200)
        ImageHelper.addCompressedImage(Image(null, "shot.jpg", File(Media.root, "DCIM/shot.jpg").path, 900_000L,
            image.name, image.path, image.length(), true, false, false, false, false, 1L))
        val video = Media.mp4("Veedify/clip_compressed.mp4", 64, 64, 1)
        // A video row built the same way, for the one-frame 64 x 64 compressed file.
        VideoHelper.addCompressedVideo(Video(null, "clip.mp4", File(Media.root, "Movies/clip.mp4").path, 3_200_000L, 1000L,
            video.name, video.path, video.length(), true, false, false, false, false, 1L))
        launch()
        tab(2)
        // The Compressed tab opens on its video page, so the video list is ready without a page
        // switch.
        waitForItems(R.id.compressedVideosRecyclerview, 1)
        tap(R.id.compressedVideosRecyclerview, 0)
        val videos = share()
        assertEquals("video/*", videos.type)
        // Even for one file, a selection from the bar is shared as a list in EXTRA_STREAM.
        assertEquals(listOf(Uri.fromFile(video)), videos.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))

        (dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CompressedFragment).viewPager.currentItem = 1
        waitForItems(R.id.compressedImagesRecyclerview, 1)
        tap(R.id.compressedImagesRecyclerview, 0)
        // An image is shared as the compressed file's URI, not the original's path.
        assertEquals(listOf(Uri.fromFile(image)), share().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun originalAndAlbumVideosAreSharedAsVideo() {
        Media.paddedMp4("Movies/clip.mp4", 3_200_000)
        launch()
        waitForItems(R.id.orignalVideosRecyclerview, 1)
        tap(R.id.orignalVideosRecyclerview, 0)
        assertEquals("video/*", share().type)

        tab(1)
        // Albums page 0 holds the video folders; the single Movies folder is opened and its first
        // thumbnail tapped to select it.
        val videos = (dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AlbumsFragment).pagerAdapter.getItem(0)
        val folders = videos.requireView().findViewById<RecyclerView>(R.id.folderRecycler)
        Host.waitUntil { folders.adapter!!.itemCount == 1 }
        folders.measure(0, 0); folders.layout(0, 0, 1000, 3000)
        folders.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.idle()
        val grid = videos.requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
        grid.measure(0, 0); grid.layout(0, 0, 1000, 3000)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.thumbnail).performClick()
        assertEquals("video/*", share().type)
    }

    /**
     * Searching while the Albums tab shows folder lists, with no folder open, must leave the image
     * folder list visible.
     */
    @Test
    fun searchOnTheAlbumsBeforeAFolderIsOpened() {
        Media.jpeg("DCIM/Camera/a.jpg", 800)
        launch()
        tab(1)
        val query = dash.findViewById<EditText>(R.id.queryTv)
        query.setText("a")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val albums = dash.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AlbumsFragment
        albums.viewPager.currentItem = 1
        Host.idle()
        // A second search after switching to the images page acts on the folder list, since no
        // folder grid is open.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(View.VISIBLE, albums.pagerAdapter.getItem(1).requireView().findViewById<View>(R.id.folderRecycler).visibility)
    }
}
