/*
 * Runs one image-compression job and then shows its summary. It picks the images worth
 * compressing, may back them up to whichever NAS or cloud drives are signed in, compresses them,
 * and then shows the result. onCreate loads the message strings and asks for permission, and
 * startCompressing then launches one IO coroutine. That coroutine picks the upload and compress
 * order from AppDataHelper.syncStrategy and outputOption, then calls finishTask. The job writes to
 * the counters, size totals and errorMessage held in the activity's fields, and finishTask reads
 * them once to build the result screen, while finishJob is the stop flag checked before each
 * image.
 */
package com.ab.veedify.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R
import com.ab.veedify.ads.FbAds
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.drives.dropbox.DropBoxAPI
import com.ab.veedify.drives.google.GoogleDrive
import com.ab.veedify.drives.google.GoogleDriveHelper
import com.ab.veedify.drives.nas.NasDriveHelper
import com.ab.veedify.drives.onedrive.OneDrive
import com.ab.veedify.drives.onedrive.OneDriveHelper
import com.ab.veedify.fragments.compressed.CompressedFragment
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.repos.NavigationRepo
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.utils.MemoryStatus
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State lives in plain fields that the IO coroutine writes and the UI-thread blocks posted with
 * runOnUiThread read, so no value here is reset between steps of one job.
 */
class CompressingImagesActivity : AppCompatActivity() {
    /**
     * Incremented inside the UI-thread block of each compression iteration; the results list is
     * cut with subList(0, countCompressedImages), so it sets how many processed images are listed.
     */
    private var countCompressedImages = 0
    /**
     * Number of images whose status was COMPRESSED_SUCCESSFULLY; finishTask shows it only when
     * errorMessage is null.
     */
    var compressed: Int = 0
    /**
     * These three sums grow only on a successful compression. For example, a 4,000,000-byte image
     * compressed to 1,000,000 bytes adds 4,000,000 to totalSize, 1,000,000 to compressedSize and
     * 3,000,000 to spaceSaved.
     */
    var spaceSaved: Long = 0
    var compressedSize: Long = 0
    var totalSize: Long = 0
    /**
     * Set by the Stop button and checked only at the top of each upload or compress iteration, so
     * the image in progress finishes before the loop breaks.
     */
    var finishJob = false
    /**
     * Counts both COMPRESSION_FAILED results and exceptions thrown during one image's compression.
     */
    var compressionFailed: Int = 0
    /**
     * Null means a normal finish; otherwise it holds one of the four message strings below, and
     * finishTask compares against them by value to choose the icon and layout. A later write
     * replaces an earlier one.
     */
    var errorMessage: String? = null
    private var selectedImagesList: List<Image>? = null
    var small: Int = 0
    /**
     * These four flags are filled by checkDrivesConnections and then read by uploadImages and by
     * the backup filter in compressImages.
     */
    var isGoogleDriveLogin: Boolean = false
    var isOneDriveLogin: Boolean = false
    var isNasDriveLogin: Boolean = false
    var isDropBoxLogin: Boolean = false
    /**
     * Loaded from resources in onCreate before permission is requested, because the coroutine and
     * finishTask read them and lateinit throws if they are read unset.
     */
    lateinit var NO_NETWORK: String
    lateinit var ALL_COMPRESSED: String
    lateinit var NO_COMPRESS: String
    lateinit var NO_ACCOUNT: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compression)

        FirebaseAnalytics.getInstance(this).logEvent("ImageCompression", null)
        NO_NETWORK = getString(R.string.waiting_for_connection)
        ALL_COMPRESSED = getString(R.string.all_images_already_compressed)
        NO_COMPRESS = getString(R.string.no_images_to_compress)
        NO_ACCOUNT = getString(R.string.no_account_login)
        sendEvent(this, "compress_images")

        // Stop disables itself and shows a stopping label, but it does not end the coroutine; the
        // job still runs finishTask after the current image.
        val stopCompressing = findViewById<Button>(R.id.stopCompressing)
        stopCompressing.setOnClickListener {
            finishJob = true
            findViewById<Button>(R.id.stopCompressing).isEnabled = false
            findViewById<Button>(R.id.stopCompressing).text = getString(R.string.stopping)
        }
//    Compression starts once the permission is granted
        getPermission {
            startCompressing()
        }
    }

    /**
     * The work runs on GlobalScope with Dispatchers.IO, so it is not tied to the activity's
     * lifecycle. With the FromSelection extra set to true the source is ImagesRepo.selectedImages,
     * and the !! throws if that value is null; otherwise ImagesRepo.images is used.
     */
    private fun startCompressing() {
        GlobalScope.launch(Dispatchers.IO) {
            val images = if (intent.getBooleanExtra("FromSelection", false)) ImagesRepo.selectedImages.value!! else ImagesRepo.images
            // The four branches pair up. syncStrategy 0 with either output option uploads before
            // compressing, and syncStrategy 1 with either option compresses before uploading. Any
            // other combination only compresses, and in every branch no signed-in drive also means
            // compress only.
            if (AppDataHelper.syncStrategy == 0 && AppDataHelper.outputOption == AppDataHelper.REPLACE_ORIGINAL) {
                checkDrivesConnections()
//                If connected to any drive, upload the images and then compress them
                if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {
                    uploadAndCompress(images)
                } else {
//                    Without any drive connection we only compress
                    compressPendingAfterDelay(images)
                }
            }
            else if (AppDataHelper.syncStrategy == 0 && AppDataHelper.outputOption == AppDataHelper.KEEP_ORIGINAL) {
                checkDrivesConnections()
//                If connected to any drive, upload the images and then compress them
                if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {
                    uploadAndCompress(images)
                } else {
//                    Without any drive connection we only compress
                    compressPendingAfterDelay(images)
                }
            }
            else if (AppDataHelper.syncStrategy == 1 && AppDataHelper.outputOption == AppDataHelper.KEEP_ORIGINAL) {
                checkDrivesConnections()
//                If connected to any drive, compress the images and then upload them
                if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {
                    compressAndUpload(images)
                } else {
//                    Without any drive connection we only compress
                    compressPendingAfterDelay(images)
                }
            } else if (AppDataHelper.syncStrategy == 1 && AppDataHelper.outputOption == AppDataHelper.REPLACE_ORIGINAL) {
                checkDrivesConnections()
//                If connected to any drive, compress the images and then upload them
                if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {
                    compressAndUpload(images)
                } else {
//                    Without any drive connection we only compress
                    compressPendingAfterDelay(images)
                }
            } else {
                compressPendingAfterDelay(images)
            }
            // Reached after every branch, including ones that stopped early with errorMessage set
            // or because finishJob was set.
            finishTask()
        }

    }

    /**
     * Compress-only path. After a one-second delay it keeps the images that ImageHelper.exists
     * reports as absent, unlike the other two paths, which test the stored compressed flag.
     */
    private suspend fun compressPendingAfterDelay(images: List<Image>) {
        delay(1000)
        val onlyCompress = ArrayList<Image>()
        for (i in images.indices) {
            val image = images[i]
            // The size test is strict, so an image whose originalSize equals MIN_SIZE_TO_COMPRESS
            // is skipped.
            if (!ImageHelper.exists(image) && image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                onlyCompress.add(image)
            }
        }
        // An empty input list also ends here, so it reports ALL_COMPRESSED rather than
        // NO_COMPRESS.
        if (onlyCompress.isEmpty()) {
            errorMessage = ALL_COMPRESSED
        } else {
            compressImages(onlyCompress)
        }
    }

    /**
     * It filters on the stored record from ImageHelper.getImage but adds the list's own item.
     * Compression runs only when uploadImages returns true. A Stop press during upload still
     * returns true, and compressImages' loop then breaks at once because finishJob stays set.
     */
    private suspend fun uploadAndCompress(images: List<Image>) {
        val onlyCompress = ArrayList<Image>()
        for (i in images.indices) {
            val image = ImageHelper.getImage(images[i])
            if (!image.compressed && image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                onlyCompress.add(images[i])
            }
        }

        if (onlyCompress.isEmpty()) {
            errorMessage = ALL_COMPRESSED
        } else {
            val result = uploadImages(onlyCompress)
            if (result) {
                compressImages(onlyCompress)
            }
        }
    }

    /**
     * It uses the same filter as uploadAndCompress. The upload runs whenever compressImages
     * returns true, which happens if any image was left to process, even if every compression
     * failed or Stop cut the loop short.
     */
    private suspend fun compressAndUpload(images: List<Image>) {
        val onlyCompress = ArrayList<Image>()
        for (i in images.indices) {
            val image = ImageHelper.getImage(images[i])
            if (!image.compressed && image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                onlyCompress.add(images[i])
            }
        }
        if (onlyCompress.isEmpty()) {
            errorMessage = ALL_COMPRESSED
        } else {
            val res = compressImages(onlyCompress)
            if (res)
                uploadImages(onlyCompress)
        }
    }

    /**
     * Recomputes all four flags on each call. OneDrive needs both the stored oneDriveConnected
     * setting and a synchronous sign-in check, and && skips isSignInSync when the setting is
     * false. NAS counts as signed in whenever AppDataHelper.nas is non-null, without contacting
     * it.
     */
    suspend fun checkDrivesConnections() {
        withContext(Dispatchers.IO) {
            val googleDrive = GoogleDrive(this@CompressingImagesActivity, null, {
                log(it)
            })
            val oneDrive = OneDrive(this@CompressingImagesActivity, null, {
                log(it)
            })
            isGoogleDriveLogin = googleDrive.isSignIn(this@CompressingImagesActivity)
            isOneDriveLogin = AppDataHelper.oneDriveConnected && oneDrive.isSignInSync()
            isDropBoxLogin = DropBoxAPI.isLogin()
            isNasDriveLogin = (AppDataHelper.nas != null)
        }
    }

    /**
     * Returns false with NO_ACCOUNT when no flag is set. It also returns false with NO_NETWORK as
     * soon as isNetworkSettingsOkay fails for an image, leaving the remaining images untouched.
     * Otherwise it returns true, also after a stop. Each image's record is re-read so that its
     * per-drive backup flags are current.
     */
    suspend fun uploadImages(imagesToProcess: ArrayList<Image>) = withContext(Dispatchers.IO) {
        val syncStrategy = AppDataHelper.syncStrategy
        if (isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) {
            for (i in imagesToProcess.indices) {
                if (finishJob) {
                    break
                }
                if (isNetworkSettingsOkay(this@CompressingImagesActivity)) {
                    val image = ImageHelper.getImage(imagesToProcess[i])
                    // The bar uses the zero-based index while the text is one-based; the third of
                    // 10 images sets progress 2 and text "3/10".
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.progress).isIndeterminate = false
                        findViewById<ProgressBar>(R.id.progress).max =
                            imagesToProcess.size

                        findViewById<ProgressBar>(R.id.progress).progress = i
                        findViewById<TextView>(R.id.progressText).text = "${i + 1}/${imagesToProcess.size}"
                        findViewById<TextView>(R.id.operationText).text = getString(R.string.uploading)
                        findViewById<ImageView>(R.id.currentImage).glideSmall(image.originalPath)
                        findViewById<ImageView>(R.id.currentFileIcon).setImageResource(R.drawable.imageicon)
                        findViewById<TextView>(R.id.filesize).text =
                            MemoryStatus.formatSize(image.originalSize)
                        findViewById<TextView>(R.id.operationText).text = getString(R.string.uploading)
                        findViewById<TextView>(R.id.fileName).text = image.originalName
                    }
                    // One try covers all four drives, so an exception from one drive skips the
                    // later drives for this image. The exception is only logged and does not
                    // change the return value.
                    try {
                        if (isNasDriveLogin && !image.nasDriveBackup) {
                            // NAS alone is probed with checkNas before the upload; if the probe
                            // fails, only a console line is printed and the other drives are still
                            // tried.
                            if (NasDriveHelper.checkNas()) {
                                // getBackUpFile takes syncStrategy into account; a null result
                                // means nothing is uploaded to this drive for this image.
                                val backUpFile = image.getBackUpFile(this@CompressingImagesActivity, syncStrategy)
                                if (backUpFile != null) {
                                    NasDriveHelper.uploadImages(this@CompressingImagesActivity, image, backUpFile, getString(R.string.app_name))
                                    // With syncStrategy 1 and a compressedPath that passes
                                    // isTreePath, the file is deleted after this drive's upload.
                                    // Each later drive calls getBackUpFile again rather than
                                    // reusing this object.
                                    if (syncStrategy == 1 && image.compressedPath.isTreePath()) {
                                        backUpFile.delete()
                                    }
                                }
                            } else {
                                println("NAS CONNECTED BUT NOT FOUND")
                            }
                        }

                        if (isGoogleDriveLogin && !image.googleBackup) {
                            val backUpFile = image.getBackUpFile(this@CompressingImagesActivity, syncStrategy)
                            if (backUpFile != null) {
                                GoogleDriveHelper.uploadImages(this@CompressingImagesActivity, image, backUpFile, getString(R.string.app_name))
                                if (syncStrategy == 1 && image.compressedPath.isTreePath()) {
                                    backUpFile.delete()
                                }
                            }
                        }

                        if (isOneDriveLogin && !image.oneDriveBackup) {
                            val backUpFile = image.getBackUpFile(this@CompressingImagesActivity, syncStrategy)
                            if (backUpFile != null) {
                                OneDriveHelper.uploadLargeImage(
                                    this@CompressingImagesActivity, image,
                                    backUpFile,
                                    getString(R.string.app_name)
                                )
                                if (syncStrategy == 1 && image.compressedPath.isTreePath()) {
                                    backUpFile.delete()
                                }
                            }
                        }

                        if (isDropBoxLogin && !image.dropBoxBackup) {
                            val backUpFile = image.getBackUpFile(this@CompressingImagesActivity, syncStrategy)
                            if (backUpFile != null) {
                                DropBoxAPI.uploadImage(this@CompressingImagesActivity, image, backUpFile)
                                if (syncStrategy == 1 && image.compressedPath.isTreePath()) {
                                    backUpFile.delete()
                                }
                            }
                        }

                    } catch (e: Exception) {
                        exceptionLog("Compression Activity : Compress Error", e)
                    }
                } else {
                    errorMessage = NO_NETWORK
                    return@withContext false
                }
            }
        } else {
            errorMessage = NO_ACCOUNT
            return@withContext false
        }
        return@withContext true
    }

    /**
     * Not a suspend function: it runs on the caller's IO thread and blocks on each ImageCompress
     * call. It returns false with NO_COMPRESS only when nothing is left to process; otherwise it
     * returns true whatever the results of each image.
     */
    fun compressImages(images: ArrayList<Image>): Boolean {
        var imagesToProcess = images
        // For syncStrategy 0 with REPLACE_ORIGINAL, only images whose stored record passes
        // isBackedUp for the current login flags are kept. The rest are dropped without being
        // counted as failed or small, and the kept entries are the fetched records, not the items
        // passed in.
        if (AppDataHelper.syncStrategy == 0 && AppDataHelper.outputOption == AppDataHelper.REPLACE_ORIGINAL) {
            val backedUpImages = ArrayList<Image>()
            for (i in images.indices) {
                val image = ImageHelper.getImage(images[i])
                if (image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS && image.isBackedUp(
                        isNasDriveLogin,
                        isGoogleDriveLogin,
                        isOneDriveLogin,
                        isDropBoxLogin
                    )
                ) {
                    backedUpImages.add(image)
                }
            }
            imagesToProcess = backedUpImages
        }
        if (imagesToProcess.isEmpty()) {
            errorMessage = NO_COMPRESS
            return false
        }

        // Each iteration posts the UI update, compresses, counts the result, then posts a rebuilt
        // results list.
        for (i in imagesToProcess.indices) {
            if (finishJob) {
                break
            }
            val image = imagesToProcess[i]
            // countCompressedImages rises inside this posted block, so it counts posted UI updates
            // that have run, not finished compressions.
            runOnUiThread {
                findViewById<ProgressBar>(R.id.progress).isIndeterminate = false
                findViewById<ProgressBar>(R.id.progress).max = imagesToProcess.size
                findViewById<ProgressBar>(R.id.progress).progress = i
                findViewById<TextView>(R.id.progressText).text = "${i + 1}/${imagesToProcess.size}"
                findViewById<ImageView>(R.id.currentImage).glideSmall(image.originalPath)
                findViewById<ImageView>(R.id.currentFileIcon).setImageResource(R.drawable.imageicon)
                findViewById<TextView>(R.id.filesize).text = MemoryStatus.formatSize(image.originalSize)
                findViewById<TextView>(R.id.operationText).text = getString(R.string.compressing)
                findViewById<TextView>(R.id.fileName).text = image.originalName
                ++countCompressedImages
            }
            try {
                // totalSize and compressedSize count only images that were actually shrunk.
                val beforeSize = image.originalSize
                // The returned pair holds the updated Image first and a status code second. A
                // status other than the three handled below falls through the when without being
                // counted anywhere.
                val pair = ImageCompress.compressImage(this, image)
                when (pair.second) {
                    ImageCompress.COMPRESSION_FAILED -> compressionFailed++
                    ImageCompress.ALREADY_SMALL -> small++
                    ImageCompress.COMPRESSED_SUCCESSFULLY -> {
                        compressed++
                        totalSize += beforeSize
                        compressedSize += pair.first.compressedSize
                        spaceSaved += (beforeSize - pair.first.compressedSize)
                    }

                }
            } catch (e: Exception) {
                // An exception counts as a failure and the loop goes on to the next image.
                compressionFailed++
                exceptionLog("Compression Activity : Compress Error", e)
            }
            // Builds a new adapter after each image from the first countCompressedImages entries,
            // so after the third image it shows three rows. The rows come from imagesToProcess,
            // not from the Image returned by compressImage.
            runOnUiThread {
                selectedImagesList = imagesToProcess
                selectedImagesList = (selectedImagesList as ArrayList<Image>).subList(0, countCompressedImages)
                val adapter = CompressedImagesAdapter(selectedImagesList)
                findViewById<RecyclerView>(R.id.compressedFilesRecyclerview).layoutManager = LinearLayoutManager(this)
                findViewById<RecyclerView>(R.id.compressedFilesRecyclerview).adapter = adapter
            }
        }
        return true
    }

    /**
     * Swaps the progress layout for the result layout on the UI thread. NO_ACCOUNT or NO_NETWORK
     * shows a warning icon and hides the progress details. NO_COMPRESS or ALL_COMPRESSED only
     * hides the details, and a null errorMessage shows the compressed count.
     */
    fun finishTask() {
        runOnUiThread {
            try {
                findViewById<LinearLayout>(R.id.compressingLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.compressionResultLayout).visibility =
                    View.VISIBLE
                if (arrayOf(NO_ACCOUNT, NO_NETWORK).contains(errorMessage)) {
                    findViewById<ImageView>(R.id.finishIcon).setImageResource(R.drawable.ic_warning)
                    findViewById<LinearLayout>(R.id.progressLayout).visibility = View.GONE
                } else {
                    if (arrayOf(NO_COMPRESS, ALL_COMPRESSED).contains(errorMessage)) {
                        findViewById<LinearLayout>(R.id.progressLayout).visibility = View.GONE
                    }
                }
                findViewById<ImageView>(R.id.afterCompressionFileIcon).setImageResource(R.drawable.imageicon)
                // A set errorMessage replaces the count line, and the small and failed counts are
                // still appended to it. For example, compressed 5, small 2 and failed 1 gives "5"
                // plus the photos_compressed text, then "(2" plus the already_small text and ")",
                // then a new line with "1" and the failed text.
                findViewById<TextView>(R.id.photosCompressedTv).text =
                    errorMessage ?: (compressed.toString() + " " + getString(R.string.photos_compressed))
                findViewById<TextView>(R.id.mbsSaved).text =
                    MemoryStatus.formatSize(spaceSaved) + " " + getString(R.string.saved)
                if (small > 0) {
                    findViewById<TextView>(R.id.photosCompressedTv).text =
                        findViewById<TextView>(R.id.photosCompressedTv).text.toString() + " (" + small + " " + getString(R.string.already_small) + ")"
                }
                if (compressionFailed > 0) {
                    findViewById<TextView>(R.id.photosCompressedTv).text =
                        findViewById<TextView>(R.id.photosCompressedTv).text.toString() + "\n" + compressionFailed + " " + getString(
                            R.string.failed
                        )
                }
                findViewById<TextView>(R.id.beforeSizeTv).text = MemoryStatus.formatSize(totalSize)
                findViewById<TextView>(R.id.afterSizeTv).text = MemoryStatus.formatSize(compressedSize)
                // Percent of the original size that is left: 10 MB before and 3 MB after gives 30.
                // With no successful compressions both values are 0, 0.0/0 is NaN, and toInt turns
                // that into 0.
                findViewById<ProgressBar>(R.id.progressBarCompressed).progress =
                    ((compressedSize.toDouble() / totalSize) * 100).toInt()
                findViewById<LinearLayout>(R.id.btnsLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.doneButton).setOnClickListener {
                    // Done finishes the activity only from the callback passed to
                    // showInterstitial.
                    FbAds.showInterstitial { finish() }
                }
                findViewById<Button>(R.id.openButton).setOnClickListener {
                    // Open sets ShowImageFragment.isFirst and asks NavigationRepo for the
                    // compressed screen before finishing.
                    CompressedFragment.ShowImageFragment.isFirst = true
                    NavigationRepo.setCompressedFragment()
                    finish()
                }
                findViewById<View>(R.id.finishIcon).showAnimation(1500)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                ImagesRepo.selectedImages.postValue(ArrayList())
                ImagesRepo.updateImagesAsync()
            }
        }
    }

    /**
     * super is not called, so Back never closes this screen directly; it runs the Stop button's
     * click handler instead.
     */
    override fun onBackPressed() {
        findViewById<Button>(R.id.stopCompressing).performClick()
    }

    /**
     * Lists the processed images with their original size and, when the record has a
     * compressedSize, that size with a bar for the share kept. It inflates the
     * recycler_compressed_video row layout and needs a non-null list, since both bind and count
     * use !!.
     */
    class CompressedImagesAdapter(val selectedImagesList: List<Image>?) :
        RecyclerView.Adapter<CompressedImagesAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val fileThumbnail: ImageView = view.findViewById(R.id.fileThumbnail)
            val currentFileName: TextView = view.findViewById(R.id.currentFileName)
            val currentFileSizeBeforeCompression: TextView = view.findViewById(R.id.currentFileSizeBeforeCompression)
            val currentFileSizeAfterCompression: TextView = view.findViewById(R.id.currentFileSizeAfterCompression)
            val currentFileProgressBeforeCompression: ProgressBar = view.findViewById(R.id.currentFileProgressBeforeCompression)
            val currentFileProgressAfterCompression: ProgressBar = view.findViewById(R.id.currentFileProgressAfterCompression)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.recycler_compressed_video, viewGroup, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val image = selectedImagesList!![position]
            viewHolder.fileThumbnail.glideSmall(image.originalPath)
            viewHolder.currentFileName.text = image.originalName
            viewHolder.currentFileSizeBeforeCompression.text = MemoryStatus.formatSize(image.originalSize)
            if (image.compressedSize != null) {
                viewHolder.currentFileSizeAfterCompression.text = MemoryStatus.formatSize(image.compressedSize)
                // Share of the original size that is left: 2,000,000 bytes compressed to 500,000
                // bytes sets the bar to 25.
                viewHolder.currentFileProgressAfterCompression.progress =
                    (image.compressedSize.toDouble() / image.originalSize * 100).toInt()
            }
        }

        override fun getItemCount() = selectedImagesList!!.size
    }
}
