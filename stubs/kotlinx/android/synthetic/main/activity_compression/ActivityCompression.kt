// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.activity_compression

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R

/**
 * Each accessor here calls findViewById on every read and throws a NullPointerException through !!
 * when the id is missing. The plugin's synthetic properties cache the view and give null instead.
 */
val Activity.stopCompressing: Button get() = findViewById<Button>(R.id.stopCompressing)!!
val Activity.progressText: TextView get() = findViewById<TextView>(R.id.progressText)!!
val Activity.currentImage: ImageView get() = findViewById<ImageView>(R.id.currentImage)!!
val Activity.operationText: TextView get() = findViewById<TextView>(R.id.operationText)!!
val Activity.currentFileIcon: ImageView get() = findViewById<ImageView>(R.id.currentFileIcon)!!
val Activity.filesize: TextView get() = findViewById<TextView>(R.id.filesize)!!
val Activity.videoDuration: TextView get() = findViewById<TextView>(R.id.videoDuration)!!
val Activity.fileName: TextView get() = findViewById<TextView>(R.id.fileName)!!
val Activity.progress: ProgressBar get() = findViewById<ProgressBar>(R.id.progress)!!
val Activity.compressedFilesRecyclerview: RecyclerView get() = findViewById<RecyclerView>(R.id.compressedFilesRecyclerview)!!
val Activity.compressingLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.compressingLayout)!!
val Activity.compressionResultLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.compressionResultLayout)!!
val Activity.finishIcon: ImageView get() = findViewById<ImageView>(R.id.finishIcon)!!
val Activity.progressLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.progressLayout)!!
val Activity.photosCompressedTv: TextView get() = findViewById<TextView>(R.id.photosCompressedTv)!!
val Activity.mbsSaved: TextView get() = findViewById<TextView>(R.id.mbsSaved)!!
val Activity.beforeSizeTv: TextView get() = findViewById<TextView>(R.id.beforeSizeTv)!!
val Activity.afterSizeTv: TextView get() = findViewById<TextView>(R.id.afterSizeTv)!!
val Activity.progressBarCompressed: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBarCompressed)!!
val Activity.btnsLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.btnsLayout)!!
val Activity.doneButton: Button get() = findViewById<Button>(R.id.doneButton)!!
val Activity.openButton: Button get() = findViewById<Button>(R.id.openButton)!!
