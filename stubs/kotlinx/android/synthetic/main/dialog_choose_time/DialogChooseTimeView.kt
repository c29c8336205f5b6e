// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.dialog_choose_time.view

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.ab.veedify.R

/**
 * A missing id throws a NullPointerException through !! here, where the plugin's View accessors
 * give null.
 */
val View.monCheck: CheckBox get() = findViewById<CheckBox>(R.id.monCheck)!!
val View.tueCheck: CheckBox get() = findViewById<CheckBox>(R.id.tueCheck)!!
val View.wedCheck: CheckBox get() = findViewById<CheckBox>(R.id.wedCheck)!!
val View.thuCheck: CheckBox get() = findViewById<CheckBox>(R.id.thuCheck)!!
val View.friCheck: CheckBox get() = findViewById<CheckBox>(R.id.friCheck)!!
val View.satCheck: CheckBox get() = findViewById<CheckBox>(R.id.satCheck)!!
val View.sunCheck: CheckBox get() = findViewById<CheckBox>(R.id.sunCheck)!!
val View.hrsTv: TextView get() = findViewById<TextView>(R.id.hrsTv)!!
val View.minsTv: TextView get() = findViewById<TextView>(R.id.minsTv)!!
val View.amPmTv: TextView get() = findViewById<TextView>(R.id.amPmTv)!!
val View.hrPlus: TextView get() = findViewById<TextView>(R.id.hrPlus)!!
val View.hrSub: TextView get() = findViewById<TextView>(R.id.hrSub)!!
val View.minPlus: TextView get() = findViewById<TextView>(R.id.minPlus)!!
val View.minSub: TextView get() = findViewById<TextView>(R.id.minSub)!!
val View.amPmPlus: TextView get() = findViewById<TextView>(R.id.amPmPlus)!!
val View.amPmSub: TextView get() = findViewById<TextView>(R.id.amPmSub)!!
val View.customNote: TextView get() = findViewById<TextView>(R.id.customNote)!!
val View.cancelTime: TextView get() = findViewById<TextView>(R.id.cancelTime)!!
val View.selectTime: TextView get() = findViewById<TextView>(R.id.selectTime)!!
