// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.recycler_our_app.view

import android.view.View
import android.widget.ImageView
import com.ab.veedify.R

/**
 * Throws where synthetic returns null.
 */
val View.imageView: ImageView get() = findViewById<ImageView>(R.id.imageView)!!
