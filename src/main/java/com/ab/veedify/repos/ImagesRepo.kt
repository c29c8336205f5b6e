/*
 * Scans device storage for image files and publishes results through shared LiveData fields. init
 * supplies the context used to locate storage roots. getImages walks each root, filters by
 * extension and name, and posts the list to allImages. The delete and update methods filter or
 * edit those lists and pass paths to ImageCompress and ImageHelper. Most of them then start a
 * fresh background scan.
 */
package com.ab.veedify.repos

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.utils.doOnIO
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ImagesRepo {
    private const val TAG = "ImagesRepo"
    lateinit var context: Context
    val MIN_SIZE_TO_COMPRESS = 700000L //bytes
    /**
     * Starts as an empty list rather than null, which updateImage relies on with its non-null
     * assertions.
     */
    val allImages = MutableLiveData<ArrayList<Image>>().apply { value = ArrayList() }
    val galleryImages = MutableLiveData<List<Image>>()
    val selectedImages = MutableLiveData<List<Image>>()
    val compressedImagesCount = MutableLiveData<Int>()
    val compressedImagesSize = MutableLiveData<Long>()
    fun init(context: Context) {
        this.context = context
    }

    /** Scans the storage on the calling thread. */
    val images: List<Image> get() = getImages()

    /**
     * Runs the scan through doOnIO and discards the return value; callers see the result only
     * through allImages.
     */
    fun getImagesAsync() {
        doOnIO {
            getImages()
        }
    }


    fun getImages(): ArrayList<Image> {
        // If locating storage roots throws, the scan falls back to the DCIM folder of primary
        // external storage only.
        val roots = try {
            getAllStorage(context)
        } catch (error: Exception) {
            listOf(File(Environment.getExternalStorageDirectory(), "DCIM"))
        }
        val exts = arrayListOf("png", "jpg", "jpeg", "bmp", "webp", "heic")
        val list = ArrayList<Image>()
        roots.forEach { root ->
            root.walkTopDown().forEach { file ->
                if (file.isFile && file.parentFile?.name != ".thumbnails" && exts.contains(file.extension.lowercase(Locale.ENGLISH))) {
                    println(file.path)
                    // Both checks ignore case, so for example ".../Thumbs/a.jpg" and
                    // "a_Compressed.png" are left out.
                    val isNotCompressedImage = !file.name.contains("compressed", true)
                    val isNotThumb = !file.path.contains("thumb", true)
                    if (isNotCompressedImage&&isNotThumb) list.add(
                        Image(
                            file.name, file.path, file.length(), file.lastModified()
                        )
                    )
                }
            }
        }
        allImages.postValue(list)
        list.forEach {
            Log.e(TAG, "getImages: ${it.originalName}")
        }
        return list
    }

    /**
     * An app directory such as /storage/emulated/0/Android/data/<package>/files climbs four levels
     * to /storage/emulated/0; null entries from unavailable volumes are skipped.
     */
    fun getAllStorage(context: Context): ArrayList<File> {
        val externalDirs = ContextCompat.getExternalFilesDirs(context, null)
        val allUpperDirs = ArrayList<File>()
        externalDirs.forEach {
            it?.parentFile?.parentFile?.parentFile?.parentFile?.let { it1 ->
                allUpperDirs.add(it1)
            }
        }
        return allUpperDirs
    }

    fun deleteImage(context: Context, selected: ArrayList<Image>, isCompressed: Boolean) {
        if (isCompressed) {
            val paths = selected.map {
                it.compressedPath
            }
            ImageCompress.delete(context, paths)
            paths.forEach {
                ImageHelper.deleteImage(it.toString())
                ImageCompress.delete(context, it.toString())
            }
        } else {
            // Selected originals are dropped from allImages at once by originalPath, before the
            // rescan at the end replaces the list.
            allImages.postValue(ArrayList(allImages.value?.filter {
                it.originalPath !in selected.map { it.originalPath }
            } ?: listOf()))
            val paths = selected.map {
                it.originalPath
            }
            ImageCompress.delete(context, paths)
        }
        getImagesAsync()
    }

    fun deleteGalleryImage(context: Context, path: String) {
        // A path matches either an image's original or its compressed copy, and the same filter
        // applies to allImages and galleryImages.
        allImages.postValue(ArrayList(allImages.value?.filter {
            it.originalPath != path && it.compressedPath != path
        }))
        galleryImages.postValue(galleryImages.value?.filter {
            it.originalPath != path && it.compressedPath != path
        }?.toMutableList())
        ImageHelper.deleteImage(path)
        ImageCompress.delete(context, path)
        getImagesAsync()
    }

    fun updateImage(image: Image) {
        // Linear search for the first entry with the same originalName; the index stays -1 when
        // none matches.
        val index = allImages.value!!.size.let { size ->
            var index = -1
            for (i in 0 until size) {
                if (image.originalName == allImages.value!![i].originalName) {
                    index = i
                    break
                }
            }
            index
        }
        // The list is edited in place and the same instance is re-posted so observers are
        // notified; with no match it is re-posted unchanged.
        if (index >= 0) allImages.value!![index] = image
        allImages.postValue(allImages.value!!)
    }

    fun updateImagesAsync(callback: (ArrayList<Image>) -> Unit = {}) {
        // Runs on the IO dispatcher, so callback is invoked on a background thread, not the main
        // thread.
        GlobalScope.launch(Dispatchers.IO) {
            val _images = getImages()
            allImages.postValue(_images)
            compressedImagesSize.postValue(ImageHelper.getCompressedImagesSize())
            compressedImagesCount.postValue(ImageHelper.getCompressedImagesCount())
            callback(_images)
        }
    }
}
