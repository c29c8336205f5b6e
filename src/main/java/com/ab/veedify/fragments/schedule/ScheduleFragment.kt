/*
 * Lets the user pick an automatic compression schedule, choose what it applies to, and link cloud
 * or NAS storage for backups. Every setting lives in AppDataHelper, and CompressionWorker is
 * scheduled or cancelled when the strategy changes. Unless purchases are present, these controls
 * open the purchase dialog. onActivityCreated wires the two dialog rows and tidies the labels once
 * per view. onResume runs on every return to the screen: it reloads the switch states from storage
 * before attaching their listeners, so loading them starts no connection. updateScheduleTime turns
 * the stored strategy into the "next run" text and is called after each strategy change.
 */
package com.ab.veedify.fragments.schedule

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ab.autoresizer.purchase.ShowPurchaseDialog
import com.ab.veedify.R
import com.ab.veedify.activities.drives.ConnectDropBoxActivity
import com.ab.veedify.activities.drives.ConnectGoogleDriveActivity
import com.ab.veedify.activities.drives.ConnectNASActivity
import com.ab.veedify.activities.drives.ConnectOneDriveActivity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.CompressionWorker
import com.ab.veedify.dialog.CustomDialog
import com.ab.veedify.dialog.CustomDialog2
import com.ab.veedify.drives.dropbox.DropBoxAPI
import com.ab.veedify.drives.google.GoogleSignInHelper
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.utils.CustomScrollView
import com.ab.veedify.utils.Prefs
import com.ab.veedify.utils.hide
import com.ab.veedify.utils.show
import kotlinx.android.synthetic.main.fragment_schedule.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ScheduleFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments; all state is read from AppDataHelper and Prefs rather than from
         * fragment arguments.
         */
        fun newInstance(): ScheduleFragment = ScheduleFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_schedule, container, false)

    override fun onResume() {
        super.onResume()
        // Scrolling on the host activity's dashboard scroller is turned off each time this screen
        // resumes.
        activity!!.findViewById<CustomScrollView>(R.id.dashboardScroller).setEnableScrolling(false)
        // This assignment runs before the listener below is attached, so restoring the saved value
        // triggers nothing; it comes first so the check below reads the restored state.
        requireView().includeBackUpWithAutoCompressionSwitch.isChecked = AppDataHelper.autoSync
        // Without a purchase the backup options stay hidden and the purchase dialog opens on every
        // resume.
        if (AppPurchase.purchases.isEmpty()) {
            requireView().includeBackUpOptionLayout.hide()
            ShowPurchaseDialog(requireContext())
        }
        // With a purchase the options are hidden only when auto sync is off; otherwise they keep
        // their layout visibility.
        if (AppPurchase.purchases.isNotEmpty()) {
            if (!requireView().includeBackUpWithAutoCompressionSwitch.isChecked) {
                requireView().includeBackUpOptionLayout.hide()
            }
        }
        requireView().scheduleForValue.text =
            requireContext().resources.getStringArray(R.array.scheduleForWhat)[AppDataHelper.scheduleFor]
        updateScheduleTime()
        requireView().includeBackUpWithAutoCompressionSwitch
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && AppPurchase.purchases.isEmpty()) {
                    // Turning the switch on without a purchase opens the dialog; a true result
                    // flips the switch back off. That re-enters this listener with false, and
                    // because purchases are still empty nothing else runs.
                    ShowPurchaseDialog(requireContext(), onSelect = {
                        if (it) {
                            requireView().includeBackUpWithAutoCompressionSwitch.isChecked = false
                        }
                    })
                    return@setOnCheckedChangeListener
                }

                if (AppPurchase.purchases.isNotEmpty()) {
                    if (isChecked) {
                        AppDataHelper.autoSync = isChecked
                        requireView().includeBackUpOptionLayout.show()
                    } else {
                        // Turning auto sync off also unchecks every drive switch. Only switches
                        // that were on change, and their listeners, attached further down, then
                        // run the disconnect branch for that drive.
                        AppDataHelper.autoSync = false
                        requireView().includeBackUpOptionLayout.hide()
                        requireView().googleDriveSwitch.isChecked = false
                        requireView().oneDriveSwitch.isChecked = false
                        requireView().dropBoxSwitch.isChecked = false
                        requireView().nasSwitch.isChecked = false
                    }
                }
            }
        // Detach the drive listeners so restoring the saved states below does not start any connection
        requireView().googleDriveSwitch.setOnCheckedChangeListener { _, _ ->

        }
        // These empty listeners replace the real ones from the previous onResume before the states
        // are reloaded.
        requireView().oneDriveSwitch.setOnCheckedChangeListener { _, _ ->

        }

        requireView().dropBoxSwitch.setOnCheckedChangeListener { _, _ ->

        }

        requireView().nasSwitch.setOnCheckedChangeListener { _, _ ->

        }


        requireView().googleDriveSwitch.isChecked = AppDataHelper.googleConnected
        requireView().oneDriveSwitch.isChecked = AppDataHelper.oneDriveConnected
        // Dropbox state comes from the API's login check; NAS counts as linked whenever a NAS
        // entry is stored.
        requireView().dropBoxSwitch.isChecked = DropBoxAPI.isLogin()
        requireView().nasSwitch.isChecked = AppDataHelper.nas != null


        requireView().googleDriveSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Checking only starts the connect activity. The switch stays checked even if the
                // link fails, until the next onResume reloads the stored state.
                ConnectGoogleDriveActivity.start(requireContext())
            } else {
                AppDataHelper.googleConnected = false
                // Unchecking clears the stored flag and also signs out of Google.
                GoogleSignInHelper.signOut(requireContext())
            }
        }
        requireView().oneDriveSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ConnectOneDriveActivity.start(requireContext())
            } else {
                AppDataHelper.oneDriveConnected = false
            }
        }
        requireView().dropBoxSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ConnectDropBoxActivity.start(requireContext())
            } else {
                // Unlike the other drives, Dropbox keeps no flag here; logging out is what makes
                // isLogin() report false on the next resume.
                DropBoxAPI.logout()
            }
        }
        requireView().nasSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ConnectNASActivity.start(requireContext())
            } else {
                AppDataHelper.nas = null
            }
        }

    }

    /**
     * Runs once per created view, before onResume, so the click listeners here are not re-attached
     * on each resume.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateScheduleTime()
        requireView().scheduleCompress.setOnClickListener {
            if (AppPurchase.purchases.isEmpty()) {
                ShowPurchaseDialog(requireContext())
                return@setOnClickListener
            }
            // Selecting a strategy needs a purchase; the dialog starts on the current
            // backupStrategy.
            CustomDialog2(
                requireContext(),
                title = getString(R.string.set_auto_compress_time),
                selected = AppDataHelper.backupStrategy,
                addAgainSelection = 7,
                layoutRes = R.layout.dialog_list2,
                dataRes = R.array.compressionStrategy,
                showCheck = false,
                onSelect = { it, isClosed ->
                    if (isClosed) {
                        // Closing the dialog without a choice resyncs the main switch with the
                        // stored autoSync value.
                        requireView().includeBackUpWithAutoCompressionSwitch.isChecked =
                            AppDataHelper.autoSync
                        return@CustomDialog2
                    }

                    when (it) {
                        // Strategy 0 means off: it is saved and any scheduled work is cancelled.
                        0 -> {
                            AppDataHelper.backupStrategy = it
                            updateScheduleTime()
                            CompressionWorker.removeWork(requireContext())
                        }

                        7 -> {
                            // Position 7 opens the day and time picker; the strategy is saved and
                            // work scheduled only when that picker reports a choice.
                            CustomDialog(
                                requireContext(),
                                title = getString(R.string.set_auto_compress_time),
                                layoutRes = R.layout.dialog_choose_time,
                                days = AppDataHelper.weekDays,
                                hours = AppDataHelper.daysHrShow,
                                onSelect = { which ->
                                    AppDataHelper.backupStrategy = which
                                    updateScheduleTime()
                                    CompressionWorker.scheduleWork(requireContext())
                                }
                            ).show()
                        }

                        else -> {
                            // Any other position is an interval strategy: it is saved and the work
                            // is scheduled again.
                            AppDataHelper.backupStrategy = it
                            updateScheduleTime()
                            CompressionWorker.scheduleWork(requireContext())
                        }
                    }
                }
            ).show()
        }
        requireView().scheduleForLayout.setOnClickListener {

            if (AppPurchase.purchases.isEmpty()) {
                ShowPurchaseDialog(requireContext())
                return@setOnClickListener
            }

            CustomDialog2(
                requireContext(),
                title = getString(R.string.schedule_for),
                selected = AppDataHelper.scheduleFor,
                layoutRes = R.layout.dialog_list2,
                dataRes = R.array.scheduleForWhat,
                onSelect = { position, _ ->
                    AppDataHelper.scheduleFor = position
                    requireView().scheduleForValue.text =
                        requireContext().resources.getStringArray(R.array.scheduleForWhat)[position]
                }
            ).show()
        }


        // Line breaks in the three labels are replaced with spaces so each shows on a single line.
        requireView().autoCompressionID.text =
            requireView().autoCompressionID.text.toString().replace("\n", " ")
        requireView().scheduleForID.text = requireView().scheduleForID.text.toString().replace("\n", " ")
        requireView().includeBackUpWithAutoCompressionID.text =
            requireView().includeBackUpWithAutoCompressionID.text.toString().replace("\n", " ")
    }


    /**
     * Writes the next-run text for the stored strategy into compressInfo: 0 shows an off message,
     * 7 a weekly day and time, and any other value an interval counted from the last run.
     */
    fun updateScheduleTime() {
        val backupStrategy = AppDataHelper.backupStrategy
        when (backupStrategy) {
            0 -> {
                requireView().compressInfo.text = getString(R.string.compress_is_currently_off)
            }
            7 -> {
                val curSdf = SimpleDateFormat(
                    "dd MMM yyyy, '('hh:mm a') or ('HH:mm')'",
                    Locale.ENGLISH
                )
                val curCalendar = Calendar.getInstance()

                val backupTimeCal = Calendar.getInstance()
                // backupHr must parse as English "hh:mm a", for example "09:30 PM". Parsing gives
                // 1970-01-01 21:30, so today's date is copied in afterwards.
                backupTimeCal.time =
                    SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(AppDataHelper.backupHr)!!
                backupTimeCal.set(Calendar.YEAR, curCalendar[Calendar.YEAR])
                backupTimeCal.set(Calendar.MONTH, curCalendar[Calendar.MONTH])
                backupTimeCal.set(Calendar.DAY_OF_MONTH, curCalendar[Calendar.DAY_OF_MONTH])
                println("Schedule Time 1: ${curSdf.format(backupTimeCal.time)}")

                val backupDays = AppDataHelper.backupDays
                backupDays.sort()

                // The seven week days in locale order, starting at the first day of the week
                var firstDayOfWeek = backupTimeCal.firstDayOfWeek
                // With Monday as the first day this yields MONDAY..SATURDAY, then SUNDAY, the
                // order DAY_OF_WEEK uses within the current week.
                val orderedWeekDays = ArrayList<Int>()
                repeat(7) {
                    orderedWeekDays.add(firstDayOfWeek)
                    firstDayOfWeek = if (firstDayOfWeek == Calendar.SATURDAY) {
                        Calendar.SUNDAY
                    } else {
                        firstDayOfWeek + 1
                    }
                }

                var foundThisWeek = false
                // Backup days are kept in week order, and backupDays must hold at least one day
                // because localCommonDays[0] is read below.
                val localCommonDays = ArrayList<Int>(orderedWeekDays.filter { it in backupDays })
                for (i in 0 until localCommonDays.size) {
                    println("Schedule Time 2: ${curSdf.format(backupTimeCal.time)}")
                    // Moves the date to that weekday within the current week, keeping the backup
                    // time. Example: on Wednesday 10:00, with Monday and Friday at 09:00, Monday
                    // falls before now and Friday 09:00 is the first that does not.
                    backupTimeCal.set(Calendar.DAY_OF_WEEK, localCommonDays[i])
                    println("Schedule Time 3: ${curSdf.format(backupTimeCal.time)}")
                    if (backupTimeCal.before(curCalendar).not()) {
                        foundThisWeek = true
                        break
                    }
                }

                // No backup day left this week: take the first one of next week
                if (foundThisWeek.not()) {
                    // Example: on Wednesday with only Monday and Tuesday chosen, this gives Monday
                    // of this week plus one week, next Monday.
                    backupTimeCal.set(Calendar.DAY_OF_WEEK, localCommonDays[0])
                    backupTimeCal.add(Calendar.WEEK_OF_YEAR, 1)
                }


                // Relative text such as "in 2 days" is rounded to minutes and shown with a leading
                // space.
                requireView().compressInfo.text = " ${
                    DateUtils.getRelativeTimeSpanString(
                        backupTimeCal.timeInMillis,
                        Calendar.getInstance().timeInMillis,
                        DateUtils.MINUTE_IN_MILLIS
                    )
                }"
            }
            else -> {
                // A value of -1 means no run time has been saved, so only the strategy's name from
                // the array is shown.
                val lastUpdatedTime = Prefs.getLong("ScheduleTime", -1)
                if (lastUpdatedTime == -1L) {
                    requireView().compressInfo.text =
                        resources.getStringArray(R.array.compressionStrategy)[backupStrategy]
                } else {
                    // Strategy 0 is handled above, so strategy n reads intervalsMillis[n - 1]. For
                    // example, strategy 1 uses intervalsMillis[0].
                    val intervalMillis =
                        AppDataHelper.intervalsMillis[backupStrategy - 1]
                    val backupTimeCal = Calendar.getInstance()
                    backupTimeCal.timeInMillis = lastUpdatedTime
                    // The interval is added as an Int, so it must stay below Int.MAX_VALUE
                    // milliseconds, about 24.8 days. Example: last run at 10:00 plus 6 hours gives
                    // 16:00, shown as "in 4 hours" at 12:00.
                    backupTimeCal.add(Calendar.MILLISECOND, intervalMillis.toInt())
                    val curCalendar = Calendar.getInstance()
                    if (backupTimeCal.timeInMillis - curCalendar.timeInMillis < 0) {
                        // A next-run time already in the past is shown as "In 0 minutes" rather
                        // than as a time ago.
                        requireView().compressInfo.text = "In 0 minutes"
                    } else {
                        requireView().compressInfo.text = " ${
                            DateUtils.getRelativeTimeSpanString(
                                backupTimeCal.timeInMillis,
                                curCalendar.timeInMillis,
                                DateUtils.MINUTE_IN_MILLIS
                            )
                        }"
                    }
                }
            }
        }
    }

    /**
     * Always returns true, with no condition checked and no state changed.
     */
    fun onScheduleBackPressed(): Boolean = true

}
