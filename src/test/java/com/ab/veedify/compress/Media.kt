package com.ab.veedify.compress

import android.Manifest
import android.app.Activity
import android.app.Instrumentation
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.utils.Prefs
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

/** Test media under the storage root that the repos walk, and the way in from the launcher. */
object Media {
    val camera: File get() = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }

    /** A JPEG of w x h pixels, noisy (large) or flat (small), with EXIF date, model and a 90 degree turn. */
    fun jpeg(name: String, w: Int, h: Int, noisy: Boolean): File {
        val random = Random(7)
        val pixels = IntArray(w * h) { if (noisy) random.nextInt() or 0xFF000000.toInt() else 0xFF3366CC.toInt() }
        val file = File(camera, name)
        file.outputStream().use { Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_DATETIME, "2021:03:04 05:06:07")
            setAttribute(ExifInterface.TAG_MODEL, "Test camera")
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    /** An H.264 MP4 of noisy w x h frames, made with jcodec. */
    fun mp4(name: String, w: Int, h: Int, frames: Int): File {
        val random = Random(7)
        val file = File(camera, name)
        NIOUtils.writableChannel(file).use { channel ->
            val encoder = SequenceEncoder.createWithFps(channel, Rational.R(25, 1))
            repeat(frames) {
                val picture = Picture.create(w, h, ColorSpace.RGB)
                random.nextBytes(picture.getPlaneData(0))
                encoder.encodeNativeFrame(picture)
            }
            encoder.finish()
        }
        return file
    }

    /** A returning user with storage permission, started from the launcher. */
    fun dashboard(): DashboardActivity {
        Prefs.putBoolean("IsFirstRun", false)
        shadowOf(Host.app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
        Host.launch()
        return Host.next() as DashboardActivity
    }

    /**
     * Ends the Dashboard that a test started: the app's objects outlive the test, and a Dashboard
     * left alive would still take NavigationRepo's "open" in the next test.
     */
    fun close(activity: Activity?) {
        activity?.let { Instrumentation().callActivityOnDestroy(it) }
    }

    /** Waits for the compression screen's result card. */
    fun result(activity: Activity): Activity = activity.also {
        Host.waitUntil(60_000) { it.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
    }
}
