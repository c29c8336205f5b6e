package com.ab.veedify.drives

import android.net.NetworkCapabilities
import com.ab.veedify.Host
import com.ab.veedify.Media
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.drives.onedrive.OneDriveHelper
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
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveBackupTest {
    @Before
    fun setUp() {
        Drives.setUp()
        Host.purchase()
    }

    /** Above the sizes that the screens back up: 700 KB for images, 3 MB for videos. */
    @Test
    fun imageAndVideoAreBackedUpToEveryDrive() {
        Drives.connectAll()
        val image = Drives.media("backup_photo.jpg", 900_000)
        Drives.compress(image)
        val video = Drives.media("backup_clip.mp4", 3_100_000)
        Drives.compress(video)

        for (file in listOf(image, video)) {
            for (copy in Drives.copies(file)) assertArrayEquals(copy.path, file.readBytes(), copy.readBytes())
        }
        val imageRow = ImageHelper.getImage(Image(image.name, image.path, image.length(), 0L))
        assertTrue(imageRow.googleBackup && imageRow.oneDriveBackup && imageRow.dropBoxBackup && imageRow.nasDriveBackup)
        val videoRow = VideoHelper.getVideo(Video(video.name, video.path, video.length(), 0L))
        assertTrue(videoRow.googleBackup && videoRow.oneDriveBackup && videoRow.dropBoxBackup && videoRow.nasDriveBackup)
    }

    /** Backing up compressed copies: a photo over 700 KB is compressed first, then its copy goes up. */
    @Test
    fun compressedCopyOfAPhotoIsBackedUp() {
        AppDataHelper.nas = Drives.nas
        AppDataHelper.syncStrategy = 1
        val photo = Media.jpeg("DCIM/Camera/nas_photo.jpg", 800)
        Drives.compress(photo)

        val compressed = File(photo.parentFile, "nas_photo_compressed.jpg")
        assertArrayEquals(compressed.readBytes(), Drives.copies(compressed)[3].readBytes())
        assertTrue(ImageHelper.getImage(Image(photo.name, photo.path, photo.length(), 0L)).nasDriveBackup)
    }

    /** Backup on Wi-Fi only while the phone is on cellular: nothing goes to any drive. */
    @Test
    fun nothingIsUploadedWithoutWifi() {
        Drives.connectAll()
        Drives.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val image = Drives.media("cellular_photo.jpg", 900_000)
        val screen = Drives.compress(image)

        assertTrue(Host.visibleText(screen.window.decorView).contains(screen.getString(R.string.waiting_for_connection)))
        for (copy in Drives.copies(image)) assertFalse(copy.path, copy.exists())
        val row = ImageHelper.getImage(Image(image.name, image.path, image.length(), 0L))
        assertFalse(row.googleBackup || row.oneDriveBackup || row.dropBoxBackup || row.nasDriveBackup)
    }

    /** A Graph 401 renews the token and the upload is made again; without a sign-in to renew,
     *  the upload asks for a new login. */
    @Test
    fun oneDriveRenewsRejectedTokenOnce() {
        Drives.connectOneDrive(Drives.scheduleTab())
        val file = Drives.media("renew_photo.jpg", 900_000)
        val image = Image(file.name, file.path, file.length(), 0L)
        val folder = Host.app.getString(R.string.app_name)
        val rejected = Prefs.getString("OneDriveToken", "")!!
        Drives.server.revoke(rejected)

        assertEquals(200, OneDriveHelper.uploadLargeImage(Host.app, image, file, folder).first)
        assertNotEquals(rejected, Prefs.getString("OneDriveToken", ""))
        assertArrayEquals(file.readBytes(), Drives.copies(file)[1].readBytes())
        assertTrue(ImageHelper.getImage(image).oneDriveBackup)

        Drives.server.revokeGrant(Prefs.getString("OneDriveToken", ""))
        assertEquals(401, OneDriveHelper.uploadLargeImage(Host.app, image, file, folder).first)
    }
}
