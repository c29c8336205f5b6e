// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.activity_our_apps

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R

/**
 * Throws where synthetic gives null.
 */
val Activity.backButton: ImageView get() = findViewById<ImageView>(R.id.backButton)!!
val Activity.recycler: RecyclerView get() = findViewById<RecyclerView>(R.id.recycler)!!
val Activity.loading: FrameLayout get() = findViewById<FrameLayout>(R.id.loading)!!
