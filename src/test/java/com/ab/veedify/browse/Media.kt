package com.ab.veedify.browse

import android.graphics.Bitmap
import android.graphics.Color
import com.ab.veedify.Host
import com.ab.veedify.utils.getAllStorage
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Random

/** Real media files for the browsing tests, written under the storage root that the app scans. */
object Media {
    val root: File get() = getAllStorage(Host.app)[0]

    /** A JPEG of noise; 800 x 800 gives over 700,000 bytes, 200 x 200 well under. */
    fun jpeg(path: String, width: Int, height: Int = width, modified: Long = System.currentTimeMillis()): File {
        val random = Random(path.hashCode().toLong())
        val pixels = IntArray(width * height) { Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)) }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val file = File(root, path).apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        file.setLastModified(modified)
        return file
    }

    /** A one-frame H.264 MP4 followed by a "free" box that brings it to `size` bytes. */
    fun mp4(path: String, size: Long, modified: Long = System.currentTimeMillis()): File {
        val file = File(root, path).apply { parentFile!!.mkdirs() }
        NIOUtils.writableChannel(file).use { channel ->
            val encoder = SequenceEncoder.createWithFps(channel, Rational.R(1, 1))
            encoder.encodeNativeFrame(Picture.create(64, 64, ColorSpace.RGB))
            encoder.finish()
        }
        val padding = size - file.length()
        DataOutputStream(FileOutputStream(file, true)).use { out ->
            out.writeInt(padding.toInt())
            out.writeBytes("free")
            out.write(ByteArray((padding - 8).toInt()))
        }
        file.setLastModified(modified)
        return file
    }
}
