package com.ab.veedify

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.ab.veedify.utils.getAllStorage
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random

/** Real media files for the tests, written under the storage root that the app's scans walk. */
object Media {
    /**
     * The first entry is the primary storage root.
     */
    val root: File get() = getAllStorage(Host.app)[0]

    /**
     * A JPEG: noisy 800 x 800 is over 700,000 bytes, 200 x 200 or flat well under. With exif it
     * carries a date, a camera model and a 90 degree turn.
     */
    fun jpeg(path: String, width: Int, height: Int = width, noisy: Boolean = true, exif: Boolean = false, modified: Long? = null): File {
        // Seeded from the path, so the same path yields the same bytes on every run.
        val random = Random(path.hashCode())
        // Alpha is forced to 0xFF so the noise stays opaque; random noise barely compresses, while
        // one flat colour compresses to very little.
        val pixels = IntArray(width * height) { if (noisy) random.nextInt() or 0xFF000000.toInt() else 0xFF3366CC.toInt() }
        val file = File(root, path).apply { parentFile!!.mkdirs() }
        // Quality 100 keeps a noisy image large.
        file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        if (exif) ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_DATETIME, "2021:03:04 05:06:07")
            setAttribute(ExifInterface.TAG_MODEL, "Test camera")
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // Set last, because saveAttributes rewrites the file and would move its modified time.
        modified?.let { file.setLastModified(it) }
        return file
    }

    /** An H.264 MP4 of noisy frames, made with jcodec. */
    fun mp4(path: String, width: Int, height: Int, frames: Int): File {
        val random = Random(path.hashCode())
        val file = File(root, path).apply { parentFile!!.mkdirs() }
        NIOUtils.writableChannel(file).use { channel ->
            val encoder = SequenceEncoder.createWithFps(channel, Rational.R(25, 1))
            repeat(frames) {
                val picture = Picture.create(width, height, ColorSpace.RGB)
                // Random bytes in plane 0 keep frames from compressing to almost nothing.
                random.nextBytes(picture.getPlaneData(0))
                encoder.encodeNativeFrame(picture)
            }
            encoder.finish()
        }
        return file
    }

    /** A one-frame MP4 followed by a "free" box that brings it to `size` bytes, cheaply. */
    fun paddedMp4(path: String, size: Long): File {
        val file = mp4(path, 64, 64, 1)
        // E.g. a target of 3,200,000 and a 2,000-byte clip give a padding of 3,198,000. size must
        // be at least the clip length plus 8 and fit in an Int.
        val padding = size - file.length()
        DataOutputStream(FileOutputStream(file, true)).use { out ->
            out.writeInt(padding.toInt())
            out.writeBytes("free")
            out.write(ByteArray((padding - 8).toInt()))
        }
        return file
    }

    /** Waits for a compression screen's result card. */
    fun <T : Activity> result(activity: T): T = activity.also {
        // 60 s rather than the default 20, since compression takes longer than a scan.
        Host.waitUntil(60_000) { it.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
    }
}
