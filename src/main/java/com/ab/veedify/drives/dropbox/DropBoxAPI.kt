/*
 * Keeps a Dropbox OAuth credential as JSON in Prefs under "DbxCredential" and uses it to
 * initialize DropboxClientFactory, then uploads local image and video files. Sign-in needs two
 * calls in order: login starts the PKCE flow from an activity, and onResume, called after
 * returning, stores the resulting credential and initializes the client. The init block also
 * initializes the client from a stored credential the first time the object is used. Each upload
 * runs on the calling thread, returns at once when the network check fails, and overwrites a file
 * of the same name. On an InvalidAccessTokenException it refreshes the stored credential and
 * retries once.
 */
package com.ab.veedify.drives.dropbox

import android.app.Activity
import android.content.Context
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.utils.Prefs
import com.ab.veedify.utils.isNetworkSettingsOkay
import com.ab.veedify.utils.log
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.android.Auth
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.v2.files.WriteMode
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DropBoxAPI {

    /**
     * Runs when the object is first accessed. With no stored credential, the factory stays
     * uninitialized until onResume succeeds.
     */
    init {
        getDbxCredential()?.let { DropboxClientFactory.init(it) }
    }

    /**
     * Checks only that a credential is stored, not that its token is still accepted.
     */
    fun isLogin(): Boolean {
        return getDbxCredential() != null
    }

    fun login(activity: Activity) {
        // These scopes are the same list that refreshToken requests.
        Auth.startOAuth2PKCE(
            activity, "YOUR_DROPBOX_APP_KEY",
            DbxRequestConfigFactory.getRequestConfig(),
            listOf(
                "account_info.read",
                "files.content.read",
                "files.content.write",
                "files.metadata.write"
            )
        )
    }

    fun onResume(): Boolean {
        // Returns the credential from the most recent completed auth flow, or null if there is
        // none, as when the user cancelled.
        val credential = Auth.getDbxCredential()
        var success = false

        if (credential != null) {
            setDbxCredential(credential)
            DropboxClientFactory.init(credential)
            success = true
        }

        return success
    }

    /**
     * refresh updates the credential object in place. It is then saved and the factory
     * re-initialized so later getClient calls use the new token. Any exception, including a
     * missing stored credential, makes this return false.
     */
    private fun refreshToken(): Boolean {
        return try {

            log("DropBox | Refreshing Token :")

            val credential = getDbxCredential()
            credential!!.refresh(
                DbxRequestConfigFactory.getRequestConfig(), listOf(
                    "account_info.read",
                    "files.content.read",
                    "files.content.write",
                    "files.metadata.write"
                )
            )
            setDbxCredential(credential)
            DropboxClientFactory.init(credential)
            true
        } catch (e: Exception) {
            log("DropBox | Refreshing Token Error : " + e.message)
            false
        }
    }


    /**
     * Rebuilds the credential with Gson from the JSON that setDbxCredential wrote.
     */
    private fun getDbxCredential(): DbxCredential? {
        val jsonCredentials = Prefs.getString("DbxCredential", null)
        return if (jsonCredentials != null) {
            Gson().fromJson(jsonCredentials, DbxCredential::class.java)
        } else {
            null
        }
    }

    private fun setDbxCredential(dbxCredential: DbxCredential?) {
        if (dbxCredential == null)
            Prefs.remove("DbxCredential")

        Prefs.putString("DbxCredential", Gson().toJson(dbxCredential))
    }

    /**
     * Uploads a file for an Image entity and records the backup on that entity once the upload
     * succeeds. Network I/O happens on the calling thread.
     */
    fun uploadImage(context: Context, image: Image, imageFile: File, retry: Boolean = true) {
        try {

            if (!isNetworkSettingsOkay(context)) return

            log("DropBox | Uploading " + imageFile.name)

            val inputStream = FileInputStream(imageFile)
            // The upload goes to the Dropbox root under the file name. OVERWRITE replaces any
            // existing file of that name, so uploading the same name again does not fail.
            // The stream is closed by use, also when the upload throws.
            val metaData = inputStream.use { DropboxClientFactory.getClient().files()
                .uploadBuilder("/" + imageFile.name)
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream) }

            log(
                "DropBox | Uploading Completed for " + imageFile.name + ' ' + (metaData != null)
            )

            // Only non-null metadata from Dropbox marks the image as backed up in ImageHelper.
            if (metaData != null) {
                ImageHelper.updateDropBoxBackUpImage(image, true)
            }

        } catch (e: InvalidAccessTokenException) {
            // Failures while refreshing or retrying are printed here and never reach the caller.
            // The retry call also catches its own upload errors.
            try {
                log("DropBox | Token Expired " + imageFile.name + " : " + e.message)
                if (retry && refreshToken()) {
                    // Retries once after a successful refresh; a token that refreshes but is
                    // still rejected is not retried again.
                    uploadImage(context, image, imageFile, false)
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        } catch (e: Exception) {
            log("DropBox | Uploading Failed for " + imageFile.name + " : " + e.message)
            e.printStackTrace()
        }
        println()

    }

    /**
     * Same flow as the entity-based uploadImage, but it marks the Video through VideoHelper.
     */
    fun uploadVideo(context: Context, video: Video, videoFile: File, retry: Boolean = true) {
        try {

            if (!isNetworkSettingsOkay(context)) return

            log("DropBox | Uploading " + videoFile.name)

            val inputStream = FileInputStream(videoFile)
            val metaData = inputStream.use { DropboxClientFactory.getClient().files()
                .uploadBuilder("/" + videoFile.name)
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream) }

            log(
                "DropBox | Uploading Completed for " + videoFile.name + ' ' + (metaData != null)
            )

            if (metaData != null) {
                VideoHelper.updateDropBoxBackUpVideo(video, true)
            }

        } catch (e: InvalidAccessTokenException) {
            try {
                log("DropBox | Token Expired " + videoFile.name + " : " + e.message)
                if (retry && refreshToken()) {
                    // Passes false so that a token still rejected after refresh does not loop.
                    uploadVideo(context,video, videoFile, false)
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        } catch (e: Exception) {
            log("DropBox | Uploading Failed for " + videoFile.name + " : " + e.message)
            e.printStackTrace()
        }
        println()

    }

    /**
     * Uploads into a folder path instead of the root. For example, folder "Photos" and file
     * "a.jpg" give "/Photos/a.jpg". No entity is updated, and success is only logged.
     */
    fun uploadImage(context: Context, imageFile: File, folder: String, retry: Boolean = true) {
        try {

            if (!isNetworkSettingsOkay(context)) return

            log("DropBox | Uploading " + imageFile.name)

            val inputStream = FileInputStream(imageFile)
            val metaData = inputStream.use { DropboxClientFactory.getClient().files()
                .uploadBuilder("/$folder/${imageFile.name}")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream) }

            log(
                "DropBox | Uploading Completed for " + imageFile.name + ' ' + (metaData != null)
            )

        } catch (e: InvalidAccessTokenException) {
            try {
                log("DropBox | Token Expired " + imageFile.name + " : " + e.message)
                if (retry && refreshToken()) {
                    uploadImage(context, imageFile, folder, false)
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        } catch (e: Exception) {
            log("DropBox | Uploading Failed for " + imageFile.name + " : " + e.message)
            e.printStackTrace()
        }
        println()
    }

    /**
     * The factory logout runs in a GlobalScope coroutine, and the stored credential is cleared
     * right away without waiting for it.
     */
    fun logout() {
        GlobalScope.launch {
            DropboxClientFactory.logout()
        }
        setDbxCredential(null)
    }
}
