/*
 * Drives the Dashboard's Schedule tab under Robolectric and checks what it leaves in WorkManager,
 * the preferences and the tab's views. Each test starts from Host.reset() and Host.purchase() and
 * opens the tab through Work.scheduleTab(). It then taps views and picks list rows, and reads the
 * work back by tag or unique name, and its WorkSpec, for intervals and delays. One test shifts the
 * default time zone, which tearDown restores. Another points the MSAL authority at a local
 * CloudServer through a system property that it clears in finally.
 */
package com.ab.veedify.schedule

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.work.WorkInfo
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.dtos.NASConfig
import com.ab.veedify.schedule.Work.tap
import com.ab.veedify.utils.Prefs
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.CloudServer
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ScheduleTabTest {
    /**
     * JUnit builds a new instance for each test, so this holds the default zone from before that
     * test changed it, and tearDown puts it back.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() = Host.reset()

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /**
     * One day in milliseconds: 24 × 3 600 000 = 86 400 000.
     */
    private val day = 24 * 3_600_000L

    /**
     * Row 2 gives hourly work with a five-minute flex. Row 6 replaces it with daily work, so one
     * request stays under the tag. Row 0 removes it and clears ScheduleTime.
     */
    @Test
    fun intervalsSchedulePeriodicWorkThatANewChoiceReplacesAndOffRemoves() {
        Host.purchase()
        val tab = Work.scheduleTab()
        tab.tap(R.id.scheduleCompress)
        Work.pick(2)
        val hourly = Work.enqueued("CompressAndUpload_Periodic").single()
        Work.spec(hourly.id).let {
            assertEquals(3_600_000L, it.intervalDuration)
            assertEquals(300_000L, it.flexDuration)
        }
        assertEquals("Every hour", tab.findViewById<TextView>(R.id.compressInfo).text.toString())
        assertTrue(Prefs.contains("ScheduleTime"))

        tab.tap(R.id.scheduleCompress)
        Work.pick(6)
        // Filtering on ENQUEUED skips the hourly request this unique name held before, which is no
        // longer enqueued.
        val daily = Work.unique("CompressAndUpload_Periodic_Unique_null").single { it.state == WorkInfo.State.ENQUEUED }
        // The same id under the tag shows that the daily request took the hourly one's place
        // instead of running beside it.
        assertEquals(daily.id, Work.enqueued("CompressAndUpload_Periodic").single().id)
        assertEquals(day, Work.spec(daily.id).intervalDuration)
        assertEquals(6, AppDataHelper.backupStrategy)

        tab.tap(R.id.scheduleCompress)
        Work.pick(0)
        assertTrue(Work.enqueued("CompressAndUpload_Periodic").isEmpty())
        assertFalse(Prefs.contains("ScheduleTime"))
        assertEquals("Auto compress is currently off", tab.findViewById<TextView>(R.id.compressInfo).text.toString())
    }

    /**
     * Clicks, then lets Host.idle() run what the click posted, so the dialog's views show the
     * result before the next check.
     */
    private fun Dialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        Host.idle()
    }

    /**
     * Steps each counter forward until it shows the wanted text, and flips AM/PM only if it
     * differs; a text the counter never shows would loop forever.
     */
    private fun Dialog.setTime(hours: String, minutes: String, amPm: String) {
        while (findViewById<TextView>(R.id.hrsTv).text != hours) tap(R.id.hrPlus)
        while (findViewById<TextView>(R.id.minsTv).text != minutes) tap(R.id.minPlus)
        if (findViewById<TextView>(R.id.amPmTv).text != amPm) tap(R.id.amPmPlus)
    }

    /**
     * Calendar weekday constants (SUNDAY = 1 … SATURDAY = 7) to the dialog's checkboxes.
     */
    private val dayBoxes = mapOf(
        Calendar.SUNDAY to R.id.sunCheck, Calendar.MONDAY to R.id.monCheck, Calendar.TUESDAY to R.id.tueCheck,
        Calendar.WEDNESDAY to R.id.wedCheck, Calendar.THURSDAY to R.id.thuCheck, Calendar.FRIDAY to R.id.friCheck,
        Calendar.SATURDAY to R.id.satCheck
    )

    @Test
    fun customDaysRefuseNoDayAndTooSoonThenRunOncePerWeekdayAndWeeklyAfter() {
        // A zone where it is now about 2 PM, so "soon" and noon stay on today's date.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
        // Hours to add to UTC so local time is about 14:00, kept within -11..+12. At 20 UTC: (14 -
        // 20 + 24) % 24 = 18 > 12, so 18 - 24 = -6. At 3 UTC: 11.
        val offset = (14 - utcHour + 24) % 24 - (if ((14 - utcHour + 24) % 24 > 12) 24 else 0)
        // %+03d keeps the sign and pads, so -6 gives GMT-06:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(offset)))
        Host.purchase()
        val tab = Work.scheduleTab()
        tab.tap(R.id.scheduleCompress)
        Work.pick(7)
        val time = Work.dialog()

        // With no day checked the tap only shows a toast and leaves the dialog open.
        time.tap(R.id.selectTime)
        assertEquals("Please select at-least one day", ShadowToast.getTextOfLatestToast())
        assertTrue(time.isShowing)

        val now = Calendar.getInstance()
        val today = now[Calendar.DAY_OF_WEEK]
        time.findViewById<CheckBox>(dayBoxes.getValue(today)).isChecked = true
        // Ten minutes on, rounded up to a multiple of five. At 14:07, 10 + 3 gives 14:20; at
        // 14:05, 10 + 0 gives 14:15. The tab must refuse this as too soon: the note shows and the
        // strategy stays 0.
        val soon = (now.clone() as Calendar).apply {
            add(Calendar.MINUTE, 10 + (5 - this[Calendar.MINUTE] % 5) % 5)
        }
        // Calendar.HOUR is 0 at twelve o'clock, which the dialog shows as 12.
        time.setTime("%02d".format(soon[Calendar.HOUR].let { if (it == 0) 12 else it }),
            "%02d".format(soon[Calendar.MINUTE]), if (soon[Calendar.AM_PM] == Calendar.AM) "AM" else "PM")
        time.tap(R.id.selectTime)
        assertTrue(time.findViewById<View>(R.id.customNote).isShown)
        assertEquals(0, AppDataHelper.backupStrategy)

        // Noon, today (already past) and two days on.
        val later = (today + 1) % 7 + 1
        // (today + 1) % 7 + 1 is two days on, wrapping the week. Friday (6) gives 1, Sunday;
        // Saturday (7) gives 2, Monday.
        time.findViewById<CheckBox>(dayBoxes.getValue(later)).isChecked = true
        time.setTime("12", "00", "PM")
        time.tap(R.id.selectTime)
        assertFalse(time.isShowing)
        assertEquals(7, AppDataHelper.backupStrategy)
        assertEquals("12:00 PM", AppDataHelper.backupHr)
        // Custom days use a one-time request per weekday, not the periodic tag.
        assertTrue(Work.enqueued("CompressAndUpload_Periodic").isEmpty())
        // Milliseconds past noon today, about two hours in this zone. Today's noon has passed, so
        // its run is a week minus this away, and the later day's two days minus this. The
        // two-minute tolerance covers time spent since now was read.
        val sinceNoon = now[Calendar.HOUR_OF_DAY] * 3_600_000L + now[Calendar.MINUTE] * 60_000L - 12 * 3_600_000L
        mapOf(today to 7 * day - sinceNoon, later to 2 * day - sinceNoon).forEach { (weekday, delay) ->
            val once = Work.enqueued("CompressAndUpload_Once_$weekday").single()
            assertTrue("day $weekday", abs(Work.spec(once.id).initialDelay - delay) < 120_000)
        }
        assertEquals("In 2 days", tab.findViewById<TextView>(R.id.compressInfo).text.trim())

        // Today's run hands the day over to a weekly periodic request.
        Work.runNow(Work.enqueued("CompressAndUpload_Once_$today").single().id)
        // Once today's one-time run is done, a weekly periodic request tagged with that weekday
        // carries the day on.
        val weekly = Work.enqueued("CompressAndUpload_Periodic_$today").single()
        assertEquals(7 * day, Work.spec(weekly.id).intervalDuration)
        // Prefs keeps an entry per pending one-time tag: it is gone for the day that ran and kept
        // for the other.
        assertFalse(Prefs.contains("CompressAndUpload_Once_$today"))
        assertTrue(Prefs.contains("CompressAndUpload_Once_$later"))

        // Custom days can be chosen again; cancelling that dialog turns the schedule off.
        tab.tap(R.id.scheduleCompress)
        Work.pick(7)
        val again = Work.dialog()
        // The reopened dialog shows the days saved before.
        assertTrue(again.findViewById<CheckBox>(dayBoxes.getValue(later)).isChecked)
        again.tap(R.id.cancelTime)
        assertEquals(0, AppDataHelper.backupStrategy)
        // Cancelling removes the remaining one-time request and the weekly one too.
        listOf("CompressAndUpload_Once_$later", "CompressAndUpload_Periodic_$today").forEach {
            assertTrue(it, Work.enqueued(it).isEmpty())
        }
    }

    @Test
    fun scheduleForAndIncludeBackupSwitch() {
        Host.purchase()
        var tab = Work.scheduleTab()
        // Reads through the current tab, so it still works after tab is reassigned below.
        val value = { tab.findViewById<TextView>(R.id.scheduleForValue).text.toString() }
        assertEquals("Videos only", value())
        tab.tap(R.id.scheduleForLayout)
        Work.pick(2)
        assertEquals(2, AppDataHelper.scheduleFor)
        assertEquals("Images only", value())

        val options = { tab.findViewById<View>(R.id.includeBackUpOptionLayout) }
        assertFalse(options().isShown)
        tab.tap(R.id.includeBackUpWithAutoCompressionSwitch)
        assertTrue(AppDataHelper.autoSync)
        assertTrue(options().isShown)

        // Back on the tab later, backup is still on with its drives.
        AppDataHelper.nas = NASConfig("127.0.0.1", 445, "user", "pass")
        // Leaving for tab 0 and coming back rebuilds the Schedule tab from saved state, which must
        // restore the switches.
        tab.findViewById<TabLayout>(R.id.dashboardTabs).getTabAt(0)!!.select()
        Host.idle()
        tab = Work.scheduleTab()
        assertTrue(options().isShown)
        assertTrue(tab.findViewById<SwitchCompat>(R.id.nasSwitch).isChecked)

        tab.tap(R.id.includeBackUpWithAutoCompressionSwitch)
        assertFalse(AppDataHelper.autoSync)
        assertFalse(options().isShown)
        // Turning backup off also unchecks NAS and drops its config.
        assertFalse(tab.findViewById<SwitchCompat>(R.id.nasSwitch).isChecked)
        assertNull(AppDataHelper.nas)
    }

    @Test
    fun oneDriveSignInFromTheTabSchedulesTheTokenRefresh() {
        val cloud = CloudServer.start(0, File("target/cloud-schedule"))
        // Sends MSAL sign-in to the local server. The property is cleared in finally so later
        // tests do not inherit it.
        System.setProperty("msal.authority", cloud.url + "/common")
        try {
            Host.purchase()
            val tab = Work.scheduleTab()
            tab.tap(R.id.includeBackUpWithAutoCompressionSwitch)
            tab.tap(R.id.oneDriveSwitch)
            val connect = Host.next()!!
            // Host.next() is the activity the switch started; the connected flag is checked only
            // after it finishes.
            Host.waitUntil { connect.isFinishing }
            assertTrue(AppDataHelper.oneDriveConnected)
            val refresh = Work.unique("OneDriveRefreshToken").single()
            Work.spec(refresh.id).let {
                // Refresh runs every 15 minutes with a 5-minute flex.
                assertEquals(15 * 60_000L, it.intervalDuration)
                assertEquals(5 * 60_000L, it.flexDuration)
            }
            Work.runNow(refresh.id)
            // RefreshToken counts runs and RefreshTokenSuccess counts successful ones, each 1
            // after the first run.
            assertEquals(1, Prefs.getInt("RefreshToken", 0))
            assertEquals(1, Prefs.getInt("RefreshTokenSuccess", 0))

            // With the sign-in service out of reach the run is counted, not its success.
            cloud.stop()
            Work.runNow(refresh.id)
            assertEquals(2, Prefs.getInt("RefreshToken", 0))
            assertEquals(1, Prefs.getInt("RefreshTokenSuccess", 0))
        } finally {
            // Stops the server even if an assertion failed before the stop inside the test.
            cloud.stop()
            System.clearProperty("msal.authority")
        }
    }
}
