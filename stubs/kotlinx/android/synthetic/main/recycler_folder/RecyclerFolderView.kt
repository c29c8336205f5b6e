// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.recycler_folder.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ab.veedify.R

/**
 * Throws; synthetic returns null.
 */
val View.folderImage: ImageView get() = findViewById<ImageView>(R.id.folderImage)!!
val View.folderTitle: TextView get() = findViewById<TextView>(R.id.folderTitle)!!
val View.imagesCount: TextView get() = findViewById<TextView>(R.id.imagesCount)!!
