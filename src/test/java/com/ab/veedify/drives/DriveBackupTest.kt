package com.ab.veedify.drives

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.activities.CompressingImagesActivity
import com.ab.veedify.activities.CompressingVideosActivity
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.drives.onedrive.OneDriveHelper
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.utils.Prefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DriveBackupTest {
    private val camera get() = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
    private val app get() = Host.app.getString(R.string.app_name)

    @Before
    fun setUp() {
        Drives.setUp()
        Drives.purchase()
        Drives.network(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(Host.app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
    }

    /** Media files above the sizes that the compression screens back up (700 KB, 3 MB); only
     *  their bytes matter to the backup. */
    private fun media(name: String, size: Int) = File(camera, name).apply { writeBytes(Random(size).nextBytes(size)) }

    /** The compression screen for the selection that the Original tab hands over, run to its result. */
    private fun compress(screen: Class<out Activity>): Activity {
        val activity = Host.start(Intent(Host.app, screen).putExtra("FromSelection", true))
        Host.waitUntil(60_000) { activity.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
        return activity
    }

    private fun copies(file: File) = listOf(
        File(Drives.server.dataDir, "drive/${Drives.ACCOUNT}/$app/${file.name}"),
        File(Drives.server.dataDir, "onedrive/${Drives.ACCOUNT}/$app/${file.name}"),
        File(Drives.server.dataDir, "dropbox/${Drives.ACCOUNT}/${file.name}"),
        File(Drives.nasShare, "$app/${file.name}")
    )

    @Test
    fun imageAndVideoAreBackedUpToEveryDrive() {
        Drives.connectAll()
        val image = media("backup_photo.jpg", 900_000)
        ImagesRepo.selectedImages.value = ImagesRepo.images.filter { it.originalPath == image.path }
        compress(CompressingImagesActivity::class.java)
        val video = media("backup_clip.mp4", 3_100_000)
        VideosRepo.selectedVideos.value = VideosRepo.getVideos().filter { it.originalPath == video.path }
        compress(CompressingVideosActivity::class.java)

        for (file in listOf(image, video)) {
            for (copy in copies(file)) assertArrayEquals(copy.path, file.readBytes(), copy.readBytes())
        }
        val imageRow = ImageHelper.getImage(Image(image.name, image.path, image.length(), 0L))
        assertTrue(imageRow.googleBackup && imageRow.oneDriveBackup && imageRow.dropBoxBackup && imageRow.nasDriveBackup)
        val videoRow = VideoHelper.getVideo(Video(video.name, video.path, video.length(), 0L))
        assertTrue(videoRow.googleBackup && videoRow.oneDriveBackup && videoRow.dropBoxBackup && videoRow.nasDriveBackup)
    }

    /** Backup on Wi-Fi only while the phone is on cellular: nothing goes to any drive. */
    @Test
    fun nothingIsUploadedWithoutWifi() {
        Drives.connectAll()
        Drives.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val image = media("cellular_photo.jpg", 900_000)
        ImagesRepo.selectedImages.value = ImagesRepo.images.filter { it.originalPath == image.path }
        val screen = compress(CompressingImagesActivity::class.java)

        assertTrue(Host.visibleText(screen.window.decorView).contains(screen.getString(R.string.waiting_for_connection)))
        for (copy in copies(image)) assertFalse(copy.path, copy.exists())
        val row = ImageHelper.getImage(Image(image.name, image.path, image.length(), 0L))
        assertFalse(row.googleBackup || row.oneDriveBackup || row.dropBoxBackup || row.nasDriveBackup)
    }

    /** A Graph 401 renews the token and the upload is made again; without a sign-in to renew,
     *  the upload asks for a new login. */
    @Test
    fun oneDriveRenewsRejectedTokenOnce() {
        Drives.connectOneDrive(Drives.scheduleTab())
        val file = media("renew_photo.jpg", 900_000)
        val image = Image(file.name, file.path, file.length(), 0L)
        val rejected = Prefs.getString("OneDriveToken", "")!!
        Drives.server.revoke(rejected)

        assertEquals(200, OneDriveHelper.uploadLargeImage(Host.app, image, file, app).first)
        assertNotEquals(rejected, Prefs.getString("OneDriveToken", ""))
        assertArrayEquals(file.readBytes(), copies(file)[1].readBytes())
        assertTrue(ImageHelper.getImage(image).oneDriveBackup)

        Drives.server.revokeGrant(Prefs.getString("OneDriveToken", ""))
        assertEquals(401, OneDriveHelper.uploadLargeImage(Host.app, image, file, app).first)
    }
}
