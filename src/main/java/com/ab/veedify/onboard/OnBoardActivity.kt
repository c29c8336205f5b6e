/*
 * Runs a four-page onboarding pager with a dot indicator, then hands off to PermissionActivity.
 * The adapter inflates all four page views once and reuses them. The page listener shows an arrow
 * icon on pages 0–2 and the text DONE on page 3. Skip jumps to the end. Pressing next on the last
 * page stores showOnBoard as false, then starts PermissionActivity and finishes.
 */
package com.ab.veedify.onboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ab.veedify.R
import com.ab.veedify.activities.PermissionActivity
import com.ab.veedify.utils.Prefs
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_on_board.*

class OnBoardActivity : AppCompatActivity() {

    companion object {
        /**
         * Persisted through Prefs under "ShowOnBoard"; reads true until the flow has been
         * completed once.
         */
        var showOnBoard: Boolean
            get() = Prefs.getBoolean("ShowOnBoard", true)

            set(value) {
                Prefs.putBoolean("ShowOnBoard", value)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_board)
        FirebaseAnalytics.getInstance(this).logEvent("AppIntroduction", null)
        // A limit of 4 keeps all four pages attached, so the prebuilt views are not repeatedly
        // removed and re-added while swiping.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = Adapter(this, viewPager)
        dotsIndicator.setViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Index 3 is the last page; earlier pages show the arrow icon with no text.
                if (position < 3) {
                    nextButton.text = ""
                    nextButton.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            this@OnBoardActivity,
                            R.drawable.ic_arrow_small
                        ), null, null, null
                    )
                } else {
                    nextButton.text = "DONE"
                    nextButton.setCompoundDrawables(null, null, null, null)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // ViewPager clamps item 4 to the last index, 3, so this lands on the final page and
        // triggers its DONE state.
        skipButton.setOnClickListener { viewPager.setCurrentItem(4, true) }
        nextButton.setOnClickListener {
            val pos = viewPager.currentItem
            // From page 1 this moves to page 2; on page 3 it ends onboarding instead.
            if (pos < 3)
                viewPager.setCurrentItem(pos + 1, true)
            else {
                showOnBoard = false
                startActivity(Intent(this, PermissionActivity::class.java))
                // Finishing removes onboarding from the back stack, so Back from
                // PermissionActivity does not return here.
                finish()
            }
        }
    }

    class Adapter(val activity: AppCompatActivity, private val viewPager: ViewPager) : PagerAdapter() {
        private val views = arrayOf(
            View.inflate(activity, R.layout.onboard_screen1, null),
            View.inflate(activity, R.layout.onboard_screen2, null),
            View.inflate(activity, R.layout.onboard_screen3, null),
            View.inflate(activity, R.layout.onboard_screen4, null)
        )

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = views[position]
            // A View may have only one parent, so a view still attached elsewhere is detached
            // first; addView would throw otherwise.
            if (view.parent != null) (view.parent as ViewGroup).removeAllViews()
            container.addView(view)
            return view
        }

        override fun getCount(): Int = 4

        override fun getPageTitle(position: Int) = ""

        /**
         * Each page's key object is its view itself, as returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, `object`: Any) = view == `object`
    }
}
