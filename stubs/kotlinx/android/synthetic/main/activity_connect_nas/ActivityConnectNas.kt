// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.activity_connect_nas

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ab.veedify.R

/**
 * Missing views throw here; the synthetic accessor gives null.
 */
val Activity.usernameEt: EditText get() = findViewById<EditText>(R.id.usernameEt)!!
val Activity.passwordEt: EditText get() = findViewById<EditText>(R.id.passwordEt)!!
val Activity.loading: FrameLayout get() = findViewById<FrameLayout>(R.id.loading)!!
val Activity.progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar)!!
val Activity.loadingMessage: TextView get() = findViewById<TextView>(R.id.loadingMessage)!!

/**
 * The scan code passes a 0..1 fraction (setProgress(0f), setProgress(done / total)); the layout's
 * bar is a plain horizontal ProgressBar, so the fraction is scaled to its max here.
 */
fun ProgressBar.setProgress(fraction: Float) {
    progress = (fraction.coerceIn(0f, 1f) * max).toInt()
}
