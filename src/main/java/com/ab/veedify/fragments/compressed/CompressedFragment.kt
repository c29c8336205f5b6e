/*
 * Hosts a two-page ViewPager of compressed videos and compressed images, with a TabLayout whose
 * custom tab views are recoloured whenever a page is selected. The page order is picked from the
 * shared ShowImageFragment.isFirst flag in onActivityCreated, and the adapter built there becomes
 * the route by which search, back, delete and share reach whichever page is current.
 * onActivityCreated must run before onCompressedBackPressed, onCompressedDelete or
 * onCompressedShare, since they read the pager's adapter and the lateinit tab views it sets up.
 */
package com.ab.veedify.fragments.compressed

import android.os.Bundle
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
import com.ab.veedify.fragments.FragmentAdapter
import com.google.android.material.tabs.TabLayout

class CompressedFragment : Fragment() {
    companion object {

        fun newInstance(): CompressedFragment {
            return CompressedFragment()
        }
    }

    private lateinit var tabVideos: TextView
    private lateinit var tabImages: TextView
    lateinit var pagerAdapter: FragmentAdapter
    lateinit var viewPager: ViewPager
    /**
     * Videos-first order; onPageSelected casts getItem(0) and getItem(1) by position, so this
     * order must match its non-isFirst branch.
     */
    private val compressedFragmentList = listOf<Fragment>(
        CompressedVideosFragment.newInstance(),
        CompressedImagesFragment.newInstance(),
    )
    /**
     * Images-first order, matching the isFirst branch of onPageSelected's positional casts.
     */
    var imagesFirstFragmentList = listOf<Fragment>(
        CompressedImagesFragment.newInstance(),
        CompressedVideosFragment.newInstance(),
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_compressed, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The field is set here, but the code below looks the pager up again by id each time
        // instead of using it.
        viewPager = requireView().findViewById(R.id.compressedFragmentViewpager)
        // The images tab leads when ShowImageFragment.isFirst is set. After a recreation the child
        // fragment manager has restored the pages under the tags that FragmentPagerAdapter gives
        // them; those, not the new instances, are the ones shown.
        pagerAdapter = FragmentAdapter(
            childFragmentManager,
            (if (ShowImageFragment.isFirst) imagesFirstFragmentList else compressedFragmentList).mapIndexed { i, page ->
                childFragmentManager.findFragmentByTag("android:switcher:${R.id.compressedFragmentViewpager}:$i") ?: page
            }
        )
        requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).adapter =
            pagerAdapter
        // A limit of 2 is above the one neighbour a two-page pager can have, so neither page is
        // torn down when switching.
        requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).offscreenPageLimit =
            2
        // Tabs are created from the adapter here, so this must come before setupTabIcons or
        // setupImagesTabFirst, whose getTabAt(0)!! and getTabAt(1)!! would throw if no tabs
        // existed yet.
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById(R.id.compressedFragmentViewpager))
        // Each custom_tabs inflation yields a separate view; the cast requires that layout's root
        // to be a TextView.
        tabVideos =
            LayoutInflater.from(requireContext()).inflate(R.layout.custom_tabs, null) as TextView
        tabImages =
            LayoutInflater.from(requireContext()).inflate(R.layout.custom_tabs, null) as TextView
        // Puts the active-coloured tab view at index 0 to match the page order chosen above.
        if (ShowImageFragment.isFirst) setupImagesTabFirst() else setupTabIcons()
        requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                // isFirst is read again on each selection, so the positional casts hold only while
                // it keeps the value used to build the adapter. Every switch runs onBackPressed on
                // both pages before the tabs are recoloured.
                override fun onPageSelected(position: Int) {
                    if (ShowImageFragment.isFirst) {
                        (pagerAdapter.getItem(0) as CompressedImagesFragment).onBackPressed()
                        (pagerAdapter.getItem(1) as CompressedVideosFragment).onBackPressed()
                    } else {
                        (pagerAdapter.getItem(0) as CompressedVideosFragment).onBackPressed()
                        (pagerAdapter.getItem(1) as CompressedImagesFragment).onBackPressed()
                    }
                    // The branch is chosen by page type rather than index, so the recolouring is
                    // right in either page order.
                    when (pagerAdapter.getItem(requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).currentItem)) {
                        is CompressedVideosFragment -> {

                            tabVideos.setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorActive
                                )
                            )
                            tabVideos.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.videoiconactive,
                                0,
                                0,
                                0
                            )

                            tabImages.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.tab_imageicon,
                                0,
                                0,
                                0
                            )
                            tabImages.setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorInActive
                                )
                            )
                        }
                        is CompressedImagesFragment -> {
                            tabImages.setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorActive
                                )
                            )
                            tabImages.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.imageiconactive,
                                0,
                                0,
                                0
                            )

                            tabVideos.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.tab_videoicon,
                                0,
                                0,
                                0
                            )
                            tabVideos.setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorInActive
                                )
                            )
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

            })
        // Registers on the activity's query field, replacing any editor listener already set
        // there; only the search action is consumed, and any other action returns false so the
        // default handling still runs.
        activity?.findViewById<EditText>(R.id.queryTv)?.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val adapter =
                    requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).adapter as FragmentAdapter
                // The search goes to the page now shown; a page of another type gets nothing, yet
                // the action is still consumed.
                when (val item = adapter.getItem(
                    requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).currentItem
                )) {
                    is CompressedImagesFragment -> {
                        item.searchImages()
                    }
                    is CompressedVideosFragment -> {
                        item.searchVideos()
                    }
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Videos-first setup: only the videos tab is given colorActive, while the images tab keeps the
     * text colour from the custom_tabs layout until the first page change. The leading spaces keep
     * the label apart from its left drawable.
     */
    private fun setupTabIcons() {
        tabVideos.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorActive))
        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoiconactive, 0, 0, 0)
        tabVideos.text = "  Videos"
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.customView = tabVideos
        tabImages.text = "  Images"
        tabImages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_imageicon, 0, 0, 0)
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.customView = tabImages
    }

    /**
     * Mirror of setupTabIcons for images-first order, with the images view placed in tab 0 and
     * marked active.
     */
    private fun setupImagesTabFirst() {
        tabImages.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorActive))
        tabImages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.imageiconactive, 0, 0, 0)
        tabImages.text = "  Images"
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.customView = tabImages
        tabVideos.text = "  Videos"
        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_videoicon, 0, 0, 0)
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.customView = tabVideos
    }

    /**
     * Serves only as a holder for a process-wide flag in its companion, shared by every
     * CompressedFragment instance.
     */
    interface ShowImageFragment {
        companion object {
            var isFirst: Boolean = false
        }
    }

    /**
     * Returns the current page's back result. If its first onBackPressed returns false, it is
     * called a second time and that result is returned; for example, false then true gives true. A
     * true first call returns true at once, and a page of any other type also returns true.
     */
    fun onCompressedBackPressed(): Boolean {
        val adapter =
            requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).adapter as FragmentAdapter
        when (val fragment = adapter.getItem(
            requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).currentItem
        )) {
            is CompressedImagesFragment -> {
                return if (!fragment.onBackPressed()) {
                    fragment.onBackPressed()
                } else {
                    true
                }
            }
            is CompressedVideosFragment -> {
                return if (!fragment.onBackPressed()) {
                    fragment.onBackPressed()
                } else {
                    true
                }
            }
            else -> {
                return true
            }
        }
    }

    /**
     * Forwards delete to the page now shown; nothing happens if that page is neither compressed
     * type.
     */
    fun onCompressedDelete() {
        val adapter =
            requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).adapter as FragmentAdapter
        when (val item = adapter.getItem(
            requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).currentItem
        )) {
            is CompressedImagesFragment -> {
                item.onDelete()
            }
            is CompressedVideosFragment -> {
                item.onDelete()
            }
        }
    }

    /**
     * Forwards share to the page now shown, picked through the pager's adapter as in
     * onCompressedDelete.
     */
    fun onCompressedShare() {
        val adapter =
            requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).adapter as FragmentAdapter
        when (val item = adapter.getItem(
            requireView().findViewById<ViewPager>(R.id.compressedFragmentViewpager).currentItem
        )) {
            is CompressedImagesFragment -> {
                item.onShare()
            }
            is CompressedVideosFragment -> {
                item.onShare()
            }
        }
    }

}
