/*
 * Runs one video through a blocking compression. Small inputs return at once. The rest are written
 * to a local file, copied into the granted document tree when the destination needs one, and then
 * recorded through VideoHelper. The Video passed in is filled in place and returned with the
 * status, and the gallery is rescanned whatever the outcome.
 */
package com.ab.veedify.background

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Video
import com.ab.veedify.repos.VideosRepo
import com.vincent.videocompressor.VideoCompressor
import java.io.File

/**
 * Video counterpart of ImageCompress: writes "<name>_compressed.mp4" where
 * AppDataHelper.saveLocation says, keeps or replaces the original as outputOption says, and
 * records the row. Status codes are ImageCompress's: 1 compressed, 0 already small, -1 failed.
 */
object VideoCompress {

    /**
     * The second storage volume counts as the SD card; a file is on it when its path contains that
     * volume's path, ignoring case. With a single volume, no file counts as on the SD card.
     */
    private val fromSDCard = { context: Context, file: File ->
        val allStorage = VideosRepo.getAllStorage(context)
        allStorage.size > 1 && file.path.contains(allStorage[1].path, true)
    }

    fun isFromSDCard(context: Context, file: File): Boolean = fromSDCard(context, file)

    /** Blocks until the video is written; progress gets percentages from 0 to 100. */
    fun compressVideo(context: Context, video: Video, progress: (Double) -> Unit): Pair<Video, Int> {
        // Inputs at or under the threshold get no file, no row and no rescan.
        if (video.originalSize <= VideosRepo.MIN_SIZE_TO_COMPRESS) {
            return video to ImageCompress.ALREADY_SMALL
        }
        val originalFile = File(video.originalPath)
        val name = "${originalFile.nameWithoutExtension}_compressed.mp4"
        val outputOption = AppDataHelper.outputOption
        // Sources already on the SD card go to the tree as well, even when saveLocation is not the
        // custom folder.
        val toTree = AppDataHelper.saveLocation == AppDataHelper.CUSTOM_DIR ||
                isFromSDCard(context, originalFile)
        // A tree destination is written through a temporary file, then copied into the tree.
        val outFile = if (toTree) File(context.cacheDir, name) else File(
            if (AppDataHelper.saveLocation == AppDataHelper.APP_DIR)
                File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
            else originalFile.parentFile!!, name
        )
        // Stays failed unless the row was added. An exception anywhere, including in the tree
        // copy, keeps it failed and deletes the local output.
        var result = ImageCompress.COMPRESSION_FAILED
        try {
            outFile.parentFile?.mkdirs()
            // An empty output counts as failure even when the compressor reports success.
            if (VideoCompressor().compress(originalFile, outFile, progress) &&
                outFile.length() > 0
            ) {
                if (toTree) {
                    // sdCardPath must hold a tree granted through SDCardPermission; without one
                    // this throws and the catch below takes over.
                    val tree = DocumentFile.fromTreeUri(context, Uri.parse(AppDataHelper.sdCardPath))!!
                    val folder = tree.findFile(context.getString(R.string.app_name))
                        ?: tree.createDirectory(context.getString(R.string.app_name))!!
                    // Any earlier copy with the same name is removed so the new document gets
                    // exactly this name.
                    folder.findFile(name)?.delete()
                    val document = folder.createFile("video/mp4", name)!!
                    context.contentResolver.openOutputStream(document.uri)!!.use { out ->
                        outFile.inputStream().use { it.copyTo(out) }
                    }
                    // The size is read from the temporary file before it is deleted; the stored
                    // path is a content URI string, not a file path.
                    video.compressedSize = outFile.length()
                    outFile.delete()
                    video.compressedName = document.name
                    video.compressedPath = document.uri.toString()
                } else {
                    video.compressedSize = outFile.length()
                    video.compressedName = outFile.name
                    video.compressedPath = outFile.path
                }
                video.compressed = true
                if (outputOption == AppDataHelper.REPLACE_ORIGINAL) {
                    ImageCompress.delete(context, originalFile.path)
                    // After replacement, the row's original path points at the compressed copy.
                    video.originalPath = video.compressedPath
                }
                VideoHelper.addCompressedVideo(video)
                result = ImageCompress.COMPRESSED_SUCCESSFULLY
            } else {
                outFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            outFile.delete()
        }
        // Both paths are rescanned so the gallery drops a deleted original and picks up the new
        // copy.
        scanGallery(context, originalFile.path)
        video.compressedPath?.let { scanGallery(context, it) }
        return video to result
    }

    private fun scanGallery(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
