// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.activity_on_board

import android.app.Activity
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ab.veedify.R
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

/**
 * Unlike the plugin, nothing is cached and a missing id throws.
 */
val Activity.viewPager: ViewPager get() = findViewById<ViewPager>(R.id.viewPager)!!
val Activity.dotsIndicator: DotsIndicator get() = findViewById<DotsIndicator>(R.id.dotsIndicator)!!
val Activity.nextButton: TextView get() = findViewById<TextView>(R.id.nextButton)!!
val Activity.skipButton: TextView get() = findViewById<TextView>(R.id.skipButton)!!
