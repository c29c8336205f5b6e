/*
 * Shows a rating prompt that starts with a "like" question and then moves to either a store-rating
 * panel or a feedback form, all as panels of one inflated layout. The builder and layout are made
 * once in the constructor and reused. Each time the dialog is displayed, show creates a new
 * AlertDialog from that builder, and the button handlers dismiss whichever one is current through
 * the dialog field. Without force, show counts its calls in Prefs and returns early when the
 * "RatedUs" flag is set.
 */
package com.ab.veedify.dialog

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.View.inflate
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.ab.veedify.R
import com.ab.veedify.utils.Prefs
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.HashMap

class RateUsDialog(context: Context) {
    /**
     * Number of counted calls to wait through. With 10, the first unforced display happens on the
     * 11th call.
     */
    private val skipCount = 10
    /**
     * Stays null until show first builds a dialog. The handlers reach the dialog on screen only
     * through this field.
     */
    private var dialog: AlertDialog?=null
    private val builder= AlertDialog.Builder(context)
    private val layout=inflate(context, R.layout.dialog_rate_us,null)
    /**
     * Sets the starting panels once. Because the layout is reused, a later show displays whichever
     * panel a previous click left visible.
     */
    init {
        builder.setView(layout)

        layout.findViewById<LinearLayout>(R.id.likeLayout).visibility=VISIBLE
        layout.findViewById<LinearLayout>(R.id.rateLayout).visibility= GONE
        layout.findViewById<LinearLayout>(R.id.feedbackLayout).visibility=GONE

        layout.findViewById<Button>(R.id.notEnjoying).setOnClickListener {
            layout.findViewById<LinearLayout>(R.id.likeLayout).visibility=GONE
            layout.findViewById<LinearLayout>(R.id.feedbackLayout).visibility=VISIBLE
        }

        layout.findViewById<Button>(R.id.noThanks).setOnClickListener {
            dialog?.dismiss()
        }

        layout.findViewById<Button>(R.id.cancel).setOnClickListener {
            dialog?.dismiss()
        }

        layout.findViewById<Button>(R.id.yesEnjoying).setOnClickListener {
            layout.findViewById<LinearLayout>(R.id.likeLayout).visibility=GONE
            layout.findViewById<LinearLayout>(R.id.rateLayout).visibility=VISIBLE
        }

        layout.findViewById<Button>(R.id.okSure).setOnClickListener {
            dialog?.dismiss()
            // The market scheme opens the store app directly. The http address below is used only
            // when no activity handles that scheme.
            val uri = Uri.parse("market://details?id=${it.context.packageName}")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // Open the store as a separate task that is not kept in history
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
            try {
                it.context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // This second start is outside the try, so it is not caught if it fails too.
                it.context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${it.context.packageName}")
                    )
                )
            }
        }

        layout.findViewById<Button>(R.id.submit).setOnClickListener {
            // Empty feedback marks the field and keeps the dialog open. Nothing is written in that
            // case.
            if (layout.findViewById<EditText>(R.id.feedbackEt).text.isEmpty()) {
                layout.findViewById<EditText>(R.id.feedbackEt).error = "Empty"
            }else {
                layout.findViewById<EditText>(R.id.feedbackEt).error = null
                dialog?.dismiss()

                val feedbackDoc = FirebaseFirestore.getInstance().collection("Feedback").document()
                val map = HashMap<String, Any>()

                map["feedback"] = layout.findViewById<EditText>(R.id.feedbackEt).text.toString()
                map["time"] = Calendar.getInstance().time
                map["id"] = feedbackDoc.id

                // The write is not awaited, and the dialog is already dismissed by this point.
                feedbackDoc.set(map)
            }
        }
    }

    /**
     * force skips both the RatedUs flag and the counter, and leaves the stored count unchanged.
     */
    fun show(force: Boolean=false){
        if(force){
            // The layout is still inside the window of the dialog shown before; a view can have
            // only one parent.
            (layout.parent as? ViewGroup)?.removeView(layout)
            dialog=builder.create()
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.show()
            return
        }
        if(Prefs.getBoolean("RatedUs", false)){
            return
        }

        var skips=Prefs.getInt("SkipCount", 0)

        // With a stored count of 9, this saves 10 and shows nothing. On the next call the count is
        // 10, not below skipCount, so it is reset to 0 and the dialog is shown.
        if(skips<skipCount) {
            skips++
            Prefs.putInt("SkipCount", skips)
        }else{
            Prefs.putInt("SkipCount", 0)
            (layout.parent as? ViewGroup)?.removeView(layout)
            dialog=builder.create()
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.show()
        }
    }
}
