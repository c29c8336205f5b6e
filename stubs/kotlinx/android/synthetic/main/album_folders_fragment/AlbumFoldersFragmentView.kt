// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.album_folders_fragment.view

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R

/**
 * Throws where synthetic gives null.
 */
val View.folderRecycler: RecyclerView get() = findViewById<RecyclerView>(R.id.folderRecycler)!!
val View.imagesRecycler: RecyclerView get() = findViewById<RecyclerView>(R.id.imagesRecycler)!!
val View.placeHolder: ImageView get() = findViewById<ImageView>(R.id.placeHolder)!!
