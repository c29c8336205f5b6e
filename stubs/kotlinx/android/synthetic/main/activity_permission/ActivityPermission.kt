// Stand-in for the Kotlin Android Extensions (kotlinx.android.synthetic) view accessors of this layout.
package kotlinx.android.synthetic.main.activity_permission

import android.app.Activity
import android.widget.Button
import androidx.cardview.widget.CardView
import com.ab.veedify.R

/**
 * Throws; synthetic returns null.
 */
val Activity.sdCardPermissionCard: CardView get() = findViewById<CardView>(R.id.sdCardPermissionCard)!!
val Activity.grantButton: Button get() = findViewById<Button>(R.id.grantButton)!!
