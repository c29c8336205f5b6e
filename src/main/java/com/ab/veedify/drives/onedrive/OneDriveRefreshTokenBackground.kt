/*
 * Runs a periodic WorkManager job that refreshes the OneDrive sign-in and counts attempts and
 * successes in Prefs.
 */
package com.ab.veedify.drives.onedrive

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.ab.veedify.utils.Prefs

import java.util.concurrent.TimeUnit

class OneDriveRefreshTokenBackground(private val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Each run counts one attempt, and counts a success only when refreshSignIn returns true;
     * Result.success is returned either way, so a failed refresh is not retried before the next
     * period.
     */
    override suspend fun doWork(): Result {
        Prefs.putInt("RefreshToken", Prefs.getInt("RefreshToken", 0)+1)
        Prefs.putInt("RefreshTokenSuccess", Prefs.getInt("RefreshTokenSuccess", 0)+
                if(OneDrive.refreshSignIn(context)) 1 else 0)
        return Result.success()
    }

    companion object {
        fun scheduleWork(context: Context) {

            // Runs every 15 minutes, with a 5-minute flex window at the end of each period.
            val refreshRequest = PeriodicWorkRequest.Builder(
                OneDriveRefreshTokenBackground::class.java, 15, TimeUnit.MINUTES,5, TimeUnit.MINUTES)
                .build()

            // KEEP leaves an existing job of this name in place, so repeated calls do not reset
            // its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "OneDriveRefreshToken", ExistingPeriodicWorkPolicy.KEEP,
                refreshRequest)
        }
    }
}
