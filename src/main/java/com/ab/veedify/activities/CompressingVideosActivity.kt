/*
 * Runs a batch compression of videos, optionally paired with uploading backups to whichever NAS,
 * Google Drive, OneDrive or Dropbox accounts are signed in, and then shows a summary screen.
 * startCompressing picks the videos in a background coroutine, refreshes the login flags, and,
 * based on sync strategy and output option, runs compression alone, upload then compress, or
 * compress then upload, before finishTask fills the result layout. The counters, size totals and
 * errorMessage are shared state written during the run and read once by finishTask. The stop
 * button sets finishJob, which both loops check before starting each item. The nested adapter
 * lists the videos handled so far.
 */
package com.ab.veedify.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R
import com.ab.veedify.ads.FbAds
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.background.VideoCompress
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Video
import com.ab.veedify.drives.dropbox.DropBoxAPI
import com.ab.veedify.drives.google.GoogleDrive
import com.ab.veedify.drives.google.GoogleDriveHelper
import com.ab.veedify.drives.nas.NasDriveHelper
import com.ab.veedify.drives.onedrive.OneDrive
import com.ab.veedify.drives.onedrive.OneDriveHelper
import com.ab.veedify.fragments.compressed.CompressedFragment
import com.ab.veedify.repos.NavigationRepo
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.utils.MemoryStatus.formatSize
import com.ab.veedify.utils.exceptionLog
import com.ab.veedify.utils.getBackUpFile
import com.ab.veedify.utils.getPermission
import com.ab.veedify.utils.glideSmall
import com.ab.veedify.utils.isNetworkSettingsOkay
import com.ab.veedify.utils.isTreePath
import com.ab.veedify.utils.log
import com.ab.veedify.utils.sendEvent
import com.ab.veedify.utils.showAnimation
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_compression.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompressingVideosActivity : AppCompatActivity() {
    /**
     * Sum of original sizes of successfully compressed videos only; finishTask pairs it with
     * compressedSize for the before/after bar.
     */
    private var totalSize: Long = 0
    private var compressedSize: Long = 0
    /**
     * Grows by originalSize minus compressedSize per success, e.g. a 100 MB video compressed to 40
     * MB adds 60 MB.
     */
    private var spaceSaved: Long = 0
    private var compressed: Int = 0
    private var compressionFailed: Int = 0
    /**
     * Counts videos the compressor reported as ALREADY_SMALL; finishTask appends this count to the
     * summary.
     */
    private var small: Int = 0
    /**
     * Rebuilt after every item as the leading part of the current batch, so the list grows as work
     * advances.
     */
    private var selectedVideosList: List<Video>? = null
    /**
     * Filled in onCreate; finishTask compares errorMessage with these strings to pick the result
     * layout.
     */
    private lateinit var NO_NETWORK: String
    private lateinit var ALL_COMPRESSED: String
    private lateinit var NO_COMPRESS: String
    private lateinit var NO_ACCOUNT: String
    /**
     * Incremented on the UI thread once per item started; used as the end index of the visible
     * sublist.
     */
    private var countCompressedVideos: Int = 0

    /**
     * Set by the stop button; each loop checks it before its next item, so an item already in
     * progress still completes.
     */
    var finishJob = false

    /**
     * These flags stay false unless checkDrivesConnections has run.
     */
    var isGoogleDriveLogin = false
    var isNasDriveLogin = false
    var isOneDriveLogin = false
    var isDropBoxLogin = false
    /**
     * Null means no error; otherwise one of the four strings above, and finishTask shows it in
     * place of the compressed count.
     */
    var errorMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compression)
        FirebaseAnalytics.getInstance(this).logEvent("VideoCompression", null)

        NO_NETWORK = getString(R.string.waiting_for_connection)
        ALL_COMPRESSED = getString(R.string.all_videos_already_compressed)
        NO_COMPRESS = getString(R.string.no_videos_to_compress)
        NO_ACCOUNT = getString(R.string.no_account_login)
        sendEvent(this, "compress_videos")
        // The button disables itself, so only the first press counts; the background loops read
        // the flag.
        stopCompressing.setOnClickListener {
            finishJob = true
            stopCompressing.isEnabled = false
            stopCompressing.text = getString(R.string.stopping)
        }

        // Work starts only from getPermission's callback.
        getPermission {
            startCompressing()
        }
    }

    private fun startCompressing() {
        GlobalScope.launch(Dispatchers.IO) {
            // The FromSelection extra chooses between the current selection and the full video
            // list.
            val fromSelection = intent.getBooleanExtra("FromSelection", false)
            val videos = if (fromSelection)
                // The !! throws if the selection LiveData holds no value yet.
                VideosRepo.selectedVideos.value!!
            else
                VideosRepo.getVideos()

            // Waits one second, then keeps videos that VideoHelper has no record of and whose size
            // is strictly above MIN_SIZE_TO_COMPRESS, so a video exactly at the limit is skipped.
            suspend fun compressWhenIdle() {
                delay(1000)
                val videosToCompress = arrayListOf<Video>()
                videos.forEach { item ->
                    if (VideoHelper.exists(item).not()) {
                        if (item.originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS)
                            videosToCompress.add(item)
                    }
                }
                if (videosToCompress.isEmpty())
                    errorMessage = ALL_COMPRESSED
                else compressVideos(videosToCompress)
            }

            // Uses the stored record to skip already-compressed videos, but the list keeps the
            // original items. Compression runs only if uploadVideos returns true, which also
            // happens after a stop; compressVideos then returns at once because finishJob is set.
            suspend fun uploadThenCompress() {
                val videosToCompress = arrayListOf<Video>()
                videos.forEach { item ->
                    val updatedVideo = VideoHelper.getVideo(item)
                    if (updatedVideo.originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS) {
                        if (updatedVideo.compressed.not())
                            videosToCompress.add(item)
                    }
                }
                if (videosToCompress.isEmpty())
                    errorMessage = ALL_COMPRESSED
                else {
                    val uploaded = uploadVideos(videosToCompress)
                    if (uploaded)
                        compressVideos(videosToCompress)
                }
            }

            // Mirrors uploadThenCompress in reverse order; uploads are skipped when compressVideos
            // returns false, i.e. when its filtered list is empty.
            suspend fun compressThenUpload() {
                val videosToCompress = arrayListOf<Video>()
                videos.forEach { item ->
                    val updatedVideo = VideoHelper.getVideo(item)
                    if (updatedVideo.originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS) {
                        if (updatedVideo.compressed.not())
                            videosToCompress.add(item)
                    }
                }
                if (videosToCompress.isEmpty())
                    errorMessage = ALL_COMPRESSED
                else {
                    val compressed = compressVideos(videosToCompress)
                    if (compressed)
                        uploadVideos(videosToCompress)
                }
            }

            // Without any logged-in drive only compression runs; otherwise the sync strategy decides the order.
            if (
                (AppDataHelper.syncStrategy == 0 && AppDataHelper.outputOption == AppDataHelper.REPLACE_ORIGINAL)
                || (AppDataHelper.syncStrategy == 0 && AppDataHelper.outputOption == AppDataHelper.KEEP_ORIGINAL)
            ) {
                // The login flags must be refreshed before the branch below reads them.
                checkDrivesConnections()
                if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin)
                    uploadThenCompress()
                else compressWhenIdle()

            } else if (AppDataHelper.syncStrategy == 1 && AppDataHelper.outputOption == AppDataHelper.KEEP_ORIGINAL) {
                checkDrivesConnections()
                if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin)
                    compressThenUpload()
                else compressWhenIdle()

            } else if (AppDataHelper.syncStrategy == 1 && AppDataHelper.outputOption == AppDataHelper.REPLACE_ORIGINAL) {
                checkDrivesConnections()
                if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin)
                    compressThenUpload()
                else compressWhenIdle()

            } else {
                // Any other strategy/output combination only compresses and never checks drives.
                compressWhenIdle()
            }
            // Runs after every path, including those that only set errorMessage.
            finishTask()
        }
    }

    /**
     * Blocking call made from the IO coroutine. Returns false only when nothing is left to
     * compress; a stop or per-item failures still return true.
     */
    fun compressVideos(videosToProcess: ArrayList<Video>): Boolean {
        var videosToCompress = videosToProcess
        // With strategy 0 and REPLACE_ORIGINAL, each video is reloaded and kept only if it is
        // above the size limit and isBackedUp accepts it under the current login flags.
        if (AppDataHelper.syncStrategy == 0 && AppDataHelper.outputOption == AppDataHelper.REPLACE_ORIGINAL) {
            // Only videos that are already backed up to a logged-in drive get compressed
            videosToCompress = videosToCompress.mapNotNull {
                val video = VideoHelper.getVideo(it)
                if (video.originalSize > VideosRepo.MIN_SIZE_TO_COMPRESS &&
                        video.isBackedUp(
                            isNasDriveLogin,
                            isGoogleDriveLogin,
                            isOneDriveLogin,
                            isDropBoxLogin
                        )
                ) video else null
            } as ArrayList<Video>
        }

        // An empty list here also covers the case where the filter above removed everything.
        if (videosToCompress.isEmpty()) {
            errorMessage = NO_COMPRESS
            return false
        }
        videosToCompress.forEachIndexed { index, item ->
            if (finishJob) return true
            // UI work is posted, so the counter increments on the UI thread in item order.
            runOnUiThread {
                progressText.text = (index + 1).toString() + "/" + videosToCompress.size
                currentImage.glideSmall(item.originalPath)
                operationText.text = getString(R.string.compressing)
                currentFileIcon.setImageResource(R.drawable.videoicon)
                filesize.text = formatSize(item.originalSize)
                videoDuration.visibility = View.VISIBLE
                videoDuration.text = VideosRepo.convertDuration(item.originalPath)
                fileName.text = item.originalName
                countCompressedVideos += 1
            }
            try {
                // compressVideo returns the updated video with a status and reports progress as a
                // percentage through the callback.
                val (result, resultStatus) = VideoCompress.compressVideo(
                    this@CompressingVideosActivity,
                    item
                ) { percent ->
                    runOnUiThread {
                        progress.isIndeterminate = false
                        // 99.99.toInt() is 99, so the bar's maximum is 99 and a reported 50.7
                        // percent shows as 50.
                        progress.max = 99.99.toInt()
                        progress.progress = percent.toInt()
                    }
                }
                // A status outside these three cases is counted nowhere.
                when (resultStatus) {
                    ImageCompress.ALREADY_SMALL -> {
                        small += 1
                    }
                    ImageCompress.COMPRESSED_SUCCESSFULLY -> {
                        compressed += 1
                        totalSize += item.originalSize
                        // Assumes a successful result always carries compressedSize; e.g. 100 MB
                        // to 40 MB adds 100 to totalSize and 40 to compressedSize.
                        compressedSize += result.compressedSize!!
                        spaceSaved += item.originalSize - result.compressedSize!!
                    }
                    ImageCompress.COMPRESSION_FAILED -> {
                        compressionFailed += 1
                    }
                }
            } catch (e: Exception) {
                // An exception counts as a failure and the loop moves on to the next video.
                compressionFailed += 1
                exceptionLog("Compression Activity : Compress Error", e)
            }
            runOnUiThread {
                selectedVideosList = videosToCompress

                // After the third item countCompressedVideos is 3, so the first three videos of
                // the batch are shown; the adapter is replaced each time.
                selectedVideosList =
                    (selectedVideosList as ArrayList<Video>).subList(0, countCompressedVideos)

                val adapter = CompressedVideosAdapter(selectedVideosList)
                compressedFilesRecyclerview.layoutManager = LinearLayoutManager(this)
                compressedFilesRecyclerview.adapter = adapter
            }
        }
        return true
    }

    /**
     * Returns false when no account is signed in or the network drops mid-run; a stop or per-item
     * upload exceptions still return true.
     */
    suspend fun uploadVideos(videosToProcess: ArrayList<Video>): Boolean =
        withContext(Dispatchers.IO) {
            val syncStrategy = AppDataHelper.syncStrategy

            if (
                isNasDriveLogin.not() && isGoogleDriveLogin.not()
                && isOneDriveLogin.not() && isDropBoxLogin.not()
            ) {
                errorMessage = NO_ACCOUNT
                return@withContext false
            }

            // progress is set to the zero-based index, so with five videos the bar reads 4 of 5
            // while the last one uploads.
            videosToProcess.forEachIndexed { index, item ->
                if (finishJob) return@withContext true
                // The network is checked before each video; a failure ends the whole run and
                // leaves the remaining videos untouched.
                if (isNetworkSettingsOkay(this@CompressingVideosActivity).not()) {
                    errorMessage = NO_NETWORK
                    return@withContext false
                }
                // Reloading gives the current per-drive backup flags, so drives already holding
                // the video are skipped.
                val video = VideoHelper.getVideo(item)
                runOnUiThread {
                    progress.isIndeterminate = false
                    progress.max = videosToProcess.size
                    progress.progress = index
                    progressText.text = (index + 1).toString() + "/" + videosToProcess.size
                    operationText.text = getString(R.string.uploading)

                    currentImage.glideSmall(video.originalPath)
                    currentFileIcon.setImageResource(R.drawable.videoicon)
                    filesize.text = formatSize(video.originalSize)

                    operationText.text = getString(R.string.uploading)
                    fileName.text = video.originalName
                }
                try {
                    // Each drive is handled independently, so one video can be uploaded to several
                    // drives in one pass.
                    if (isNasDriveLogin) {
                        if (video.nasDriveBackup.not()) {
                            // NAS reachability is tested per video, since checkDrivesConnections
                            // only checks that a NAS configuration exists.
                            val connected = NasDriveHelper.checkNas()
                            if (connected) {
                                // getBackUpFile chooses the file for the sync strategy; a null
                                // result skips this drive for the video.
                                val file =
                                    video.getBackUpFile(
                                        this@CompressingVideosActivity,
                                        syncStrategy
                                    )
                                if (file != null) {
                                    val albumName = getString(R.string.app_name)
                                    NasDriveHelper.uploadVideos(
                                        this@CompressingVideosActivity,
                                        video,
                                        file,
                                        albumName
                                    )
                                    // Under strategy 1, when compressedPath is a tree path, the
                                    // file from getBackUpFile is deleted after the upload; each
                                    // drive asks for its own file for this reason.
                                    if (syncStrategy == 1) {
                                        if (video.compressedPath.isTreePath())
                                            file.delete()
                                    }
                                }
                            } else println("NAS CONNECTED BUT NOT FOUND")
                        }
                    }

                    if (isGoogleDriveLogin) {
                        if (video.googleBackup.not()) {
                            val file =
                                video.getBackUpFile(
                                    this@CompressingVideosActivity,
                                    syncStrategy
                                )
                            if (file != null) {
                                val albumName = getString(R.string.app_name)
                                GoogleDriveHelper.uploadVideos(
                                    this@CompressingVideosActivity,
                                    video,
                                    file,
                                    albumName
                                )
                                if (syncStrategy == 1) {
                                    if (video.compressedPath.isTreePath())
                                        file.delete()
                                }
                            }
                        }
                    }

                    if (isOneDriveLogin) {
                        if (video.oneDriveBackup.not()) {
                            val file =
                                video.getBackUpFile(
                                    this@CompressingVideosActivity,
                                    syncStrategy
                                )
                            if (file != null) {
                                val albumName = getString(R.string.app_name)
                                OneDriveHelper.uploadLargeVideo(
                                    this@CompressingVideosActivity,
                                    video,
                                    file,
                                    albumName
                                )
                                if (syncStrategy == 1) {
                                    if (video.compressedPath.isTreePath())
                                        file.delete()
                                }

                            }
                        }
                    }

                    if (isDropBoxLogin) {
                        if (video.dropBoxBackup.not()) {
                            val file =
                                video.getBackUpFile(
                                    this@CompressingVideosActivity,
                                    syncStrategy
                                )
                            if (file != null) {
                                DropBoxAPI.uploadVideo(this@CompressingVideosActivity, video, file)
                                if (syncStrategy == 1) {
                                    if (video.compressedPath.isTreePath())
                                        file.delete()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // An exception stops the remaining drives for this video only; the loop
                    // continues with the next one.
                    exceptionLog("Compression Activity : Compress Error", e)
                }
            }
            return@withContext true
        }

    /**
     * Runs on IO. OneDrive needs both the stored connected flag and a synchronous sign-in check,
     * and NAS counts as signed in whenever a configuration is stored.
     */
    suspend fun checkDrivesConnections() {
        withContext(Dispatchers.IO) {
            val googleDrive = GoogleDrive(this@CompressingVideosActivity, onFailure = { log(it) })
            val oneDrive = OneDrive(this@CompressingVideosActivity, onFailure = { log(it) })
            isGoogleDriveLogin = googleDrive.isSignIn(this@CompressingVideosActivity)
            isOneDriveLogin = AppDataHelper.oneDriveConnected && oneDrive.isSignInSync()
            isDropBoxLogin = DropBoxAPI.isLogin()
            isNasDriveLogin = AppDataHelper.nas != null
        }
    }

    /**
     * Switches the screen from progress to results and builds the summary text from the counters
     * and errorMessage.
     */
    fun finishTask() {
        runOnUiThread {
            try {
                compressingLayout.visibility = View.GONE
                compressionResultLayout.visibility = View.VISIBLE
                // Missing account or network shows a warning icon; nothing to compress only hides
                // the progress section.
                if (arrayOf(NO_ACCOUNT, NO_NETWORK).contains(errorMessage)) {
                    finishIcon.setImageResource(R.drawable.ic_warning)
                    progressLayout.visibility = View.GONE
                } else if (arrayOf(NO_COMPRESS, ALL_COMPRESSED).contains(errorMessage)) {
                    progressLayout.visibility = View.GONE
                }

                photosCompressedTv.text =
                    errorMessage ?: (compressed.toString() + " " +
                            getString(R.string.videos_compressed))

                mbsSaved.text = "${formatSize(spaceSaved)} " + getString(R.string.saved)
                // Notes are appended in turn, e.g. "3 videos compressed (2 already small)" then a
                // new line with the failure count.
                if (small > 0)
                    photosCompressedTv.text =
                        photosCompressedTv.text.toString() + " " +
                                "($small ${getString(R.string.already_small)})"
                if (compressionFailed > 0) {
                    photosCompressedTv.text =
                        photosCompressedTv.text.toString() + "\n" +
                                "$compressionFailed ${getString(R.string.failed)}"
                }
                beforeSizeTv.text = formatSize(totalSize)
                afterSizeTv.text = formatSize(compressedSize)

                // Percentage of the original total that remains, e.g. 40 of 100 gives 40; with no
                // successes 0/0 is NaN, which toInt turns into 0.
                progressBarCompressed.progress =
                    ((compressedSize.toDouble() / totalSize.toDouble()) * 100).toInt()

                btnsLayout.visibility = View.VISIBLE

                // The interstitial is shown first and the activity finishes from its callback.
                doneButton.setOnClickListener { FbAds.showInterstitial { finish() } }
                // Sends the app to the compressed-files screen before closing.
                openButton.setOnClickListener {
                    CompressedFragment.ShowImageFragment.isFirst = false
                    NavigationRepo.setCompressedFragment()
                    finish()
                }
                finishIcon.showAnimation(1500)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs even if the UI update throws, so the selection is always cleared and the
                // video list refreshed.
                VideosRepo.selectedVideos.postValue(arrayListOf())
                VideosRepo.updateVideosAsync()
            }
        }
    }

    /**
     * Back requests a stop through the same click handler instead of closing the activity.
     */
    override fun onBackPressed() {
        stopCompressing.performClick()
    }

    /**
     * The list is nullable, but getItemCount and onBindViewHolder dereference it with !!, so it
     * must not be null once attached.
     */
    class CompressedVideosAdapter(val selectedVideoList: List<Video>?) :
        RecyclerView.Adapter<CompressedVideosAdapter.ViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.recycler_compressed_video, viewGroup, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val video = selectedVideoList!![position]
            viewHolder.fileThumbnail.glideSmall(video.originalPath)
            viewHolder.currentFileName.text = video.originalName
            viewHolder.currentFileSizeBeforeCompression.text =
                formatSize(video.originalSize)
            // Only videos with a known compressedSize get the after-size text and bar.
            if (video.compressedSize != null) {
                viewHolder.currentFileSizeAfterCompression.text =
                    formatSize(video.compressedSize!!)
                // Bar shows compressed size as a percentage of the original, e.g. 30 MB of 120 MB
                // gives 25.
                viewHolder.currentFileProgressAfterCompression.progress =
                    ((video.compressedSize!!.toDouble() / video.originalSize.toDouble()) * 100).toInt()
            }
        }

        override fun getItemCount(): Int {
            return selectedVideoList!!.size
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val fileThumbnail: ImageView = view.findViewById(R.id.fileThumbnail)
            val currentFileName: TextView = view.findViewById(R.id.currentFileName)
            val currentFileSizeBeforeCompression: TextView =
                view.findViewById(R.id.currentFileSizeBeforeCompression)
            val currentFileSizeAfterCompression: TextView =
                view.findViewById(R.id.currentFileSizeAfterCompression)
            val currentFileProgressBeforeCompression: ProgressBar =
                view.findViewById(R.id.currentFileProgressBeforeCompression)
            val currentFileProgressAfterCompression: ProgressBar =
                view.findViewById(R.id.currentFileProgressAfterCompression)
        }
    }
}
