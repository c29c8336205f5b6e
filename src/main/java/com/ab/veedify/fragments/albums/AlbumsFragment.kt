/*
 * Hosts a two-page pager of album videos and album images under a tab strip, and routes the
 * dashboard's actions to whichever page is showing. onActivityCreated must run first: it reuses
 * restored pages, attaches the adapter, links the tabs, builds custom tab views and installs the
 * page-change and search listeners. onPageSelected keeps each tab's colour and icon in step with
 * the current page. The search key, back, share and delete calls each fetch the current item
 * through the adapter and call the matching method for that page's type. onSelection passes
 * selection changes up to DashboardActivity.
 */
package com.ab.veedify.fragments.albums

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.ab.veedify.R
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.fragments.FragmentAdapter
import com.google.android.material.tabs.TabLayout

class AlbumsFragment : Fragment() {

    companion object {
        fun newInstance(): AlbumsFragment {
            return AlbumsFragment()
        }
    }

    /**
     * Built when the fragment is constructed, then replaced in onActivityCreated by any restored
     * pages, so the order videos-then-images must match the tab order used below.
     */
    var albumFragmentList: List<Fragment> =
        listOf(AlbumsVideosFragment.newInstance(), AlbumsImagesFragment.newInstance())
    lateinit var pagerAdapter: FragmentAdapter
    lateinit var viewPager: ViewPager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_albums, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewPager = requireView().findViewById(R.id.albumsFragmentViewpager)
        // After a recreation the child fragment manager has restored the pages under the tags that
        // FragmentPagerAdapter gives them; those, not the new instances, are the ones shown.
        albumFragmentList = albumFragmentList.mapIndexed { i, page ->
            childFragmentManager.findFragmentByTag("android:switcher:${R.id.albumsFragmentViewpager}:$i") ?: page
        }

        // The child fragment manager nests the pages under this fragment, which is what makes the
        // tag lookup above find them after recreation.
        pagerAdapter = FragmentAdapter(childFragmentManager, albumFragmentList)
        requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).setAdapter(pagerAdapter)
        // With only two pages, a limit of 2 keeps both pages alive while either is shown, so
        // neither is destroyed when swiping.
        requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).setOffscreenPageLimit(2)


        // This must run before setupTabIcons, because that method uses getTabAt(0) and
        // getTabAt(1), which are non-null only once the tabs exist.
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager))


        // The custom_tabs layout is inflated with no parent and cast, so its root must be a
        // TextView or this throws; both views must be assigned before setupTabIcons and before any
        // page change.
        tabVideos = LayoutInflater.from(requireContext()).inflate(R.layout.custom_tabs, null) as TextView
        tabImages = LayoutInflater.from(requireContext()).inflate(R.layout.custom_tabs, null) as TextView
        setupTabIcons()
        // onPageSelected does not fire for the starting page 0, so the videos tab is marked active
        // here by hand.
        tabVideos.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorActive))
        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoiconactive, 0, 0, 0)



        requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Both pages get onBackPressed before the colours change. The branch uses the pager's
            // currentItem rather than the position argument; for example, selecting page 1 makes
            // images active and resets videos to its plain icon and inactive colour.
            override fun onPageSelected(position: Int) {
                (pagerAdapter.getItem(0) as AlbumsVideosFragment).onBackPressed()
                (pagerAdapter.getItem(1) as AlbumsImagesFragment).onBackPressed()
                when(pagerAdapter.getItem(requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).currentItem)){
                    is AlbumsVideosFragment->{

                        tabVideos.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorActive))
                        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoiconactive, 0, 0, 0)
                        tabImages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_imageicon, 0, 0, 0)
                        tabImages.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorInActive))
                    }
                    is AlbumsImagesFragment->{
                        tabImages.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorActive))
                        tabImages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.imageiconactive, 0, 0, 0)
                        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_videoicon, 0, 0, 0)
                        tabVideos.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorInActive))
                    }
                }

            }

        })


        // Installs a listener on the activity's shared query field, so a search typed there goes
        // to whichever album page is current.
        activity?.findViewById<EditText>(R.id.queryTv)?.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    val fragment = (requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).adapter as FragmentAdapter).getItem(requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).currentItem)
                    when(fragment){
                        is AlbumsImagesFragment ->fragment.searchImages()
                        is AlbumsVideosFragment ->fragment.searchVideos()
                    }

                    // Only the search action is consumed; any other action returns false so the
                    // field's default handling still applies.
                    return true;
                }

                return false

            }

        })


    }

    /**
     * These tab views stay uninitialised until onActivityCreated, and reading them earlier throws.
     */
    private lateinit var tabVideos : TextView
    private lateinit var tabImages : TextView

    private fun setupTabIcons() {
        // The leading spaces put a gap between the compound drawable and the label.
        tabVideos.text = "  Videos"
        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_videoicon, 0, 0, 0)
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.customView = tabVideos
        tabImages.text = "  Images"
        tabImages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_imageicon, 0, 0, 0)
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.customView = tabImages
    }


    /**
     * Forwards to DashboardActivity; the cast fails if this fragment is hosted by any other
     * activity.
     */
    fun onSelection(start: Boolean) {
        (requireActivity() as DashboardActivity).onSelection(start)
    }

    fun onAlbumBackPressed(): Boolean {
        // This returns true when the page's first onBackPressed call returns true. Otherwise it
        // calls onBackPressed again and returns that second result. If the current item is neither
        // page type, it returns true.
        when(val frg = (requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).adapter as FragmentAdapter).getItem(requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).currentItem)){
            is AlbumsImagesFragment -> if (!frg.onBackPressed()) return frg.onBackPressed()
            is AlbumsVideosFragment -> if (!frg.onBackPressed()) return frg.onBackPressed()
        }
        return  true
    }

    /**
     * Sharing and deleting go only to the page currently shown; any other fragment type is
     * ignored.
     */
    fun onAlbumShare() {
        when(val frg = (requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).adapter as FragmentAdapter).getItem(requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).currentItem)){
            is AlbumsImagesFragment -> frg.onShare()
            is AlbumsVideosFragment -> frg.onShare()
        }
    }

    fun onAlbumDelete() {
        when(val frg = (requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).adapter as FragmentAdapter).getItem(requireView().findViewById<ViewPager>(R.id.albumsFragmentViewpager).currentItem)){
            is AlbumsImagesFragment -> frg.onDelete()
            is AlbumsVideosFragment -> frg.onDelete()
        }
    }
}
