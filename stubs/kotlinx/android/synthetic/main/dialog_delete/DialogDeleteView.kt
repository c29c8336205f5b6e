// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.dialog_delete.view

import android.view.View
import android.widget.TextView
import com.ab.veedify.R

/**
 * Throws where synthetic gives null.
 */
val View.titleTv: TextView get() = findViewById<TextView>(R.id.titleTv)!!
val View.messageTv: TextView get() = findViewById<TextView>(R.id.messageTv)!!
val View.delete: TextView get() = findViewById<TextView>(R.id.delete)!!
val View.cancel: TextView get() = findViewById<TextView>(R.id.cancel)!!
