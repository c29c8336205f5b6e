/*
 * Builds the dashboard: four tabs that each swap in a newly made fragment, with share, delete and
 * compress buttons that forward to whichever fragment is shown. The field current is the shared
 * state that ties these together. showTab sets it, and the button handlers, onCompressClick and
 * onBackPressed choose their call by its type. onSelection and onUpdateText are public so that
 * other code can show and label the selection bar. NavigationRepo lets another screen switch this
 * activity to the Compressed tab. onActivityResult must pass results on to the SDCardPermission
 * that the save-location setting starts.
 */
package com.ab.veedify.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.ab.autoresizer.purchase.ShowPurchaseDialog
import com.ab.veedify.R
import com.ab.veedify.ads.FbAds
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.dialog.CustomDialog2
import com.ab.veedify.dialog.RateUsDialog
import com.ab.veedify.fragments.albums.AlbumsFragment
import com.ab.veedify.fragments.albums.AlbumsImagesFragment
import com.ab.veedify.fragments.albums.AlbumsVideosFragment
import com.ab.veedify.fragments.compressed.CompressedFragment
import com.ab.veedify.fragments.original.OriginalFragment
import com.ab.veedify.fragments.original.OriginalImagesFragment
import com.ab.veedify.fragments.original.OriginalVideosFragment
import com.ab.veedify.fragments.schedule.ScheduleFragment
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.repos.NavigationRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.CustomScrollView
import com.ab.veedify.utils.ExternalStorage
import com.google.android.material.tabs.TabLayout

/**
 * Hosts the four tabs (Original, Albums, Compressed, Schedule), the search field and the
 * selection bar that the tabs' fragments drive, and the menu of the other screens and settings.
 */
class DashboardActivity : AppCompatActivity() {
    /**
     * The fragment last placed by showTab; a type with no branch in a handler, such as
     * ScheduleFragment for share or delete, makes that click do nothing.
     */
    private var current: Fragment? = null
    /**
     * Kept after the save-location pick creates it, because the tree grant comes back through
     * onActivityResult; each new custom-folder request replaces it.
     */
    private var sdCardPermission: SDCardPermission? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        val tabs = findViewById<TabLayout>(R.id.dashboardTabs)
        // Tab indexes 0 to 3 follow this list and must match the branches in showTab and
        // NavigationRepo.COMPRESSED_FRAGMENT, which is 2.
        listOf(R.string.tab_original, R.string.tab_albums, R.string.tab_compressed, R.string.tab_schedule)
            .forEach { tabs.addTab(tabs.newTab().setText(it)) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The first added tab is selected before any listener is attached, so nothing has shown it
        // yet; this call fills the container for tab 0.
        showTab(0)

        findViewById<View>(R.id.shareButton).setOnClickListener {
            when (val f = current) {
                is OriginalFragment -> f.onOrginalShare()
                is AlbumsFragment -> f.onAlbumShare()
                is CompressedFragment -> f.onCompressedShare()
            }
        }
        findViewById<View>(R.id.deleteButton).setOnClickListener {
            when (val f = current) {
                is OriginalFragment -> f.onOrginalDelete()
                is AlbumsFragment -> f.onAlbumDelete()
                is CompressedFragment -> f.onCompressedDelete()
            }
        }
        findViewById<View>(R.id.compressButton).setOnClickListener { onCompressClick() }

        // Another screen sets the value to 2 so that the Compressed tab is shown here.
        NavigationRepo.currentFragment.observe(this, Observer {
            if (it == NavigationRepo.COMPRESSED_FRAGMENT) {
                // Cleared before switching so the stored 2 is not delivered again to a later
                // observer, such as the one a recreated activity registers, which would jump back
                // to Compressed.
                NavigationRepo.currentFragment.value = null
                // Calling select() on the tab that is already selected only reaches
                // onTabReselected, which does nothing, so that case calls showTab directly to
                // rebuild the Compressed fragment.
                if (tabs.selectedTabPosition == NavigationRepo.COMPRESSED_FRAGMENT) showTab(NavigationRepo.COMPRESSED_FRAGMENT) else tabs.getTabAt(NavigationRepo.COMPRESSED_FRAGMENT)!!.select()
            }
        })

        // The banner is added only while no purchase is recorded.
        if (AppPurchase.purchases.isEmpty()) {
            findViewById<LinearLayout>(R.id.adContainer).addView(FbAds.getBannerAd())
        }
        RateUsDialog(this).show()
        ShowPurchaseDialog.showIfConditionVerify(this)
    }

    /** A new fragment each time, so the tab attaches the search field and reads its state anew. */
    private fun showTab(position: Int) {
        // The outgoing fragment's selection leaves with it, so the bar is hidden before the new
        // fragment appears.
        onSelection(false)
        val fragment = when (position) {
            0 -> OriginalFragment.newInstance()
            1 -> AlbumsFragment.newInstance()
            2 -> CompressedFragment.newInstance()
            else -> ScheduleFragment.newInstance()
        }
        current = fragment
        // commitNow finishes the replace before showTab returns, so the new fragment is attached
        // by the time the views below are adjusted and the buttons can reach it.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow()
        // The Schedule tab turns off outer scrolling, which leaves its touches to its own views,
        // and hides the search field.
        findViewById<CustomScrollView>(R.id.dashboardScroller).setEnableScrolling(fragment !is ScheduleFragment)
        findViewById<View>(R.id.queryTv).visibility = if (fragment is ScheduleFragment) View.GONE else View.VISIBLE
        // Compress is shown just for the two tab types that onCompressClick handles.
        findViewById<View>(R.id.compressButton).visibility =
            if (fragment is OriginalFragment || fragment is AlbumsFragment) View.VISIBLE else View.GONE
    }

    private fun onCompressClick() {
        // The click goes to the page the tab's pager currently shows, so with the pager on its
        // video page the video fragment compresses; other page types are ignored.
        when (val f = current) {
            is OriginalFragment -> when (val page = f.pagerAdapter.getItem(f.viewPager.currentItem)) {
                is OriginalImagesFragment -> page.onCompressClick()
                is OriginalVideosFragment -> page.onCompressClick()
            }
            is AlbumsFragment -> when (val page = f.pagerAdapter.getItem(f.viewPager.currentItem)) {
                is AlbumsImagesFragment -> page.onCompressClick()
                is AlbumsVideosFragment -> page.onCompressClick()
            }
        }
    }

    fun onSelection(start: Boolean) {
        findViewById<View>(R.id.selectionBar).visibility = if (start) View.VISIBLE else View.GONE
    }

    fun onUpdateText(text: String) {
        findViewById<TextView>(R.id.selectionText).text = text
    }

    override fun onBackPressed() {
        // Each tab's handler returns true when it dealt with back itself; only otherwise does the
        // default behaviour run.
        val consumed = when (val f = current) {
            is OriginalFragment -> f.onOrignalBackPressed()
            is AlbumsFragment -> f.onAlbumBackPressed()
            is CompressedFragment -> f.onCompressedBackPressed()
            is ScheduleFragment -> f.onScheduleBackPressed()
            else -> false
        }
        if (!consumed) super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each string resource id is used as both the item id and its title, so
        // onOptionsItemSelected matches on R.string values.
        listOf(
            R.string.menu_compress_all_images, R.string.menu_compress_all_videos,
            R.string.menu_save_location, R.string.menu_output_option, R.string.menu_back_up_on,
            R.string.menu_sync_strategy, R.string.menu_upgrade, R.string.menu_scan_qr,
            R.string.menu_rate_us, R.string.menu_feedback, R.string.menu_our_apps
        ).forEach { menu.add(Menu.NONE, it, Menu.NONE, it) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.menu_compress_all_images -> startActivity(Intent(this, CompressingImagesActivity::class.java))
            R.string.menu_compress_all_videos -> startActivity(Intent(this, CompressingVideosActivity::class.java))
            // The note is offered when more than one storage volume is found, with note type 1.
            R.string.menu_save_location -> setting(
                R.string.menu_save_location, R.array.saveLocationOptions, AppDataHelper.saveLocation,
                ExternalStorage.getAllStorage(this).size > 1, 1
            ) { position ->
                when {
                    // Example: if CUSTOM_DIR is picked with no purchase, the purchase dialog opens
                    // and saveLocation keeps its old value; with a purchase, the value changes
                    // only after the tree grant arrives.
                    position != AppDataHelper.CUSTOM_DIR -> AppDataHelper.saveLocation = position
                    AppPurchase.purchases.isEmpty() -> ShowPurchaseDialog(this)
                    else -> sdCardPermission = SDCardPermission(this, this, null) {
                        AppDataHelper.saveLocation = AppDataHelper.CUSTOM_DIR
                    }
                }
            }
            R.string.menu_output_option -> setting(
                R.string.menu_output_option, R.array.outputOptions, AppDataHelper.outputOption
            ) { AppDataHelper.outputOption = it }
            // Back-up choices show the note every time, with type 0.
            R.string.menu_back_up_on -> setting(
                R.string.menu_back_up_on, R.array.backUpOnOptions, AppDataHelper.backUpOn, true, 0
            ) { AppDataHelper.backUpOn = it }
            R.string.menu_sync_strategy -> setting(
                R.string.menu_sync_strategy, R.array.syncStrategyOptions, AppDataHelper.syncStrategy
            ) {
                // Choice 0 is free. Any other choice needs a purchase, and without one the setting
                // stays as it was.
                if (it != 0 && AppPurchase.purchases.isEmpty()) ShowPurchaseDialog(this)
                else AppDataHelper.syncStrategy = it
            }
            R.string.menu_upgrade -> startActivity(Intent(this, PurchaseActivity::class.java))
            // QR scanning opens only when a purchase is recorded.
            R.string.menu_scan_qr -> if (AppPurchase.purchases.isEmpty()) ShowPurchaseDialog(this)
                else startActivity(Intent(this, QRScannerActivity::class.java))
            R.string.menu_rate_us -> RateUsDialog(this).show(true)
            R.string.menu_feedback -> startActivity(Intent(this, FeedbackActivity::class.java))
            R.string.menu_our_apps -> startActivity(Intent(this, OurAppsActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        // Every listed id is reported as handled; ids that are not listed fall through to the
        // superclass above.
        return true
    }

    /** One setting as a list of choices; a pick, not the closing, stores it. */
    private fun setting(
        title: Int, options: Int, selected: Int, showNote: Boolean = false, noteType: Int? = null,
        onPick: (Int) -> Unit
    ) {
        // Callers that pass no note leave it off, with a null note type.
        CustomDialog2(
            this,
            title = getString(title),
            selected = selected,
            layoutRes = R.layout.dialog_list2,
            dataList = resources.getStringArray(options),
            showWifiNote = showNote,
            noteType = noteType,
            onSelect = { position, finished -> if (!finished) onPick(position) }
        ).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SDCardPermission.onResult ignores other request codes, so every result can be forwarded;
        // before any request the field is null and nothing runs.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }
}
