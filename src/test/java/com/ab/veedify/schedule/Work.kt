package com.ab.veedify.schedule

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.ab.veedify.Host
import com.ab.veedify.R
import com.google.android.material.tabs.TabLayout
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The schedule tests' side of WorkManager, the Dashboard's Schedule tab and its dialogs. */
object Work {
    /**
     * A single thread, so database calls run one at a time in the order they are submitted.
     */
    private val background = Executors.newSingleThreadExecutor()
    private val impl get() = WorkManagerImpl.getInstance(Host.app)

    fun infos(tag: String): List<WorkInfo> = WorkManager.getInstance(Host.app).getWorkInfosByTag(tag).get()

    fun enqueued(tag: String) = infos(tag).filter { it.state == WorkInfo.State.ENQUEUED }

    fun unique(name: String): List<WorkInfo> = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork(name).get()

    /** Room refuses the main thread, which a Robolectric test runs on. */
    fun spec(id: UUID): WorkSpec = background.submit(Callable { impl.workDatabase.workSpecDao().getWorkSpec(id.toString()) }).get()

    /** Runs enqueued work now, as WorkManager does once its delay is met (a periodic one as its first run). */
    fun runNow(id: UUID) {
        // Zeroing periodStartTime moves the computed next run time into the past, so the initial
        // delay no longer holds the work back.
        background.submit { impl.workDatabase.workSpecDao().setPeriodStartTime(id.toString(), 0) }.get()
        impl.startWork(id.toString())
        // Periodic work never finishes. It returns to ENQUEUED with a new periodStartTime, so that
        // is taken as the end of its run. Waits at most 60 s.
        Host.waitUntil(60_000) { spec(id).let { it.state.isFinished || (it.isPeriodic && it.periodStartTime != 0L) } }
    }

    /** The Dashboard, reached from the launcher, with its Schedule tab (the fourth) selected. */
    fun scheduleTab(): Activity {
        val dashboard = Host.dashboard()
        dashboard.findViewById<TabLayout>(R.id.dashboardTabs).getTabAt(3)!!.select()
        Host.idle()
        return dashboard
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps row [index] of the open list dialog, which reports it after its 300 ms pause. */
    fun pick(index: Int) {
        dialog().findViewById<RadioGroup>(R.id.itemsLayout).getChildAt(index).performClick()
        // The main looper's clock has to be advanced 300 ms, or the delayed report never runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        Host.idle()
    }

    fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        Host.idle()
    }
}
