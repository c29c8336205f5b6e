/*
 * Every operation opens a new SMB client, connection, session and share through withShare, and
 * closes them when the action returns or throws. checkNas only tests that this chain succeeds. The
 * upload methods copy one local file into a folder on the share. They mark the database row as
 * backed up only when the copy finished without an exception.
 */
package com.ab.veedify.drives.nas

import android.content.Context
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.dtos.NASConfig
import com.ab.veedify.utils.isNetworkSettingsOkay
import com.ab.veedify.utils.log
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import java.io.File

/** Backs files up to the share "photo" of the NAS that ConnectNASActivity saved. */
object NasDriveHelper {
    private const val SHARE = "photo"

    fun checkNas(): Boolean {
        val nas = AppDataHelper.nas ?: return false
        return try {
            // An empty action still connects, authenticates and opens the share, so any failure
            // there means the NAS is unreachable.
            withShare(nas) { }
            true
        } catch (e: Exception) {
            log("NAS | Not reachable : " + e.message)
            false
        }
    }

    fun uploadImages(context: Context, image: Image, file: File, folderName: String) {
        if (upload(context, file, folderName)) ImageHelper.updateNasDriveBackUpImage(image, true)
    }

    fun uploadVideos(context: Context, video: Video, file: File, folderName: String) {
        if (upload(context, file, folderName)) VideoHelper.updateNasDriveBackUpVideo(video, true)
    }

    private fun upload(context: Context, file: File, folderName: String): Boolean {
        // If the app's network settings do not allow it, or no NAS is saved, there is no attempt
        // and no row update.
        if (!isNetworkSettingsOkay(context)) return false
        val nas = AppDataHelper.nas ?: return false
        return try {
            log("NAS | Uploading " + file.name)
            withShare(nas) { share ->
                if (!share.folderExists(folderName)) share.mkdir(folderName)
                // SMB paths use a backslash. FILE_OVERWRITE_IF creates the file or truncates one
                // with the same name, so a re-upload replaces it.
                share.openFile(
                    "$folderName\\${file.name}",
                    setOf(AccessMask.GENERIC_WRITE),
                    null,
                    SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OVERWRITE_IF,
                    null
                ).use { remote ->
                    remote.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                }
            }
            log("NAS | Uploading Completed for " + file.name)
            true
        } catch (e: Exception) {
            log("NAS | Uploading Failed for " + file.name + " : " + e.message)
            false
        }
    }

    private fun withShare(nas: NASConfig, action: (DiskShare) -> Unit) {
        // Closing the client also closes its connection and session; a config without a port uses
        // the library's default port.
        SMBClient().use { client ->
            val connection = nas.port?.let { client.connect(nas.host, it) } ?: client.connect(nas.host)
            val session = connection.authenticate(
                AuthenticationContext(nas.username, nas.password.toCharArray(), null)
            )
            (session.connectShare(SHARE) as DiskShare).use(action)
        }
    }
}
