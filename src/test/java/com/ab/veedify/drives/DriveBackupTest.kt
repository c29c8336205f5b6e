/*
 * Checks backups to Google Drive, OneDrive, Dropbox and NAS against the CloudServer held by
 * Drives.server. Drives.setUp and Host.purchase run before each test. Most tests compress a file
 * with Drives.compress, then compare each drive's copy with the source byte for byte and check the
 * backup flags on the database row. The OneDrive and Dropbox tests revoke tokens on the server and
 * call the upload helpers directly. They check that a 401 leads to a renewed token and a second
 * upload, or to a 401 answer when renewal cannot succeed. withGraph points Graph calls at another
 * address through a system property, and within bounds calls that could block.
 */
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
import com.ab.veedify.drives.dropbox.DropBoxAPI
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
import standin.CloudServer
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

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
        // 900 000 bytes is over the 700 KB image size named above, and 3 100 000 is over the 3 MB
        // video size.
        val image = Drives.media("backup_photo.jpg", 900_000)
        Drives.compress(image)
        val video = Drives.media("backup_clip.mp4", 3_100_000)
        Drives.compress(video)

        for (file in listOf(image, video)) {
            // The assertion message is the copy's path, so a failing drive is named in the report.
            for (copy in Drives.copies(file)) assertArrayEquals(copy.path, file.readBytes(), copy.readBytes())
        }
        // The four flags on the stored row record an upload to each drive.
        val imageRow = ImageHelper.getImage(Image(image.name, image.path, image.length(), 0L))
        assertTrue(imageRow.googleBackup && imageRow.oneDriveBackup && imageRow.dropBoxBackup && imageRow.nasDriveBackup)
        val videoRow = VideoHelper.getVideo(Video(video.name, video.path, video.length(), 0L))
        assertTrue(videoRow.googleBackup && videoRow.oneDriveBackup && videoRow.dropBoxBackup && videoRow.nasDriveBackup)
    }

    /** Backing up compressed copies: a photo over 700 KB is compressed first, then its copy goes up. */
    @Test
    fun compressedCopyOfAPhotoIsBackedUp() {
        AppDataHelper.nas = Drives.nas
        // Per the test comment, strategy 1 backs up the compressed copy rather than the original.
        AppDataHelper.syncStrategy = 1
        val photo = Media.jpeg("DCIM/Camera/nas_photo.jpg", 800)
        Drives.compress(photo)

        val compressed = File(photo.parentFile, "nas_photo_compressed.jpg")
        // Index 3 of copies is compared here with the nasDriveBackup flag: the NAS holds the
        // compressed file's bytes, while the flag is set on the original's row.
        assertArrayEquals(compressed.readBytes(), Drives.copies(compressed)[3].readBytes())
        assertTrue(ImageHelper.getImage(Image(photo.name, photo.path, photo.length(), 0L)).nasDriveBackup)
    }

    /** Backup on Wi-Fi only while the phone is on cellular: nothing goes to any drive. */
    @Test
    fun nothingIsUploadedWithoutWifi() {
        Drives.connectAll()
        // The phone now reports cellular transport; per the test comment the backup is set to
        // Wi-Fi only, so every upload must wait.
        Drives.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val image = Drives.media("cellular_photo.jpg", 900_000)
        val screen = Drives.compress(image)

        // The screen shows the waiting text, no drive holds a copy, and no flag is set.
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
        // The token saved in Prefs when OneDrive connected; revoking it on the server makes the
        // next Graph call answer 401.
        val rejected = Prefs.getString("OneDriveToken", "")!!
        Drives.server.revoke(rejected)

        // The pair's first value is the HTTP status: 200 after one renewal, and the saved token is
        // then a new one.
        assertEquals(200, OneDriveHelper.uploadLargeImage(Host.app, image, file, folder).first)
        assertNotEquals(rejected, Prefs.getString("OneDriveToken", ""))
        assertArrayEquals(file.readBytes(), Drives.copies(file)[1].readBytes())
        assertTrue(ImageHelper.getImage(image).oneDriveBackup)

        // Revoking the grant behind the current token makes renewal fail too, so the upload ends
        // with 401 instead of trying again.
        Drives.server.revokeGrant(Prefs.getString("OneDriveToken", ""))
        assertEquals(401, OneDriveHelper.uploadLargeImage(Host.app, image, file, folder).first)
    }

    /** The single-file OneDrive upload renews a rejected token and makes the upload again. */
    @Test
    fun oneDriveSingleUploadRenewsRejectedToken() {
        Drives.connectOneDrive(Drives.scheduleTab())
        val file = Drives.media("single_photo.jpg", 2_000)
        Drives.server.revoke(Prefs.getString("OneDriveToken", "")!!)

        val folder = Host.app.getString(R.string.app_name)
        assertEquals(200, OneDriveHelper.uploadImages(Host.app, Image(file.name, file.path, file.length(), 0L), file, folder).first)
        assertArrayEquals(file.readBytes(), Drives.copies(file)[1].readBytes())
    }

    /** A Graph that rejects every token that the sign-in renews: each upload asks for a new login. */
    @Test
    fun oneDriveAsksForLoginWhenRenewedTokenIsRejected() {
        Drives.connectOneDrive(Drives.scheduleTab())
        val file = Drives.media("rejected_photo.jpg", 2_000)
        val folder = Host.app.getString(R.string.app_name)
        val image = Image(file.name, file.path, file.length(), 0L)
        // A second CloudServer on port 0, so a free port is picked, with its own new folder;
        // finally stops it even when an assertion fails.
        val otherGraph = CloudServer.start(0, File("target/cloud-test/" + System.nanoTime()))
        try {
            val video = Video(file.name, file.path, file.length(), 0L)
            // Each call runs under within, so a call that never returns gives null and fails the
            // list check instead of hanging the test.
            val answers = withGraph(otherGraph.url) {
                listOf(
                    within { OneDriveHelper.uploadImages(Host.app, hashMapOf(image to file), folder) },
                    within { OneDriveHelper.uploadLargeImage(Host.app, image, file, folder) },
                    within { OneDriveHelper.uploadLargeVideo(Host.app, video, file, folder) }
                )
            }
            assertEquals(listOf(401, 401, 401), answers.map { it?.first })
        } finally {
            otherGraph.stop()
        }
    }

    /** Graph unreachable (nothing listens at its address): no upload reports success. */
    @Test
    fun oneDriveUploadFailsWhenGraphIsUnreachable() {
        Drives.connectOneDrive(Drives.scheduleTab())
        val file = Drives.media("unreachable_photo.jpg", 2_000)
        val folder = Host.app.getString(R.string.app_name)
        val image = Image(file.name, file.path, file.length(), 0L)
        val video = Video(file.name, file.path, file.length(), 0L)
        // Binding ServerSocket(0) and closing it at once yields a port on which nothing listens.
        val answers = withGraph("http://127.0.0.1:" + ServerSocket(0).use { it.localPort }) {
            listOf(
                OneDriveHelper.uploadImages(Host.app, image, file, folder),
                OneDriveHelper.uploadLargeImage(Host.app, image, file, folder),
                OneDriveHelper.uploadLargeVideo(Host.app, video, file, folder)
            )
        }
        // Any answer but 200 passes; the message prints all three answers.
        assertFalse(answers.toString(), answers.any { it.first == 200 })
    }

    /** An expired Dropbox token while the client exists: the upload renews it and is made again. */
    @Test
    fun dropBoxUploadRenewsExpiredToken() {
        Drives.connectDropBox(Drives.scheduleTab())
        val first = Drives.media("dropbox_first.jpg", 2_000)
        // The first upload makes the Dropbox client and shows it works before its tokens are
        // revoked.
        DropBoxAPI.uploadImage(Host.app, Image(first.name, first.path, first.length(), 0L), first)
        assertTrue(Drives.copies(first)[2].exists())
        // Every access token issued so far is revoked, so the client's current token is expired.
        Drives.server.accessTokens().forEach { Drives.server.revoke(it) }

        val file = Drives.media("dropbox_second.jpg", 2_000)
        val image = Image(file.name, file.path, file.length(), 0L)
        within { DropBoxAPI.uploadImage(Host.app, image, file) }
        assertArrayEquals(file.readBytes(), Drives.copies(file)[2].readBytes())
        assertTrue(ImageHelper.getImage(image).dropBoxBackup)
    }

    /** Runs the block with Graph at another address. */
    private fun <T> withGraph(url: String, block: () -> T): T {
        // The old value is put back in finally, even when the block throws.
        val graph = System.getProperty("graph.url")
        System.setProperty("graph.url", url)
        try {
            return block()
        } finally {
            System.setProperty("graph.url", graph)
        }
    }

    /** The answer of a blocking call, or null when it has not come within 20 seconds. */
    private fun <T> within(call: () -> T): T? {
        var answer: T? = null
        // Runs the call on a daemon thread and waits up to 20 000 ms; a call still running then
        // leaves answer null and cannot keep the JVM alive.
        thread(isDaemon = true) { answer = call() }.join(20_000)
        return answer
    }
}
