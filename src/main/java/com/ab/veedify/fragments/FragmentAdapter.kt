/*
 * Serves a fixed list of fragments to a ViewPager, resuming only the current page.
 */
package com.ab.veedify.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentAdapter(fm: FragmentManager, val fragments: List<Fragment>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        // Position 0 maps to the first fragment; every other position maps to the second.
        return if (position == 0) fragments[0] else fragments[1]
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
