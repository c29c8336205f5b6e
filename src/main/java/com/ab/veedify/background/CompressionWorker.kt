/*
 * Runs the scheduled background job that compresses local images and videos and uploads them to
 * connected NAS, Google Drive, OneDrive and Dropbox accounts, and sets up the WorkManager requests
 * that start it. The companion's scheduleWork reads AppDataHelper.backupStrategy, cancels earlier
 * requests through removeWork, then queues either per-weekday one-time requests or one periodic
 * request; doWork later turns each fired weekday request into a weekly periodic one. Inside a run,
 * checkDriveConnections fills the four login flags that every later compress and backup step
 * reads, so it has to run first. Progress goes through one shared foreground notification builder,
 * and the return value of showNotification also serves as the stop signal for every loop.
 */
package com.ab.veedify.background

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ab.veedify.R
import com.ab.veedify.activities.drives.ConnectOneDriveActivity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.drives.dropbox.DropBoxAPI
import com.ab.veedify.drives.google.GoogleDrive
import com.ab.veedify.drives.google.GoogleDriveHelper
import com.ab.veedify.drives.nas.NasDriveHelper
import com.ab.veedify.drives.onedrive.OneDrive
import com.ab.veedify.drives.onedrive.OneDriveHelper
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.utils.Prefs
import com.ab.veedify.utils.getBackUpFile
import com.ab.veedify.utils.isNetworkSettingsOkay
import com.ab.veedify.utils.isTreePath
import com.ab.veedify.utils.log
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * WorkManager builds a new instance for each run, so the login flags and drive clients below are
 * filled per run and are not carried over between runs.
 */
class CompressionWorker(
    private var context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * The scheduling helpers are static and need only a Context, so they can be called without a
     * worker instance.
     */
    companion object {
        /**
         * Cancels by tag: the general periodic tag, plus the per-day periodic and one-time tags
         * for each entry of AppDataHelper.weekDays. It also drops the stored ScheduleTime.
         * Requests queued by scheduleWorkNow carry no tag and are left alone.
         */
        fun removeWork(context: Context) {
            Prefs.remove("ScheduleTime")
            WorkManager.getInstance(context)
                .cancelAllWorkByTag("CompressAndUpload_Periodic")
            // Per-day tags are the prefix, an underscore and the day. With a day value of 2 they
            // read CompressAndUpload_Periodic_2 and CompressAndUpload_Once_2, which match the tags
            // that scheduleWorkOnce and doWork attach.
            for (day in AppDataHelper.weekDays) {
                WorkManager.getInstance(context)
                    .cancelAllWorkByTag("CompressAndUpload_Periodic" + "_" + day)
                WorkManager.getInstance(context)
                    .cancelAllWorkByTag("CompressAndUpload_Once" + "_" + day)
            }
        }

        /**
         * Rebuilds the schedule from the current backupStrategy. Each branch calls removeWork
         * first, so requests under the known tags are cancelled before any new ones are queued.
         */
        fun scheduleWork(context: Context) {
            when (AppDataHelper.backupStrategy) {
                // Strategy 0 turns scheduled backups off: requests are cancelled and nothing new
                // is queued.
                0 -> {
                    removeWork(context)
                }

                // Strategy 7 schedules by weekday and hour. It queues one one-time request per
                // entry in backupDays, and doWork later swaps each of them for a weekly periodic
                // request.
                7 -> {
                    removeWork(context)
                    scheduleWorkOnce(context)
                    val calendar = Calendar.getInstance()
                    // ScheduleTime holds epoch milliseconds of when the schedule was set up;
                    // doWork overwrites it at the start of each run.
                    Prefs.putLong("ScheduleTime", calendar.timeInMillis)
                }

                else -> {
                    removeWork(context)
                    // Any other strategy queues a single periodic request with no day, tagged
                    // CompressAndUpload_Periodic, at the interval taken from intervalsMillis.
                    scheduleWorkPeriodic(context)
                    val calendar = Calendar.getInstance()
                    Prefs.putLong("ScheduleTime", calendar.timeInMillis)
                }
            }
        }

        /**
         * Queues a repeating request. scheduleWork calls it with no day and doWork calls it with a
         * day string, so the same method builds both the general request and each weekday's weekly
         * request.
         */
        private fun scheduleWorkPeriodic(context: Context, eachDay: String? = null) {
            // A strategy of 7 means one run a week, 604,800,000 ms (7 × 24 × 60 × 60 × 1000). Any
            // other strategy from 1 up looks up intervalsMillis[strategy - 1] and passes that
            // number as milliseconds. A strategy of 0 never reaches this method.
            val time = if (AppDataHelper.backupStrategy == 7)
                604800000L
            else
                AppDataHelper.intervalsMillis[AppDataHelper.backupStrategy - 1]
            // The fourth argument is the flex window. 300,000 ms is five minutes, so with a
            // one-hour interval WorkManager runs the job somewhere in the last five minutes of
            // each hour window.
            val requestCompressAndUpload = PeriodicWorkRequest.Builder(
                CompressionWorker::class.java,
                time,
                TimeUnit.MILLISECONDS,
                300000L,
                TimeUnit.MILLISECONDS
            )
                .addTag(
                    if (eachDay == null) "CompressAndUpload_Periodic" else "CompressAndUpload_Periodic" + "_${eachDay}"
                )
                .build()
            // The unique name embeds eachDay through a string template. A call with no day yields
            // CompressAndUpload_Periodic_Unique_null, and a call with day 3 yields
            // CompressAndUpload_Periodic_Unique_3. Each name holds one request, and REPLACE
            // cancels whatever held it before.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "CompressAndUpload_Periodic_Unique_${eachDay}",
                ExistingPeriodicWorkPolicy.REPLACE,
                requestCompressAndUpload
            )
        }

        /**
         * Queues one delayed request per chosen weekday. Each request fires at the next time that
         * weekday reaches the hour stored in backupHr.
         */
        private fun scheduleWorkOnce(context: Context) {
            for (day in AppDataHelper.backupDays) {
                val s = AppDataHelper.backupHr
                // backupHr is parsed as hour:minute, then a space, then AM or PM. For "9:30 PM", h
                // is 9, m is 30 and ampm is PM. A string without that shape throws here, before
                // anything is queued for that day.
                val h = s.split(":")[0].toInt()
                val m = s.split(":")[1].split(" ")[0].toInt()
                val ampm = s.split(":")[1].split(" ")[1]
                val requestBuilder =
                    OneTimeWorkRequest.Builder(CompressionWorker::class.java)
                        .addTag("CompressAndUpload_Once" + "_${day}")
                // now and currentWeek are separate instances, so the target can be moved while now
                // stays fixed as the reference.
                val now = Calendar.getInstance()
                val currentWeek = Calendar.getInstance()
                // Setting DAY_OF_WEEK moves the calendar to that weekday within the current week
                // and keeps the current seconds and milliseconds. Calendar numbers weekdays from 1
                // for Sunday to 7 for Saturday.
                currentWeek[Calendar.DAY_OF_WEEK] = day
                // Calendar.HOUR runs 0-11, so 12 on the clock is hour 0
                currentWeek[Calendar.HOUR] = h % 12
                currentWeek[Calendar.MINUTE] = m
                // Any suffix other than exactly AM is treated as PM.
                currentWeek[Calendar.AM_PM] =
                    if (ampm == "AM") Calendar.AM else Calendar.PM
                // Already passed this week, so move to the same day next week
                if (currentWeek.before(now)) currentWeek.add(Calendar.WEEK_OF_YEAR, 1)
                // Worked example: it is now Tuesday 10:00 AM and day is 2 (Monday) at 9:30 PM.
                // Monday 9:30 PM of this week is already past, so the target moves to next Monday
                // and the delay is about 6 days and 11.5 hours. The result is zero or more.
                val delay = currentWeek.timeInMillis - now.timeInMillis
                requestBuilder.setInitialDelay(delay, TimeUnit.MILLISECONDS)
                // REPLACE under a per-day unique name means that rescheduling the same day cancels
                // its earlier one-time request instead of adding a second one.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "CompressAndUpload_Once_Unique_${day}",
                    ExistingWorkPolicy.REPLACE,
                    requestBuilder.build()
                )
                // This flag marks that the day's one-time request was queued. doWork uses it,
                // together with the request tag, to swap that day over to a weekly periodic
                // request.
                Prefs.putBoolean("CompressAndUpload_Once" + "_${day}", true)
            }
        }

        /**
         * Queues an immediate single run under a fixed unique name built from the package name,
         * and REPLACE restarts it if one is already pending. The request carries no tag, so doWork
         * does no schedule refresh for it and removeWork does not cancel it.
         */
        fun scheduleWorkNow(context: Context) {
            val requestBuilder =
                OneTimeWorkRequest.Builder(CompressionWorker::class.java)
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${context.packageName}.CompressAndUpload_Once_TEST",
                ExistingWorkPolicy.REPLACE,
                requestBuilder.build()
            )
        }
    }

    /**
     * Used for info messages and the OneDrive sign-in prompt; progress goes through
     * setForegroundAsync instead.
     */
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Fixed id of the foreground progress notification, so each showNotification call updates the
     * same entry.
     */
    private val NOTIFICATION_ID = 5001
    /**
     * Fixed id for the OneDrive sign-in prompt, so repeated prompts replace one another instead of
     * stacking.
     */
    private val NOTIFICATION_ONE_DRIVE_ID = 5002
    /**
     * Shared by all showNotification calls, so the cancel action added in init stays on every
     * progress update. "Default" is the notification channel id.
     */
    private var notificationBuilder = NotificationCompat.Builder(context, "Default")
    /**
     * The four login flags start false and only checkDriveConnections sets them. Until it runs,
     * every compress and backup path treats all drives as disconnected.
     */
    private var isGoogleDriveLogin = false
    private var isDropBoxLogin = false
    private var isOneDriveLogin = false
    private var isNasDriveLogin = false
    /**
     * Both are assigned in checkDriveConnections; reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var googleDrive: GoogleDrive
    private lateinit var oneDrive: OneDrive
    /**
     * Both settings are read once, when the worker is built, so a change made mid-run takes effect
     * on the next run. syncStrategy 0 with outputOption REPLACE_ORIGINAL selects the backup-first
     * flow. syncStrategy 1 makes each upload loop delete the local backup file when compressedPath
     * is a tree path.
     */
    private val syncStrategy = AppDataHelper.syncStrategy
    private val outputOption = AppDataHelper.outputOption

    /**
     * The cancel action uses WorkManager's cancel intent for this worker's id. Tapping it cancels
     * the work, which makes isStopped true and ends each loop at its next check.
     */
    init {
        val cancelIntent = WorkManager.getInstance(context).createCancelPendingIntent(id)
        notificationBuilder.addAction(0, "Cancel", cancelIntent)
    }

    /**
     * Runs one scheduled pass. With no recorded purchase it returns success at once and does
     * nothing. Otherwise it refreshes the weekday scheduling, stamps ScheduleTime, runs
     * compression and backup in an order set by the sync settings, and finally reloads the media
     * lists. Each return gives Result.success, so WorkManager does not retry a pass that failed;
     * errors inside the stages are only logged.
     */
    @SuppressLint("RestrictedApi")
    override suspend fun doWork(): Result {
        /***------- Checking Premium purchase -------***/
        if (AppPurchase.purchases.isEmpty()) return Result.success()

        /***------- Refresh Worker -------***/
        if (AppDataHelper.backupStrategy == 7) {
            // With weekday scheduling, a run started by that day's one-time request (its tag is
            // present) whose flag is still set swaps the day to a weekly request. Example: the
            // Monday request fires, so its tags hold CompressAndUpload_Once_2, the flag is
            // removed, and scheduleWorkPeriodic queues CompressAndUpload_Periodic_Unique_2 every
            // 604,800,000 ms.
            for (day in AppDataHelper.backupDays) {
                if (tags.contains("CompressAndUpload_Once" + "_${day}") && Prefs.contains("CompressAndUpload_Once" + "_${day}")) {
                    // The per-day flag is cleared once the day's periodic request is queued.
                    Prefs.remove("CompressAndUpload_Once" + "_${day}")
                    scheduleWorkPeriodic(context, day.toString())
                }
            }
        }

        //save time
        val calendar = Calendar.getInstance()
        // ScheduleTime now holds the start of this run.
        Prefs.putLong("ScheduleTime", calendar.timeInMillis)

        // Strategy 0 skips all compression and upload but still reloads the repos below.
        if (AppDataHelper.backupStrategy != 0) {
            // Any exception from a stage lands in the catch, so a failure in one stage skips the
            // later stages of this run.
            try {
                /***-------  Starting Background Service -------***/
                showNotification("Background Service Started")

                /***------- Checking Drives -------***/
                if (!isStopped) checkDriveConnections()

                /***------- Backup workflow and save space workflow -------***/
                if (syncStrategy == 0 && outputOption == AppDataHelper.REPLACE_ORIGINAL) {
                    // In this mode uploads run first, so originals reach a drive before
                    // compression. With no drive connected the backup step is skipped and
                    // compressImages falls back to its local selection.
                    if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {

                        /***------- Starting Backup -------***/
                        if (!isStopped) startBackupImages()
                        if (!isStopped) startBackupVideos()
                    }

                    /***------- Starting Compression -------***/
                    if (!isStopped) compressImages()
                    if (!isStopped) compressVideos()
                } else {
                    /***------- Starting Compression -------***/
                    if (!isStopped) compressImages()
                    // In every other mode compression comes first, and the backup lists then come
                    // from ImageHelper and VideoHelper entries that are already compressed but not
                    // yet uploaded.
                    if (!isStopped) compressVideos()

                    /***------- Starting Backup -------***/
                    if (!isStopped) startBackupImages()
                    if (!isStopped) startBackupVideos()
                }

                // Logged whenever no stage threw, including when stages returned early because the
                // worker was stopped.
                log("Okay")
            } catch (e: Exception) {
                log("Do Work Failed : ${e.message}")
                e.printStackTrace()
            }
        }

        //reload local images and videos
        ImagesRepo.getImagesAsync()
        // The media lists are reloaded after every pass past the purchase check, including
        // strategy 0 passes and passes whose stages threw.
        VideosRepo.getVideosAsync()
        // Both reloads are started asynchronously; the one-second delay holds the worker open
        // briefly before it reports success.
        delay(1000)

        /***------- Returning Result -------***/
        return Result.success()
    }

    /**
     * Picks the images to compress and compresses them one at a time, updating the progress
     * notification after each. In the backup-first mode with a drive connected, it takes entries
     * from ImageHelper.unCompressedBackedUpImages that are larger than MIN_SIZE_TO_COMPRESS and
     * that isBackedUp accepts. In any other case it takes repo images larger than
     * MIN_SIZE_TO_COMPRESS for which ImageHelper.exists is false.
     */
    private fun compressImages() {
        // SCHEDULE_FOR_VIDEOS skips image work here and SCHEDULE_FOR_IMAGES skips video work; the
        // backup methods apply the same rule.
        if (AppDataHelper.scheduleFor == AppDataHelper.SCHEDULE_FOR_VIDEOS) return
        showNotification("Preparing For Image Compression")

        /***-------  Loading images   -------***/
        val imagesToCompress = mutableListOf<Image>()
        if (syncStrategy == 0 && outputOption == AppDataHelper.REPLACE_ORIGINAL) {
            if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {
                for (image in ImageHelper.unCompressedBackedUpImages)
                    // isBackedUp receives the four login flags, so which drives count depends on
                    // which drives were connected in this run.
                    if (image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS && image.isBackedUp(
                            isNasDriveLogin,
                            isGoogleDriveLogin,
                            isOneDriveLogin,
                            isDropBoxLogin
                        )
                    ) imagesToCompress.add(image)
            } else {
                for (i in ImagesRepo.images.indices)
                    // The size test is strictly greater, so an image exactly at
                    // MIN_SIZE_TO_COMPRESS is left out.
                    if (!ImageHelper.exists(ImagesRepo.images[i]) && ImagesRepo.images[i].originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                        imagesToCompress.add(ImagesRepo.images[i])
                    }
            }
        } else {
            for (i in ImagesRepo.images.indices)
                if (!ImageHelper.exists(ImagesRepo.images[i]) && ImagesRepo.images[i].originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                    imagesToCompress.add(ImagesRepo.images[i])
                }
        }


        // When nothing qualifies, "Preparing For Image Compression" stays as the last progress
        // text.
        if (imagesToCompress.isEmpty()) return

        /***-------  Compressing images   -------***/
        for (i in imagesToCompress.indices)
            // Entries already marked compressed are skipped without a progress update, so the
            // count shown can jump. With 3 picks where the second is already compressed, the texts
            // shown are 1/3 and then 3/3.
            if (!imagesToCompress[i].compressed) {
                ImageCompress.compressImage(context, imagesToCompress[i])
                // showNotification returns false once the work is stopped, so the method returns
                // after the current image and the completion message is not shown. Progress uses
                // i, so after the last of 3 images the bar sits at 2 of 3 while the text reads
                // 3/3.
                if (!showNotification(
                        "Compressing Images ${i + 1}/${imagesToCompress.size}",
                        imagesToCompress.size,
                        i
                    )
                ) return
            }

        /***------- Compression Completed -------***/
        showNotification("Images Compression Completed Successfully")
    }

    /**
     * Applies the same selection and loop as compressImages to videos, through VideoHelper and
     * VideosRepo. It does nothing when scheduleFor is SCHEDULE_FOR_IMAGES.
     */
    private fun compressVideos() {
        if (AppDataHelper.scheduleFor == AppDataHelper.SCHEDULE_FOR_IMAGES) return
        showNotification("Preparing For Video Compression")

        /***-------  Loading videos   -------***/
        val videosToCompress = mutableListOf<Video>()
        if (syncStrategy == 0 && outputOption == AppDataHelper.REPLACE_ORIGINAL) {
            if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {
                // getUnCompressedBackedUpVideos is called once, when the loop starts.
                for (video in VideoHelper.getUnCompressedBackedUpVideos())
                    if (video.originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS && video.isBackedUp(
                            isNasDriveLogin,
                            isGoogleDriveLogin,
                            isOneDriveLogin,
                            isDropBoxLogin
                        )
                    ) videosToCompress.add(video)
            } else {
                for (i in VideosRepo.videos.indices)
                    if (!VideoHelper.exists(VideosRepo.videos[i]) && VideosRepo.videos[i].originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS) {
                        videosToCompress.add(VideosRepo.videos[i])
                    }
            }
        } else {
            for (i in VideosRepo.videos.indices)
                if (!VideoHelper.exists(VideosRepo.videos[i]) && VideosRepo.videos[i].originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS) {
                    videosToCompress.add(VideosRepo.videos[i])
                }
        }

        if (videosToCompress.isEmpty()) return

        /***-------  Compressing videos   -------***/
        for (i in videosToCompress.indices)
            if (!videosToCompress[i].compressed) {
                // The empty lambda ignores anything the callback reports, so progress here moves
                // once per loop step, after compressVideo returns.
                VideoCompress.compressVideo(context, videosToCompress[i]) {}
                // A false return means the work was stopped, and the remaining videos wait for a
                // later run.
                if (!showNotification(
                        "Compressing Videos ${i + 1}/${videosToCompress.size}",
                        videosToCompress.size,
                        i
                    )
                ) return
            }

        /***------- Compression Completed -------***/
        showNotification("Video Compression Completed Successfully")
    }

    /**
     * Uploads pending images to each connected drive in turn: NAS, Google Drive, OneDrive, then
     * Dropbox. It builds one list per drive, then runs one loop per drive that checks the network
     * before each item, skips items with no backup file, updates progress and uploads. A lost
     * network returns from the whole method, so later drives wait for the next run. A stopped
     * worker breaks the current loop, and the isStopped checks between drives end the rest.
     */
    suspend fun startBackupImages() {
        if (AppDataHelper.scheduleFor == AppDataHelper.SCHEDULE_FOR_VIDEOS) return
        // When isNetworkSettingsOkay reports false, a notice is posted and the method returns
        // before any drive list is read.
        if (!isNetworkSettingsOkay(context)) {
            infoNotification("Network Not Available To Upload Images")
            return
        }
        if (isNetworkSettingsOkay(context)) {
            /***------- Checking Drives -------***/
            if (isStopped) return

            // With no drive flag set there is nothing to upload to, so only a notice is posted.
            if (!isGoogleDriveLogin && !isOneDriveLogin && !isNasDriveLogin && !isDropBoxLogin) {
                infoNotification("No Account Available For Backup")
                return
            }

            /***-------  Loading images   -------***/
            showNotification("Preparing For Images Backup", 100, indeterminate = true)
            val imagesToBackupNas: List<Image>
            val imagesToBackupGoogle: List<Image>
            val imagesToBackupOneDrive: List<Image>
            val imagesToBackupDropBox: List<Image>
            // Backup-first mode: every repo image above MIN_SIZE_TO_COMPRESS is checked against
            // its database record and added to each drive list whose backup flag is still false.
            // An image backed up only to Google Drive, for example, goes into the NAS, OneDrive
            // and Dropbox lists. Lists for drives that are not connected are built anyway and
            // ignored below.
            if (syncStrategy == 0 && outputOption == AppDataHelper.REPLACE_ORIGINAL) {
                val nasImages = ArrayList<Image>()
                val googleImages = ArrayList<Image>()
                val oneDriveImages = ArrayList<Image>()
                val dropBoxImages = ArrayList<Image>()
                for (image in ImagesRepo.images) {
                    if (image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                        // The database record from ImageHelper.getImage, not the repo entry, goes
                        // into the lists, so the upload helpers receive the stored record.
                        val dbImage = ImageHelper.getImage(image)
                        if (!dbImage.nasDriveBackup) {
                            nasImages.add(dbImage)
                        }
                        if (!dbImage.googleBackup) {
                            googleImages.add(dbImage)
                        }
                        if (!dbImage.oneDriveBackup) {
                            oneDriveImages.add(dbImage)
                        }
                        if (!dbImage.dropBoxBackup) {
                            dropBoxImages.add(dbImage)
                        }
                    }
                }
                imagesToBackupNas = nasImages
                imagesToBackupGoogle = googleImages
                imagesToBackupOneDrive = oneDriveImages
                imagesToBackupDropBox = dropBoxImages
            } else {
                // Other modes take the ImageHelper lists of compressed images that are not yet on
                // each drive.
                imagesToBackupNas = ImageHelper.compressedNotBackedUpNasImages
                imagesToBackupGoogle = ImageHelper.compressedNotBackedUpGoogleImages
                imagesToBackupOneDrive = ImageHelper.compressedNotBackedUpOneDriveImages
                imagesToBackupDropBox = ImageHelper.compressedNotBackedUpDropBoxImages
            }

            // Image backup stops here only when no drive has pending items.
            if (imagesToBackupGoogle.isEmpty() && imagesToBackupOneDrive.isEmpty()
                && imagesToBackupNas.isEmpty() && imagesToBackupDropBox.isEmpty()) return

            /***-------  NAS Drive   -------***/
            if (isStopped) return
            // NAS uploads run only when checkNas succeeds. Otherwise a notice is posted and the
            // remaining drives still run.
            if (isNasDriveLogin && imagesToBackupNas.isNotEmpty()) {
                if (NasDriveHelper.checkNas()) {
                    /***-------  Uploading images   -------***/
                    for (i in imagesToBackupNas.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Images")
                            return
                        }
                        val image = imagesToBackupNas[i]

                        // getBackUpFile picks the file to upload for the current syncStrategy; a
                        // null result skips the item without a progress update.
                        val file =
                            image.getBackUpFile(context, syncStrategy) ?: continue
                        // Progress is posted before the upload, so the text names the item being
                        // sent: 1/4 while the first of four uploads.
                        if (!showNotification(
                                "Uploading To NAS Drive ${i + 1}/${imagesToBackupNas.size}",
                                imagesToBackupNas.size,
                                i
                            )
                        ) break
                        NasDriveHelper.uploadImages(
                            context,
                            image,
                            file,
                            context.getString(R.string.app_name)
                        )

                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (syncStrategy == 1) {
                            // Under syncStrategy 1 the delete follows the upload call whenever
                            // compressedPath passes isTreePath.
                            val path = image.compressedPath
                            if (path.isTreePath()) file.delete()
                        }
                    }

                    /***------- Uploading Images Complete -------***/
                    infoNotification("Uploading to NAS completed")
                } else {
                    infoNotification("NAS not found in your network")
                }
            }
            // Checked between drives, so a cancel that broke one loop also skips the remaining
            // drives.
            if (isStopped) return
            /***-------  Google Drive   -------***/
            if (isGoogleDriveLogin) {
                if (imagesToBackupGoogle.isNotEmpty()) {
                    /***-------  Uploading images   -------***/
                    for (i in imagesToBackupGoogle.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Images")
                            return
                        }
                        val image = imagesToBackupGoogle[i]

                        val file =
                            image.getBackUpFile(context, syncStrategy) ?: continue
                        if (!showNotification(
                                "Uploading To Google Drive ${i + 1}/${imagesToBackupGoogle.size}",
                                imagesToBackupGoogle.size,
                                i
                            )
                        ) break
                        // Google Drive has no reachability check like checkNas here; the loop runs
                        // whenever isGoogleDriveLogin is set.
                        GoogleDriveHelper.uploadImages(
                            context,
                            image,
                            file,
                            context.getString(R.string.app_name)
                        )

                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (syncStrategy == 1) {
                            val path = image.compressedPath
                            if (path.isTreePath())
                                file.delete()
                        }
                    }

                    /***------- Uploading Images Complete -------***/
                    infoNotification("Uploading to Google Drive completed")
                }
            }
            if (isStopped) return
            /***-------  One Drive   -------***/
            if (isOneDriveLogin) {
                if (imagesToBackupOneDrive.isNotEmpty()) {
                    /***-------  Uploading images   -------***/
                    var oneDriveResult: Pair<Int, Any?>? = null
                    // The label lets a 401 leave the loop at once. oneDriveResult keeps the result
                    // of the last upload for the check after the loop.
                    loop@ for (i in imagesToBackupOneDrive.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Images")
                            return
                        }
                        val image = imagesToBackupOneDrive[i]


                        val file =
                            image.getBackUpFile(context, syncStrategy) ?: continue
                        if (!showNotification(
                                "Uploading To One Drive ${i + 1}/${imagesToBackupOneDrive.size}",
                                imagesToBackupOneDrive.size,
                                i
                            )
                        ) break
                        oneDriveResult = OneDriveHelper.uploadLargeImage(
                            context,
                            image,
                            file,
                            context.getString(R.string.app_name)
                        )
                        // A 401 in the first element of the result (HTTP Unauthorized) ends
                        // OneDrive uploads for this run. That item's backup file is deleted, and
                        // the sign-in prompt is shown after the loop.
                        if (oneDriveResult.first == 401) {
                            file.delete()
                            break@loop
                        }


                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (!isStopped && syncStrategy == 1) {
                            // Unlike the other drives, deletion here also requires that the worker
                            // was not stopped during the upload.
                            val path = image.compressedPath
                            if (path.isTreePath()) file.delete()
                        }
                    }

                    // If oneDriveResult is still null because every item lacked a backup file, the
                    // completion notice is shown.
                    if (oneDriveResult?.first == 401)
                        showOneDriveLogin()
                    else
                    /***------- Uploading Images Complete -------***/
                        infoNotification("Uploading to One Drive completed")
                }
            }
            if (isStopped) return
            /***-------  Drop Box   -------***/
            if (isDropBoxLogin) {
                if (imagesToBackupDropBox.isNotEmpty()) {
                    /***-------  Uploading images   -------***/
                    for (i in imagesToBackupDropBox.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Images")
                            return
                        }
                        val image = imagesToBackupDropBox[i]

                        val file =
                            image.getBackUpFile(context, syncStrategy) ?: continue
                        if (!showNotification(
                                "Uploading To DropBox ${i + 1}/${imagesToBackupDropBox.size}",
                                imagesToBackupDropBox.size,
                                i
                            )
                        ) break
                        // Dropbox uploads take no folder-name argument, unlike the NAS, Google
                        // Drive and OneDrive helpers.
                        DropBoxAPI.uploadImage(context, image, file)

                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (syncStrategy == 1) {
                            val path = image.compressedPath
                            if (path.isTreePath()) file.delete()
                        }
                    }

                    /***------- Uploading Images Complete -------***/
                    infoNotification("Uploading to DropBox completed")
                }
            }

            // The closing summary is posted only if the network is still usable; infoNotification
            // posts nothing once the worker is stopped.
            if (isNetworkSettingsOkay(context))
                if (imagesToBackupGoogle.isEmpty() && imagesToBackupOneDrive.isEmpty() && imagesToBackupNas.isEmpty() && imagesToBackupDropBox.isEmpty()) {
                    infoNotification("All images are already backup")
                } else {
                    infoNotification("Uploading Images To Drives Completed")
                }
        } else {
            infoNotification("Wifi not connected. Backup will be automatically start when wifi will connect")
        }

    }

    /**
     * Video counterpart of startBackupImages, with the same drive order, list building, per-item
     * checks and OneDrive 401 handling, using VideosRepo and VideoHelper. It does nothing when
     * scheduleFor is SCHEDULE_FOR_IMAGES.
     */
    suspend fun startBackupVideos() {
        if (AppDataHelper.scheduleFor == AppDataHelper.SCHEDULE_FOR_IMAGES) return
        if (!isNetworkSettingsOkay(context)) {
            infoNotification("Network Not Available To Upload Videos")
            return
        }
        if (isNetworkSettingsOkay(context)) {
            /***------- Checking Drives -------***/
            if (isStopped) return

            if (!isGoogleDriveLogin && !isOneDriveLogin && !isNasDriveLogin && !isDropBoxLogin) {
                infoNotification("No Account Available For Backup")
                return
            }

            /***-------  Loading videos   -------***/
            showNotification("Preparing For Video Backup", 100, indeterminate = true)
            val videosToBackupNas: List<Video>
            val videosToBackupGoogle: List<Video>
            val videosToBackupOneDrive: List<Video>
            val videosToBackupDropBox: List<Video>
            // As in the image path, each video above MIN_SIZE_TO_COMPRESS is looked up with
            // VideoHelper.getVideo and placed in every drive list whose backup flag is false.
            if (syncStrategy == 0 && outputOption == AppDataHelper.REPLACE_ORIGINAL) {
                val nasVideos = ArrayList<Video>()
                val googleVideos = ArrayList<Video>()
                val oneDriveVideos = ArrayList<Video>()
                val dropBoxVideos = ArrayList<Video>()
                for (video in VideosRepo.videos) {
                    if (video.originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS) {
                        val dbVideo = VideoHelper.getVideo(video)
                        if (!dbVideo.nasDriveBackup) {
                            nasVideos.add(dbVideo)
                        }
                        if (!dbVideo.googleBackup) {
                            googleVideos.add(dbVideo)
                        }
                        if (!dbVideo.oneDriveBackup) {
                            oneDriveVideos.add(dbVideo)
                        }
                        if (!dbVideo.dropBoxBackup) {
                            dropBoxVideos.add(dbVideo)
                        }
                    }
                }
                videosToBackupNas = nasVideos
                videosToBackupGoogle = googleVideos
                videosToBackupOneDrive = oneDriveVideos
                videosToBackupDropBox = dropBoxVideos
            } else {
                // Each VideoHelper getter is called once here, so each drive's list stays fixed
                // for the rest of the method.
                videosToBackupNas = VideoHelper.getCompressedNotBackedUpNasVideos()
                videosToBackupGoogle = VideoHelper.getCompressedNotBackedUpGoogleVideos()
                videosToBackupOneDrive = VideoHelper.getCompressedNotBackedUpOneDriveVideos()
                videosToBackupDropBox = VideoHelper.getCompressedNotBackedUpDropBoxVideos()
            }

            // Video backup ends here only when no drive has pending items.
            if (videosToBackupGoogle.isEmpty() && videosToBackupOneDrive.isEmpty() && videosToBackupNas.isEmpty() && videosToBackupDropBox.isEmpty()) {
                // Unlike startBackupImages, an empty set of lists posts a notice before returning.
                infoNotification("No Video Available For Backup")
                return
            }


            /***-------  NAS Drive   -------***/
            if (isStopped) return
            if (isNasDriveLogin && videosToBackupNas.isNotEmpty()) {
                if (NasDriveHelper.checkNas()) {
                    /***-------  Uploading videos   -------***/
                    for (i in videosToBackupNas.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Videos")
                            return
                        }
                        val video = videosToBackupNas[i]


                        val file =
                            video.getBackUpFile(context, syncStrategy) ?: continue
                        if (!showNotification(
                                "Uploading To NAS Drive ${i + 1}/${videosToBackupNas.size}",
                                videosToBackupNas.size,
                                i
                            )
                        ) break
                        NasDriveHelper.uploadVideos(
                            context,
                            video,
                            file,
                            context.getString(R.string.app_name)
                        )

                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (syncStrategy == 1) {
                            val path = video.compressedPath
                            if (path.isTreePath()) file.delete()
                        }
                    }

                    /***------- Uploading Videos Complete -------***/
                    infoNotification("Uploading to NAS completed")
                } else {
                    infoNotification("NAS not found in your network")
                }
            }
            if (isStopped) return
            /***-------  Google Drive   -------***/
            if (isGoogleDriveLogin) {
                if (videosToBackupGoogle.isNotEmpty()) {
                    /***-------  Uploading videos   -------***/
                    for (i in videosToBackupGoogle.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Images")
                            return
                        }
                        val video = videosToBackupGoogle[i]

                        val file =
                            video.getBackUpFile(context, syncStrategy) ?: continue
                        if (!showNotification(
                                "Uploading To Google Drive ${i + 1}/${videosToBackupGoogle.size}",
                                videosToBackupGoogle.size,
                                i
                            )
                        ) break
                        GoogleDriveHelper.uploadVideos(
                            context,
                            video,
                            file,
                            context.getString(R.string.app_name)
                        )

                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (syncStrategy == 1) {
                            val path = video.compressedPath
                            if (path.isTreePath()) file.delete()
                        }
                    }

                    /***------- Uploading Videos Complete -------***/
                    infoNotification("Uploading to Google Drive completed")
                }
            }
            if (isStopped) return
            /***-------  One Drive   -------***/
            if (isOneDriveLogin) {
                if (videosToBackupOneDrive.isNotEmpty()) {
                    /***-------  Uploading videos   -------***/
                    var oneDriveResult: Pair<Int, Any?>? = null
                    loop@ for (i in videosToBackupOneDrive.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Images")
                            return
                        }
                        val video = videosToBackupOneDrive[i]

                        val file =
                            video.getBackUpFile(context, syncStrategy) ?: continue
                        if (!showNotification(
                                "Uploading To One Drive ${i + 1}/${videosToBackupOneDrive.size}",
                                videosToBackupOneDrive.size,
                                i
                            )
                        ) break
                        // The first element of the returned pair is read as a status code.
                        oneDriveResult = OneDriveHelper.uploadLargeVideo(
                            context,
                            video,
                            file,
                            context.getString(R.string.app_name)
                        )
                        if (oneDriveResult.first == 401) {
                            file.delete()
                            break@loop
                        }

                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (!isStopped && syncStrategy == 1) {
                            val path = video.compressedPath
                            if (path.isTreePath()) file.delete()
                        }
                    }

                    // Only the result of the last attempted upload decides between the sign-in
                    // prompt and the completion notice.
                    if (oneDriveResult?.first == 401)
                        showOneDriveLogin()
                    else
                    /***------- Uploading Videos Complete -------***/
                        infoNotification("Uploading to One Drive completed")
                }
            }
            if (isStopped) return
            /***-------  Drop Box   -------***/
            if (isDropBoxLogin) {
                if (videosToBackupDropBox.isNotEmpty()) {
                    /***-------  Uploading videos   -------***/
                    for (i in videosToBackupDropBox.indices) {
                        if (!isNetworkSettingsOkay(context)) {
                            infoNotification("Network Not Available To Upload Images")
                            return
                        }
                        val video = videosToBackupDropBox[i]

                        val file =
                            video.getBackUpFile(context, syncStrategy) ?: continue
                        if (!showNotification(
                                "Uploading To DropBox ${i + 1}/${videosToBackupDropBox.size}",
                                videosToBackupDropBox.size,
                                i
                            )
                        ) break
                        DropBoxAPI.uploadVideo(context, video, file)

                        /***-------  If backup strategy is move and delete then delete file   -------***/
                        if (syncStrategy == 1) {
                            val path = video.compressedPath
                            if (path.isTreePath()) file.delete()
                        }
                    }

                    /***------- Uploading Videos Complete -------***/
                    infoNotification("Uploading to DropBox completed")
                }
            }

            // As for images, the summary is posted only if the network is still usable when all
            // drives are done.
            if (isNetworkSettingsOkay(context)) {
                if (
                    videosToBackupGoogle.isEmpty() &&
                    videosToBackupOneDrive.isEmpty() &&
                    videosToBackupNas.isEmpty() &&
                    videosToBackupDropBox.isEmpty()
                ) {
                    infoNotification("All images are already backup")
                } else {
                    infoNotification("Uploading Images To Drives Completed")
                }
            }
        } else {
            infoNotification("Wifi not connected. Backup will be automatically start when wifi will connect")
        }


    }

    /***-------  Checking drive connections   -------***/
    private fun checkDriveConnections() {
        // Returning early when stopped leaves all four flags false, so every later stage sees no
        // drive connected.
        if (isStopped) return
        /***-------  Checking Login   -------***/
        googleDrive =
            GoogleDrive(context, logger = { log(it) })
        // New GoogleDrive and OneDrive clients are built for each run, and both log through log.
        oneDrive =
            OneDrive(context, logger = { log(it) })

        /***------- Checking Account Available -------***/
        isGoogleDriveLogin = googleDrive.isSignIn(context)

        // OneDrive counts as connected only when the stored oneDriveConnected setting is true and
        // isSignInSync confirms a session. The setting is checked first, so isSignInSync is not
        // called when the setting is false.
        isOneDriveLogin = (AppDataHelper.oneDriveConnected && oneDrive.isSignInSync())

        isDropBoxLogin = DropBoxAPI.isLogin()

        // NAS counts as connected whenever a NAS configuration is stored; reachability is checked
        // later, through checkNas.
        isNasDriveLogin = AppDataHelper.nas != null
    }

    /***-------  Notification   -------***/
    private fun showNotification(
        message: String,
        max: Int = 0,
        current: Int = 0,
        indeterminate: Boolean = false
    ): Boolean {
        // Returns true after posting, and false without posting once the worker is stopped;
        // callers treat false as the signal to stop. setForegroundAsync runs the worker in the
        // foreground with this notification under NOTIFICATION_ID, so each call replaces the
        // previous progress text.
        return if (!isStopped) {
            notificationBuilder.setSmallIcon(R.drawable.ic_logo)
            notificationBuilder.setContentTitle(context.getString(R.string.app_name))
            notificationBuilder.setContentText(message)
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            notificationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
            // With the defaults, max 0 and indeterminate false, the progress bar is hidden.
            // Indeterminate true, used while the lists are prepared, shows a moving bar with no
            // count.
            notificationBuilder.setProgress(max, current, indeterminate)
            setForegroundAsync(ForegroundInfo(NOTIFICATION_ID, notificationBuilder.build()))
            true
        } else {
            false
        }
    }

    /**
     * Posts a standalone message that is dismissed on tap, unless the worker is stopped. The id is
     * random from 6000 to 9999 (nextInt excludes 10000), so messages never replace the progress
     * notification at 5001 or the OneDrive prompt at 5002. Two messages that draw the same id
     * replace each other.
     */
    private fun infoNotification(message: String) {
        if (!isStopped) {
            // The message is also printed to standard output.
            println("Notification : $message")
            val builder = NotificationCompat.Builder(context, "Default")
            builder.setSmallIcon(R.drawable.ic_logo)
            builder.setContentTitle(context.getString(R.string.app_name))
            builder.setContentText(message)
            builder.setAutoCancel(true)
            builder.setProgress(0, 0, false)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            builder.priority = NotificationCompat.PRIORITY_DEFAULT
            notificationManager.notify((Random.nextInt(6000, 10000)), builder.build())
        }
    }

    /***-------  Notification for login in to one drive   -------***/
    private fun showOneDriveLogin() {
        // The prompt opens ConnectOneDriveActivity. SINGLE_TOP with CLEAR_TOP reuses an existing
        // instance in the task and clears the activities above it, instead of stacking a new one.
        val intent = Intent(context, ConnectOneDriveActivity::class.java)
        intent.flags =
            (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Android 12 and later require a mutability flag; FLAG_IMMUTABLE exists from Android 6.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val msg =
            "Please Login In To Your One Drive Account By TAP HERE To Continue Backup"
        val builder = NotificationCompat.Builder(context, "Default")
        builder.setSmallIcon(R.drawable.ic_logo)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(msg)
        builder.setAutoCancel(true)
        builder.setProgress(0, 0, false)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg))
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        // Tapping the notification fires the pending intent, and the auto-cancel flag then removes
        // the notification.
        builder.setContentIntent(pendingIntent)
        // This method has no isStopped check, so the prompt is posted even for a stopped worker;
        // the fixed id keeps only one prompt visible.
        notificationManager.notify(NOTIFICATION_ONE_DRIVE_ID, builder.build())
    }
}
