/*
 * Hosts a two-page ViewPager, videos at index 0 and images at index 1, linked to a TabLayout whose
 * tabs use custom TextView views. onActivityCreated does all setup: it builds the adapter, links
 * the tabs, styles them, and registers a page listener and a search-key listener. The listener and
 * the public share, delete and back methods all resolve the page at the pager's current index and
 * forward the call to it. Those methods need the view and adapter that onActivityCreated sets up,
 * so they can only run after it.
 */
package com.ab.veedify.fragments.original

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
import com.ab.veedify.fragments.FragmentAdapter
import com.google.android.material.tabs.TabLayout

class OriginalFragment : Fragment() {

    lateinit var viewPager: ViewPager
    /**
     * Assigned only in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pagerAdapter: FragmentAdapter
    /**
     * The two tab views are kept as fields so the page listener can restyle them after setup.
     */
    private lateinit var tabImages: TextView
    private lateinit var tabVideos: TextView

    /**
     * Order matters: the casts in onPageSelected and the tab positions in setupTabIcons assume
     * videos at index 0 and images at index 1.
     */
    var originalFragmentList: List<Fragment> = listOf(
        OriginalVideosFragment.newInstance(),
        OriginalImagesFragment.newInstance()
    )

    /**
     * Inflated without attaching; the container is passed only for layout params.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_original, container, false)


    /**
     * Uses requireView(), so it relies on onCreateView having already returned the inflated
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewPager = requireView().findViewById(R.id.orignalFragmentViewpager)
        // After a recreation the child fragment manager has restored the pages under the tags that
        // FragmentPagerAdapter gives them; those, not the new instances, are the ones shown.
        originalFragmentList = originalFragmentList.mapIndexed { i, page ->
            childFragmentManager.findFragmentByTag("android:switcher:${R.id.orignalFragmentViewpager}:$i") ?: page
        }
        pagerAdapter =
            FragmentAdapter(
                childFragmentManager,
                originalFragmentList
            )
        requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).adapter = pagerAdapter
        // With only two pages, a limit of 2 keeps both pages attached whichever one is shown.
        requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).offscreenPageLimit = 2
        // setupWithViewPager creates one tab per adapter page; setupTabIcons needs those tabs to
        // exist.
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById(R.id.orignalFragmentViewpager))

        // The root of custom_tabs must be a TextView or this cast throws; with a null parent the
        // tab sets its own layout.
        tabVideos =
            LayoutInflater.from(requireContext()).inflate(R.layout.custom_tabs, null) as TextView
        tabImages =
            LayoutInflater.from(requireContext()).inflate(R.layout.custom_tabs, null) as TextView
        // Must come after setupWithViewPager, or getTabAt returns null and the !! in setupTabIcons
        // throws.
        setupTabIcons()

        //set default active color
        tabVideos.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorActive))
        // The page listener is registered only below, so it never styles the starting tab; Videos
        // is marked active here, replacing the inactive icon setupTabIcons just set.
        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoiconactive, 0, 0, 0)

        requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

                // Calls onBackPressed on both pages on every selection, whichever page was left,
                // then restyles the tabs. If a page at index 0 or 1 is not of the cast type, a
                // ClassCastException is thrown.
                override fun onPageSelected(position: Int) {

                    (pagerAdapter.getItem(0) as OriginalVideosFragment).onBackPressed()
                    (pagerAdapter.getItem(1) as OriginalImagesFragment).onBackPressed()

                    val fragment = pagerAdapter.getItem(
                        requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).currentItem

                    )
                    // Exactly one tab is styled active. For example, swiping to index 1 yields an
                    // OriginalImagesFragment, so Images gets imageiconactive and colorActive while
                    // Videos gets tab_videoicon and colorInActive.
                    if (fragment is OriginalVideosFragment) {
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
                    } else if (fragment is OriginalImagesFragment) {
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
            })

        // The search box belongs to the host activity; if there is no activity or no queryTv view,
        // no listener is set.
        activity?.let {
            it.findViewById<EditText>(R.id.queryTv)?.let { editText ->
                editText.setOnEditorActionListener(object :
                    TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        // Returning true consumes only the search action and sends it to whichever
                        // page is current; other actions return false so they are handled as
                        // usual.
                        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            val fragment = (requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).adapter as FragmentAdapter)
                                .getItem(
                                    requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).currentItem
                                )

                            if (fragment is OriginalImagesFragment) {
                                fragment.searchImages()
                            } else if (fragment is OriginalVideosFragment) {
                                fragment.searchVideos()
                            }
                            true
                        } else {
                            false
                        }
                    }
                })
            }
        }
    }

    //For set icons and text to Tablayout
    private fun setupTabIcons() {


        // The leading spaces put a gap between the left icon and the label.
        tabVideos.text = "  Videos"
        tabVideos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_videoicon, 0, 0, 0)
        // The !! throws NullPointerException if the tab at this index does not exist.
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.customView = tabVideos


        tabImages.text = "  Images"
        tabImages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_imageicon, 0, 0, 0)
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.customView = tabImages
    }

    companion object {
        /**
         * Takes no arguments and sets none; all setup happens later in onActivityCreated.
         */
        fun newInstance(): OriginalFragment {
            return OriginalFragment()
        }
    }

    //Share from the current page
    fun onOrginalShare() {
        // Shares from the page shown at the current index; a page of any other type is ignored.
        val fragment = (requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).adapter as FragmentAdapter)
            .getItem(
                requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).currentItem
            )
        if (fragment is OriginalImagesFragment) {
            fragment.onShare()
        } else if (fragment is OriginalVideosFragment) {
            fragment.onShare()
        }

    }

    //Delete from the current page
    fun onOrginalDelete() {
        // Deletes through the current page only; the other page is not called.
        val fragment = (requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).adapter as FragmentAdapter)
            .getItem(
                requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).currentItem
            )
        if (fragment is OriginalImagesFragment) {
            fragment.onDelete()
        } else if (fragment is OriginalVideosFragment) {
            fragment.onDelete()
        }
    }

    //Handle on back press in original fragment
    fun onOrignalBackPressed(): Boolean {

        // The result tells the caller whether the back press was handled by the current page.
        val fragment = (requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).adapter as FragmentAdapter)
            .getItem(
                requireView().findViewById<ViewPager>(R.id.orignalFragmentViewpager).currentItem
            )
        // If the page's first onBackPressed returns false, it is called a second time and that
        // second result is returned.
        if (fragment is OriginalImagesFragment) {
            if (fragment.onBackPressed()) {
                return true
            } else {
                return fragment.onBackPressed()
            }
        } else if (fragment is OriginalVideosFragment) {
            if (fragment.onBackPressed()) {
                return true
            } else {
                return fragment.onBackPressed()
            }
        }
        // Reached only when the current page is neither fragment type; the press is still reported
        // as handled.
        return true
    }

}
