/*
 * Builds an AlertDialog around one of two inflated layouts picked by layoutRes: a list of
 * string-array items, or a weekly backup-time picker with day checkboxes and hour, minute and
 * AM/PM steppers. The init block wires the chosen layout once. show() creates a fresh AlertDialog
 * from the shared builder each time it is called and stores it in dialog, which the click handlers
 * dismiss. Results go back through onSelect: the tapped item index for the list, 0 for cancel, and
 * 7 after the picker saves days, time and strategy into AppDataHelper.
 */
package com.ab.veedify.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.utils.hide
import com.ab.veedify.utils.show
import com.ab.veedify.utils.showToast
import kotlinx.android.synthetic.main.dialog_choose_time.view.*
import kotlinx.android.synthetic.main.dialog_list.view.*
import java.util.Calendar

/**
 * Only R.layout.dialog_list and R.layout.dialog_choose_time get listeners; any other layout is
 * shown as inflated. The list layout needs a non-null dataRes.
 */
class CustomDialog(context: Context, private val title: String, val layoutRes: Int, val dataRes: Int? = null, val days: Array<Int>? = null, val hours: Array<String>? = null, val onSelect: (Int) -> Unit = {}) {

    private val builder = AlertDialog.Builder(context)
    // Inflated once and reused by every show() call, so checkbox and stepper state carries over
    // between showings.
    private val layout = View.inflate(context, layoutRes, null)
    // Stays null until show() runs, so dismiss calls made before then do nothing.
    private var dialog : AlertDialog? = null

    init {
        builder.setView(layout)
        if (layoutRes == R.layout.dialog_list) {
            initListDialog()
        }
        else if (layoutRes == R.layout.dialog_choose_time) {
            initTimeDialog()
        }
    }

    private fun initListDialog() {
        layout.dialogTitle.text = title

        // Each row's index is its position in the string array, and that index is what onSelect
        // receives; a null dataRes throws here.
        layout.context.resources.getStringArray(dataRes!!).forEachIndexed { index, s ->
            val item = View.inflate(layout.context, R.layout.dialog_list_item, null) as TextView
            item.text = s
            item.setOnClickListener {
                onSelect.invoke(index)
                dialog?.dismiss()
            }
            layout.itemsLayout.addView(item)
        }
    }

    private fun initTimeDialog() {
        // Day numbers follow Calendar.DAY_OF_WEEK
        val bDays = AppDataHelper.backupDays
        val bHrs = AppDataHelper.backupHr
        // The checkboxes start from the saved day set, so reopening the dialog shows the last
        // saved choice.
        layout.monCheck.isChecked = bDays.contains(Calendar.MONDAY)
        layout.tueCheck.isChecked = bDays.contains(Calendar.TUESDAY)
        layout.wedCheck.isChecked = bDays.contains(Calendar.WEDNESDAY)
        layout.thuCheck.isChecked = bDays.contains(Calendar.THURSDAY)
        layout.friCheck.isChecked = bDays.contains(Calendar.FRIDAY)
        layout.satCheck.isChecked = bDays.contains(Calendar.SATURDAY)
        layout.sunCheck.isChecked = bDays.contains(Calendar.SUNDAY)

        // backupHr must have the shape "hh:mm PERIOD". For example, "07:30 PM" gives "07", "30"
        // and "PM"; any other shape makes the index lookups throw.
        val hrs = bHrs.split(":")[0]
        val min = bHrs.split(":")[1].split(" ")[0]
        val period = bHrs.split(":")[1].split(" ")[1]

        layout.hrsTv.text = hrs
        layout.minsTv.text = min
        layout.amPmTv.text = period

        // The hour runs 1 to 12, and AM/PM flips when crossing 11 to 12. For example, 11 AM
        // becomes 12 PM, while 12 PM becomes 01 PM with no flip.
        layout.hrPlus.setOnClickListener {
            val time = layout.hrsTv.text.toString().toInt()
            val currentAmPm = layout.amPmTv.text.toString()
            if (time == 12) {
                layout.hrsTv.text = "01"
            } else if (time == 11) {
                layout.hrsTv.text = "12"
                if (currentAmPm == layout.context.getString(R.string.am)) {
                    layout.amPmTv.text = layout.context.getString(R.string.pm)
                } else {
                    layout.amPmTv.text = layout.context.getString(R.string.am)
                }
            } else {
                val newTime = time + 1
                layout.hrsTv.text = if (newTime < 10) "0$newTime" else "$newTime"
            }
            // Any change hides the too-soon note that selectTime may have shown.
            layout.customNote.hide()
        }

        // This is the mirror of hrPlus: 12 PM steps down to 11 AM with a flip, and 1 wraps to 12
        // with no flip.
        layout.hrSub.setOnClickListener {
            val time = layout.hrsTv.text.toString().toInt()
            val currentAmPm = layout.amPmTv.text.toString()
            if (time == 12) {
                val newTime = time - 1
                layout.hrsTv.text = if (newTime < 10) "0$newTime" else "$newTime"
                if (currentAmPm == layout.context.getString(R.string.am)) {
                    layout.amPmTv.text = layout.context.getString(R.string.pm)
                } else {
                    layout.amPmTv.text = layout.context.getString(R.string.am)
                }
            } else if (time == 1) {
                layout.hrsTv.text = "12"
            } else {
                val newTime = time - 1
                layout.hrsTv.text = if (newTime < 10) "0$newTime" else "$newTime"
            }
            layout.customNote.hide()
        }

        // Minutes move in steps of 5 and wrap from 55 to 00 without changing the hour.
        layout.minPlus.setOnClickListener {
            val min = layout.minsTv.text.toString().toInt()
            if (min < 55) {
                val newMins = min + 5
                layout.minsTv.text = if (newMins < 10) "0$newMins" else "$newMins"
            } else {
                layout.minsTv.text = "00"
            }
            layout.customNote.hide()
        }

        // Stepping down from 00 wraps to 55, again leaving the hour as it is.
        layout.minSub.setOnClickListener {
            val mins = layout.minsTv.text.toString().toInt()
            if (mins > 0) {
                val newMins = mins - 5
                layout.minsTv.text = if (newMins < 10) "0$newMins" else "$newMins"
            } else {
                layout.minsTv.text = "55"
            }
            layout.customNote.hide()
        }

        layout.amPmPlus.setOnClickListener {
            val amPm = layout.amPmTv.text.toString()
            layout.amPmTv.text = if (amPm == layout.context.getString(R.string.am)) {
                layout.context.getString(R.string.pm)
            } else {
                layout.context.getString(R.string.am)
            }
            layout.customNote.hide()
        }

        // With only two values, stepping down is the same toggle as stepping up.
        layout.amPmSub.setOnClickListener {
            layout.amPmPlus.performClick()
        }

        layout.cancelTime.setOnClickListener {
            // Nothing is saved on cancel, and 0 tells the caller that no time was chosen.
            onSelect.invoke(0)
            dialog?.dismiss()
        }

        layout.selectTime.setOnClickListener {
            // The zero-padded "hh:mm AM" form is the same shape that initTimeDialog parses when
            // the dialog opens again.
            val timeStr = "${layout.hrsTv.text}:${layout.minsTv.text} ${layout.amPmTv.text}"
            val selectedDays = ArrayList<Int>()
            if (layout.monCheck.isChecked) {
                selectedDays.add(Calendar.MONDAY)
            }
            if (layout.tueCheck.isChecked) {
                selectedDays.add(Calendar.TUESDAY)
            }
            if (layout.wedCheck.isChecked) {
                selectedDays.add(Calendar.WEDNESDAY)
            }
            if (layout.thuCheck.isChecked) {
                selectedDays.add(Calendar.THURSDAY)
            }
            if (layout.friCheck.isChecked) {
                selectedDays.add(Calendar.FRIDAY)
            }
            if (layout.satCheck.isChecked) {
                selectedDays.add(Calendar.SATURDAY)
            }
            if (layout.sunCheck.isChecked) {
                selectedDays.add(Calendar.SUNDAY)
            }

            // With no day ticked, the dialog stays open and nothing is saved.
            if (selectedDays.isEmpty()) {
                layout.context.showToast("Please select at-least one day")
                return@setOnClickListener
            }

            val currentTime = Calendar.getInstance()
            val currentDay = currentTime[Calendar.DAY_OF_WEEK]

            val selectedTime = Calendar.getInstance()

            // The too-soon check runs only when today is among the chosen days; for any other day
            // the choice is saved straight away.
            if (selectedDays.contains(currentDay)) {
                // Parsing relies on the "hh:mm AM" shape built in timeStr above; amPm is compared
                // with the literal "AM", so a localized R.string.am other than "AM" makes every
                // time PM.
                val hr = timeStr.split(":")[0].toInt()
                val mn = timeStr.split(":")[1].split(" ")[0].toInt()
                val amPm = timeStr.split(":")[1].split(" ")[1]

                // The date is left as today, so selectedTime is today at the chosen clock time,
                // with seconds taken from the moment it was created.
                selectedTime[Calendar.DAY_OF_WEEK] = currentDay
                // Calendar.HOUR runs 0-11, so 12 on the clock is hour 0
                selectedTime[Calendar.HOUR] = hr % 12
                selectedTime[Calendar.MINUTE] = mn
                selectedTime[Calendar.AM_PM] = if (amPm == "AM") Calendar.AM else Calendar.PM

                // A time that is earlier today, or exactly now, skips the check and is saved.
                if (currentTime.before(selectedTime)) {
                    val diffInMillis = selectedTime.timeInMillis - currentTime.timeInMillis
                    // The difference is truncated to whole minutes. For example, now 10:00 AM and
                    // a choice of 10:10 AM gives 10, which is under 15, so the note is shown and
                    // nothing is saved.
                    val diffInMins = (diffInMillis.toDouble() / (1000 * 60)).toLong()
                    if (selectedTime.after(currentTime) && diffInMins < 15) {
                        layout.customNote.show()
                    } else {
                        // These three writes, then onSelect(7), then dismiss make up the save
                        // sequence, and it is repeated in all three saving branches.
                        AppDataHelper.backupDays = selectedDays
                        AppDataHelper.backupHr = timeStr
                        AppDataHelper.backupStrategy = 7
                        onSelect.invoke(7)
                        dialog?.dismiss()
                    }
                } else {
                    AppDataHelper.backupDays = selectedDays
                    AppDataHelper.backupHr = timeStr
                    AppDataHelper.backupStrategy = 7
                    onSelect.invoke(7)
                    dialog?.dismiss()
                }
            } else {
                AppDataHelper.backupDays = selectedDays
                AppDataHelper.backupHr = timeStr
                AppDataHelper.backupStrategy = 7
                onSelect.invoke(7)
                dialog?.dismiss()
            }

        }
    }

    fun show() {
        // The layout is still inside the window of the dialog shown before; a view can have only
        // one parent.
        (layout.parent as? ViewGroup)?.removeView(layout)
        // A new AlertDialog is created on each call from the one builder, which already holds the
        // view. The transparent window background lets only the inflated layout's own drawing
        // show.
        dialog = builder.create().apply {
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        dialog?.show()
    }

}
