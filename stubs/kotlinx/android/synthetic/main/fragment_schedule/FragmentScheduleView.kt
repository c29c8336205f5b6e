// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.fragment_schedule.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ab.veedify.R

/**
 * A missing id throws a NullPointerException through !! here, where the plugin's View accessors
 * give null.
 */
val View.includeBackUpOptionLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.includeBackUpOptionLayout)!!
val View.includeBackUpWithAutoCompressionSwitch: SwitchCompat get() = findViewById<SwitchCompat>(R.id.includeBackUpWithAutoCompressionSwitch)!!
val View.scheduleForValue: TextView get() = findViewById<TextView>(R.id.scheduleForValue)!!
val View.googleDriveSwitch: SwitchCompat get() = findViewById<SwitchCompat>(R.id.googleDriveSwitch)!!
val View.oneDriveSwitch: SwitchCompat get() = findViewById<SwitchCompat>(R.id.oneDriveSwitch)!!
val View.dropBoxSwitch: SwitchCompat get() = findViewById<SwitchCompat>(R.id.dropBoxSwitch)!!
val View.nasSwitch: SwitchCompat get() = findViewById<SwitchCompat>(R.id.nasSwitch)!!
val View.scheduleCompress: LinearLayout get() = findViewById<LinearLayout>(R.id.scheduleCompress)!!
val View.scheduleForLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.scheduleForLayout)!!
val View.autoCompressionID: TextView get() = findViewById<TextView>(R.id.autoCompressionID)!!
val View.scheduleForID: TextView get() = findViewById<TextView>(R.id.scheduleForID)!!
val View.includeBackUpWithAutoCompressionID: TextView get() = findViewById<TextView>(R.id.includeBackUpWithAutoCompressionID)!!
val View.compressInfo: TextView get() = findViewById<TextView>(R.id.compressInfo)!!
