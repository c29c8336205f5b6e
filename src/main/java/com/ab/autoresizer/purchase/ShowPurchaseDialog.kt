/*
 * Builds and shows a purchase prompt straight from the constructor, with showCheck choosing which
 * of two layouts is visible. The companion's showIfConditionVerify only shows the prompt to users
 * with no purchases who have not opted out. It also limits how often the prompt appears, using a
 * call counter kept in Prefs. The opt-out checkbox writes the same "ShowPurchaseDialog" preference
 * that the gate reads. Every dismissal reports back through onSelect.
 */
package com.ab.autoresizer.purchase

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.ab.veedify.R
import com.ab.veedify.activities.PurchaseActivity
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.utils.Prefs

class ShowPurchaseDialog(
    context: Context,
    showCheck: Boolean = false,
    val onSelect: (Boolean) -> Unit = {}
) {


    // The click listeners read this before it is set, but they can only fire after the dialog is
    // shown, by which point it has been assigned.
    private lateinit var dialog: AlertDialog
    companion object{
        fun showIfConditionVerify(context: Context) {
            if (AppPurchase.purchases.isNotEmpty()) {
                return
            }
            if (!Prefs.getBoolean("ShowPurchaseDialog", true)) {
                return
            }
            // Show the dialog on every 16th call, otherwise just count the call
            if (Prefs.getInt("ShowPurchaseDialogCount",0) >= 15) {
                Prefs.putInt("ShowPurchaseDialogCount",0)
                // When the prompt comes from this gate, it shows the remove-ads layout, and
                // onSelect stays the default no-op.
                ShowPurchaseDialog(context, true)
            } else {
                Prefs.putInt("ShowPurchaseDialogCount",Prefs.getInt("ShowPurchaseDialogCount",0)+1)
            }
        }
    }
    init {
        val dialogView = View.inflate(context, R.layout.dialog_purchase, null)

        // Exactly one of the two layouts is visible: remove-ads when showCheck is true, subscribe
        // when it is false.
        if (showCheck){
            dialogView.findViewById<LinearLayout>(R.id.subscribeLayout).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.removeAdsLayout).visibility = View.VISIBLE
        }else{
            dialogView.findViewById<LinearLayout>(R.id.subscribeLayout).visibility = View.VISIBLE
            dialogView.findViewById<LinearLayout>(R.id.removeAdsLayout).visibility = View.GONE
        }

        val dontShowAgainCheck = dialogView.findViewById<AppCompatCheckBox>(R.id.dontShowAgainCheck)
        // Checking the box stores false, so later gate calls return early. Unchecking it stores
        // true again.
        dontShowAgainCheck.setOnCheckedChangeListener { _, isChecked ->
            Prefs.putBoolean("ShowPurchaseDialog", !isChecked)
        }
        // Both purchase buttons dismiss before launching PurchaseActivity, so onSelect(true) also
        // fires on this path.
        dialogView.findViewById<Button>(R.id.subscribe).setOnClickListener {
            dialog.dismiss()
            context.startActivity(Intent(context,PurchaseActivity::class.java))
        }
        dialogView.findViewById<Button>(R.id.upgrade).setOnClickListener {
            dialog.dismiss()
            context.startActivity(Intent(context,PurchaseActivity::class.java))
        }
        dialogView.findViewById<TextView>(R.id.cancel1).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.cancel2).setOnClickListener {
            dialog.dismiss()
        }
        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)
        dialog = builder.create()
        // A dismissal from a cancel link, a purchase button or a back press all land here. So
        // onSelect always receives true and cannot tell the choices apart.
        dialog.setOnDismissListener {
            onSelect(true)
        }
        // The window background is made transparent so that only the inflated layout's own
        // background shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
