/*
 * Shows a single-choice radio list in an AlertDialog. The layout is built once, when the object is
 * constructed, and the dialog is recreated on each show call. Items come from a string array
 * resource or a plain array, and optional parts of the layout show an auto-sync checkbox and a
 * note. A pick reaches onSelect twice: first with finished false shortly after the tap, then with
 * finished true from the dismiss listener that show installs.
 */
package com.ab.veedify.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.annotation.LayoutRes
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CustomDialog2(
    context: Context,
    private val title: String,
    private val selected: Int? = null,
    private val addAgainSelection: Int? = null,
    @LayoutRes val layoutRes: Int,
    @ArrayRes val dataRes: Int? = null,
    val dataList: Array<String>? = null,
    val showCheck: Boolean = false,
    val showWifiNote: Boolean = false,
    val noteType: Int? = null,
    val onSelect: (position: Int, finished: Boolean) -> Unit = { _, _ -> }
) {

    private val builder: AlertDialog.Builder =
        AlertDialog.Builder(context)
    private val layout = View.inflate(context, layoutRes, null)
    private var dialog: AlertDialog? = null
    // This is the index of the item picked through this dialog, or -1 while none has been picked.
    // It is not reset between shows.
    private var selection: Int = -1

    init {
        builder.setView(layout)
        initListDialog()
    }

    private fun initListDialog() {
        // Remembers the choice, then reports it after a short delay and closes the dialog
        val onSelection: (Int) -> Unit = { position: Int ->
            GlobalScope.launch(Dispatchers.Main) {
                selection = position
                delay(300)
                onSelect(position, false)
                dialog?.dismiss()
            }
        }
        layout.apply {
            if (showCheck) {
                findViewById<LinearLayout>(R.id
                    .includeBackUpLayout)
                    .visibility = View.VISIBLE
                findViewById<CheckBox>(R.id.includeBackUp)
                    .isChecked =
                    AppDataHelper.autoSync
                // The checkbox writes AppDataHelper.autoSync as soon as it is toggled, not when
                // the dialog closes.
                findViewById<CheckBox>(R.id.includeBackUp)
                    .setOnCheckedChangeListener { _, b ->
                        AppDataHelper.autoSync = b
                    }
            } else
                findViewById<LinearLayout>(R.id
                    .includeBackUpLayout)
                    .visibility = View.GONE

            if (showWifiNote) {
                findViewById<TextView>(R.id.wifiNote)
                    .visibility = View.VISIBLE
                // Only noteType 0 or 1 sets the text; any other value leaves whatever text the
                // layout defines.
                if (noteType == 0) {
                    findViewById<TextView>(R.id.wifiNote)
                        .text = context
                        .getString(R.string.note_in_case_of_wifi_enabling)
                } else if (
                    noteType != null && noteType == 1
                ) {
                    findViewById<TextView>(R.id.wifiNote)
                        .text = context
                        .getString(R.string.note_in_case_sd_card_available)

                }
            }

            var i = 0
            findViewById<TextView>(R.id.dialogTitle)
                .text = title
            // dataRes wins over dataList. With neither, the list holds one empty item.
            val list = dataRes
                ?.let { context.resources.getStringArray(it) }
                ?: dataList ?: arrayOf("")
            for (s in list) {
                val rb = View.inflate(context, R.layout.dialog_list_radio_item, null) as RadioButton
                rb.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                rb.text = s
                rb.isChecked = selected != null && i == selected
                // The position doubles as the view id, so checkedId in the group listener below is
                // the item index.
                rb.id = i
                // A tap on an already checked radio button does not change the group's check, so
                // the group listener stays silent. This listener lets the preselected item report
                // again, but only when it is also addAgainSelection.
                if (addAgainSelection != null &&
                    selected != null && i == selected &&
                    addAgainSelection != null && i == addAgainSelection
                ) {
                    val index = i
                    rb.setOnClickListener {
                        onSelection(index)
                    }
                }
                findViewById<RadioGroup>(R.id.itemsLayout).addView(rb)

                i++
            }
            // This listener is set after the loop, so adding the preselected button does not
            // trigger a selection.
            findViewById<RadioGroup>(R.id.itemsLayout)
                .setOnCheckedChangeListener { _, checkedId ->
                    onSelection(checkedId)
                }
        }
    }

    fun show() {
        // The layout is still inside the window of the dialog shown before; a view can have only
        // one parent.
        (layout.parent as? ViewGroup)?.removeView(layout)
        dialog = builder.create()
        // This reports the final choice: the pick from this dialog, else the preselected index,
        // else 0. Example: selected 2 with the dialog cancelled gives onSelect(2, true).
        dialog?.setOnDismissListener {
            onSelect(
                if (selection != -1) selection else
                    selected ?: 0, true
            )
        }
        dialog
            ?.window
            ?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }
}
