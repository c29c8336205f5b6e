// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.dialog_list.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ab.veedify.R

/**
 * Throws; synthetic returns null.
 */
val View.dialogTitle: TextView get() = findViewById<TextView>(R.id.dialogTitle)!!
val View.itemsLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.itemsLayout)!!
