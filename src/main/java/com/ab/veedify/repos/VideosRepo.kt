/*
 * Scans external storage for video files, publishes them through LiveData and formats video
 * metadata such as duration, resolution and size. The singleton holds shared state: a Context
 * stored by init, which every scan needs, and LiveData lists that scans, deletes and updates
 * replace. Scans post their loading flag and results with postValue, so they can run off the main
 * thread. Deletions first post filtered copies of the lists, then pass the removal on to
 * VideoHelper and ImageCompress, and finally start a new scan.
 */
package com.ab.veedify.repos

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Video
import com.ab.veedify.utils.doOnIO
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object VideosRepo {

    /**
     * init must set this before getVideos, getVideosAsync or updateVideosAsync runs; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    private const val TAG = "VideosRepo"
    /**
     * convertDuration overwrites these three shared fields on every call and reads them back
     * within the same branch.
     */
    lateinit var stringHours: String
    lateinit var stringMinutes: String
    lateinit var stringSeconds: String
    val allVideos = MutableLiveData<ArrayList<Video>?>()
    val galleryVideos = MutableLiveData<List<Video>?>()
    val selectedVideos = MutableLiveData<List<Video>?>()
    val compressedVideosCount = MutableLiveData<Int>()
    val compressedVideosSize = MutableLiveData<Long>()
    val isVideosLoading = MutableLiveData<Boolean?>()
    /**
     * 3*1000000 is 3,000,000 bytes in decimal units, which is slightly less than 3 MiB.
     */
    val MIN_SIZE_TO_COMPRESS : Long = 3*1000000
    /**
     * allVideos starts as an empty list rather than null, so the !! in updateVideo and the filters
     * in deleteVideo have a list before the first scan.
     */
    init {
        allVideos.value = arrayListOf()
        isVideosLoading.value = false

    }

    fun init(context: Context) {
        this.context = context

    }

    /** Scans the storage on the calling thread. */
    val videos: List<Video> get() = getVideos()

    /**
     * getVideos' return value is dropped here, so callers watch allVideos and isVideosLoading for
     * the result.
     */
    fun getVideosAsync() {

        doOnIO {
            getVideos()

        }


    }

    // Storage roots: four levels above each app-specific external files directory
    fun getAllStorage(context: Context): ArrayList<File> {
        val list: Array<out File?> = ContextCompat.getExternalFilesDirs(context, null)
        val fileArrayList = ArrayList<File>()
        for (dir in list) {
            // Going up four levels turns /storage/emulated/0/Android/data/<pkg>/files into
            // /storage/emulated/0. The list can contain null entries, and those are skipped.
            val file = dir?.parentFile?.parentFile?.parentFile?.parentFile
            if (file != null)
                fileArrayList.add(file)
        }
        return fileArrayList
    }


    fun getVideos(): ArrayList<Video> {

        isVideosLoading.postValue(true)
        val storages = try {
            getAllStorage(context)
        } catch (e: Exception) {
            // If the lookup throws, the scan covers only the shared DCIM folder.
            arrayListOf(File(Environment.getExternalStorageDirectory(), "DCIM"))
        }
        val exten = arrayListOf("mp4", "mkv", "m4v")
        val videos = arrayListOf<Video>()
        storages.forEach { storage ->
            storage.walkTopDown().forEach { file ->
                if (file.isFile && file.parentFile?.name != ".thumbnails") {
                    // Locale.ENGLISH makes an extension such as "MP4" lowercase to "mp4" whatever
                    // the device locale is.
                    if (file.extension.lowercase(Locale.ENGLISH) in exten) {

                        println(file.path)
                        // Any name that contains "compressed" in any letter case, such as
                        // "clip_Compressed.mp4", counts as a compressed file and is left out.
                        var isOriginal = !file.name.contains("compressed", true)
                        if (file.path.contains("thumb", true))         // skips files whose path contains "thumb"
                            isOriginal = false

                        if (isOriginal)
                            videos.add(Video(file.name, file.path, file.length(), file.lastModified()))
                    }
                }
            }
        }
        // Each scan replaces the whole list with a fresh one.
        allVideos.postValue(videos)
        videos.forEach { video ->
            Log.e(TAG, "getVideos: ${video.originalName}")

        }
        isVideosLoading.postValue(false)
        return videos
    }

    /**
     * The duration in milliseconds is cut to whole seconds and then split up. For example, 3725000
     * ms becomes 3725 s, which gives "01:02:05", and 65000 ms gives "01:05". A null duration hits
     * the !! and the exception is caught, so the method returns "".
     */
    fun convertDuration(path: String): String {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)

            val time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            val videoLengthInSeconds = (time.toLong()/1000)
            val hours = videoLengthInSeconds / 3600
            val minutes = videoLengthInSeconds % 3600 / 60
            val seconds = videoLengthInSeconds % 60


            return when {
                hours > 0 && minutes >= 0 && seconds >= 0 -> {
                    if (hours < 10) stringHours = String.format("%02d", hours)
                    else stringHours = "$hours"
                    if (minutes < 10) stringMinutes = String.format("%02d", minutes)
                    else stringMinutes = "$minutes"
                    if (seconds < 10) stringSeconds = String.format("%02d", seconds)
                    else stringSeconds = "$seconds"
                    "$stringHours:$stringMinutes:$stringSeconds"
                }
                hours <= 0 && minutes >= 0 && seconds >= 0 -> {
                    if (minutes < 10) stringMinutes = String.format("%02d", minutes)
                    else stringMinutes = "$minutes"
                    if (seconds < 10) stringSeconds = String.format("%02d", seconds)
                    else stringSeconds = "$seconds"
                    "$stringMinutes:$stringSeconds"
                }
                hours <= 0 && minutes <= 0 && seconds >= 0 -> {
                    if (seconds < 10) stringSeconds = String.format("%02d", seconds)
                    else stringSeconds = "$seconds"
                    stringSeconds
                }
                else -> ""
            }
        } catch (e: Exception) {
            // If extraction throws, the trace is printed and the method returns "".
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        return ""
    }

    /**
     * There is no try block here, so an exception from setDataSource propagates to the caller.
     */
    fun resolution(path: String): String {
        val metaRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(path)
        val width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        metaRetriever.release()
        return width + "x" + height
    }


    /**
     * The units are binary, at 1024 per step. For example, 5,242,880 bytes gives mb=5 and the
     * result "5.00MB", while 1536 bytes gives "1KB". String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    fun convertFileSizes(fileSize: Long): String {

        val gb = ((fileSize / 1024) / 1024) / 1024
        val mb = (fileSize / 1024) / 1024
        val kb = fileSize / 1024

        return when {
            // The size is divided as a fraction, e.g. 1.5 GiB gives "1.50GB".
            gb > 0 && mb > 0 -> "${String.format("%.2f", fileSize / 1024.0 / 1024.0 / 1024.0)}GB"
            // Under 1 GiB the same applies to MB, and below 1 MiB the result is whole kilobytes,
            // e.g. 2048 bytes gives "2KB".
            mb > 0 && kb > 0 -> "${String.format("%.2f", fileSize / 1024.0 / 1024.0)}MB"
            else -> {
                "${kb}KB"
            }
        }
    }

    /**
     * A video is dropped when either its original or its compressed path equals path.
     */
    fun deleteVideo(context: Context, path: String)
    {
        allVideos.postValue(ArrayList(allVideos.value?.filter { v -> (v.originalPath != path&&v.compressedPath!=path) }))
        galleryVideos.postValue(galleryVideos.value?.filter { v -> (v.originalPath != path&&v.compressedPath!=path) }?.toMutableList())
        VideoHelper.deleteVideo(path)
        ImageCompress.delete(context,path)
        getVideosAsync()
    }

    fun deleteVideo(
            context: Context,
            selected: ArrayList<Video>,
            isCompressed: Boolean
    )
    {

        // For compressed videos, the compressed paths are deleted twice: once as a batch and once
        // path by path.
        if(isCompressed)
        {
            val paths = selected.map {
                it.compressedPath
            }
            VideoHelper.deleteVideos(paths)
            ImageCompress.delete(context, paths)
            paths.forEach {
                VideoHelper.deleteVideo(it.toString())
                ImageCompress.delete(context,it.toString())
            }
            getVideosAsync()
        }else
        {
            (allVideos.value?.filter { v ->
                selected.find {
                    it.originalPath==v.originalPath
                }==null
            }?:arrayListOf<Video>())
                .apply {
                    allVideos.postValue(ArrayList(this))
                    ImageCompress.delete(context,selected.map {
                        it.originalPath
                    })
                    getVideosAsync()
                }
        }
    }

    fun updateVideo(video: Video)
    {
        // Videos are matched by originalName, and only the first match is replaced in place.
        for( i in 0 until allVideos.value!!.size)
        {
            if(video.originalName == allVideos.value!![i].originalName)
            {
                allVideos.value!!.set(i,video)
                break
            }
        }

        // The same list instance is posted again so that observers are notified. It is posted even
        // when no video matched.
        allVideos.postValue(allVideos.value!!)
    }

    fun updateVideosAsync(callback: (ArrayList<Video>) -> Unit = {}) {
        // The scan runs on GlobalScope with Dispatchers.IO. After getVideos has posted its list,
        // this posts it again together with the compressed count and size totals from VideoHelper,
        // and then calls callback on that IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            val videos = getVideos()
            allVideos.postValue(videos)
            compressedVideosSize.postValue(VideoHelper.getCompressedVideosSize())
            compressedVideosCount.postValue(VideoHelper.getCompressedVideosCount())
            callback(videos)
        }
    }



}
