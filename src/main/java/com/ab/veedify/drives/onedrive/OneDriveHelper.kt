/*
 * Uploads image and video files to a OneDrive folder through Microsoft Graph, blocking on each
 * request and returning a status code with a message rather than throwing. Every method first
 * checks the network settings and returns 404 if they fail, then sends the token stored under
 * OneDriveToken in Prefs as a bearer header. Small images go up with one PUT to the item content
 * path. Large images and videos first create an upload session, then PUT the whole file to the
 * session URL, and mark the entity as backed up only after that. A 401 calls
 * OneDrive.refreshSignIn and allows one retry with the refreshed token.
 */
package com.ab.veedify.drives.onedrive

import android.content.Context

import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.drives.onedrive.entities.success.GraphResponse
import com.ab.veedify.drives.onedrive.entities.uploadsession.UploadSession
import com.ab.veedify.utils.isNetworkSettingsOkay
import com.ab.veedify.utils.log
import com.ab.veedify.utils.Prefs
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANResponse
import com.androidnetworking.common.Priority
import com.google.gson.Gson

import java.io.File

import org.json.JSONObject

object OneDriveHelper {
    /**
     * This is a getter, so the graph.url system property is read again on every request and can
     * change at runtime; when it is unset, the public Graph host is used.
     */
    private val graphUrl get() = System.getProperty("graph.url", "https://graph.microsoft.com")

    /**
     * Uploads each file in the map with a simple PUT. Per-file failures are only logged, so the
     * result stays 200 unless the network check fails, a token refresh fails or the refreshed
     * token is rejected too.
     */
    fun uploadImages(context: Context, compressed: HashMap<Image, File>, folderName: String): Pair<Int, String> {
        if (!isNetworkSettingsOkay(context))
            return Pair(404, "No Network Available")
        var statusMessage = Pair(200, "Uploaded Completed")
        // The keys are copied into a list so that index i walks a fixed order; an empty map skips
        // the loop and the 200 result is returned.
        val keys = compressed.keys.toList()
        var i = 0
        // The index of the file last retried after a refresh, so that each file is retried once.
        var retriedAt = -1
        // i only advances at the bottom of the loop. A 401 followed by a successful refresh skips
        // the increment and retries the same file once; a second 401 for it asks for a new login.
        while (i < compressed.size) {
            val file = compressed[keys[i]]!!
            try {
                log("One Drive | Uploading ${file.name}")
                // The file is stored under folderName at the drive root with its own name, in a
                // blocking call whose response is parsed as GraphResponse.
                val data = AndroidNetworking.put("$graphUrl/v1.0/me/drive/root:/${folderName}/${file.name}:/content")
                    .addHeaders("Authorization", "bearer ${Prefs.getString("OneDriveToken", "")}")
                    .addFileBody(file)
                    .setContentType("image/jpeg")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .executeForObject(GraphResponse::class.java)


                if (data.isSuccess) {
                    log("One Drive | Uploading Completed ${file.name} : true")
                } else {
                    val response = data.error
                    if (response.errorCode == 401) {
                        // retriedAt != i is tested first, so a file that already had its one retry
                        // gets no second refresh; the return ends the whole batch, and the
                        // remaining files are not sent.
                        val refreshSignIn = retriedAt != i && OneDrive.refreshSignIn(context)
                        if (!refreshSignIn)
                            return Pair(401, "Login Again In Your One Drive Account")
                        else {
                            // retry the same file once with the refreshed token
                            retriedAt = i
                            continue
                        }
                    } else {
                        log("One Drive | Uploading Completed ${file.name} : false")
                    }
                }

            } catch (e: Exception) {
                // An exception for one file, for example while reading or parsing, is only logged,
                // and the loop moves on to the next file.
                log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
            }
            i++
        }
        return statusMessage
    }

    /**
     * Sends one file with the same PUT as the batch version but reports failures in the result:
     * 401 when a new login is needed, the HTTP code with Not Successful for other errors, or 500
     * on an exception.
     */
    fun uploadImages(context: Context, image: Image, file: File, folderName: String, retry: Boolean = true): Pair<Int, String> {
        if (!isNetworkSettingsOkay(context))
            return Pair(404, "No Network Available")
        var statusMessage = Pair(200, "Uploaded Completed")
        try {
            log("One Drive | Uploading ${file.name}")
            val data =
                AndroidNetworking.put("$graphUrl/v1.0/me/drive/root:/${folderName}/${file.name}:/content")
                    .addHeaders(
                        "Authorization",
                        "bearer ${Prefs.getString("OneDriveToken", "")}"
                    )
                    .addFileBody(file)
                    .setContentType("image/jpeg")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .executeForObject(GraphResponse::class.java)


            if (data.isSuccess) {
                log("One Drive | Uploading Completed ${file.name} : true")
            } else {
                val response = data.error
                // After a successful refresh the upload is made once more with the new token.
                if (response.errorCode == 401) {
                    // The recursive call passes retry as false, so a second 401 gives the login
                    // message without refreshing again.
                    val refreshSignIn = retry && OneDrive.refreshSignIn(context)
                    if (!refreshSignIn)
                        statusMessage = Pair(401, "Login Again In Your One Drive Account")
                    else
                        statusMessage = uploadImages(context, image, file, folderName, false)
                }else{
                    log("One Drive | Uploading Failed ${file.name} : false")
                    log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(data.error.errorBody)}")
                    // The HTTP status of the failed response, such as 403, is passed up as the
                    // code.
                    statusMessage = Pair(data.okHttpResponse.code, "Not Successful")
                }
            }

        } catch (e: Exception) {
            // Exceptions report status 500, with the exception text as the message.
            statusMessage = Pair(500, e.localizedMessage)
            log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
        }

        return statusMessage
    }

    /**
     * Uploads in two steps: a POST creates an upload session for folderName/name, then the whole
     * file goes to the returned uploadUrl. If the session request fails, the method returns early
     * and the file is never sent. Only a successful file PUT calls ImageHelper to flag the image
     * as backed up on OneDrive.
     */
    fun uploadLargeImage(context: Context, image: Image, file: File, folderName: String, retry: Boolean = true)
            : Pair<Int, String> {
        if (!isNetworkSettingsOkay(context))
            return Pair(404, "No Network Available")
        var statusMessage: Pair<Int, String> = Pair(200, "Uploaded Completed")
        // Declared outside the first try so that the second try can read the session result; every
        // path that leaves the first try without assigning it returns.
        var responseOfUploadSession: ANResponse<UploadSession>
        try {
            log("One Drive | Uploading ${file.name}")
            val fileSystemInfo = JSONObject()
            with(fileSystemInfo) {
                fileSystemInfo.put("@odata.type", "microsoft.graph.fileSystemInfo")
            }
            val jsonObject = JSONObject()
            with(jsonObject) {
                // With replace, a file of the same name already in the folder is overwritten
                // rather than renamed or rejected.
                put("@microsoft.graph.conflictBehavior", "replace")
                put("fileSystemInfo", fileSystemInfo)
                put("name", file.name)
            }
            responseOfUploadSession =
                AndroidNetworking.post("$graphUrl/v1.0/drive/root:/${folderName}/${file.name}:/createUploadSession")
                    .addHeaders(
                        "Authorization",
                        "bearer ${Prefs.getString("OneDriveToken", "")}"
                    )
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .executeForObject(UploadSession::class.java)

            if (!responseOfUploadSession.isSuccess) {
                val response = responseOfUploadSession.error
                if (response.errorCode == 401) {
                    val refreshSignIn = retry && OneDrive.refreshSignIn(context)
                    if (!refreshSignIn)
                        statusMessage = Pair(401, "Login Again In Your One Drive Account")
                    else {
                        // Retries the whole upload once after a refresh; a second 401 asks for a
                        // new login.
                        statusMessage = uploadLargeImage(context, image, file, folderName, false)
                    }
                }else{
                    log("One Drive | Uploading Failed ${file.name} : false")
                    log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(responseOfUploadSession.error.errorBody)}")
                    statusMessage = Pair(responseOfUploadSession.okHttpResponse.code, "Not Successful")
                }
                // Any session failure returns here, including the result of the recursive retry,
                // so the file PUT below runs only after a session succeeded in this call.
                return statusMessage
            }

        } catch (e: Exception) {
            statusMessage = Pair(500, e.localizedMessage)
            log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
            return statusMessage
        }
        try {
            // For a 1000-byte file the header is bytes 0-999/1000, one range covering the whole
            // file.
            val uploadUrl = responseOfUploadSession.result.uploadUrl
            // The session URL is pre-authorised, so no Authorization header is sent. The file is
            // sent in one request, as the single range of the whole file.
            val responseFileUpload = AndroidNetworking.put(uploadUrl)
                .addHeaders("Content-Range", "bytes 0-${file.length() - 1}/${file.length()}")
                .addFileBody(file)
                .build()
                .executeForObject(Any::class.java)

            if (responseFileUpload.isSuccess) {
                log("One Drive | Uploading Completed ${file.name} : true")
                // The database flag is set only after the file itself is accepted, never after the
                // session alone is created.
                ImageHelper.updateOneDriveBackUpImage(image,true)
            } else  {
                log("One Drive | Uploading Failed ${file.name} : false")
                log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(responseFileUpload.error.errorBody)}")
                // A failed file PUT returns its HTTP code with no token refresh, because no bearer
                // token is sent to the session URL.
                statusMessage = Pair(responseFileUpload.okHttpResponse.code, "Not Successful")
                return statusMessage
            }

        } catch (e: Exception) {
            statusMessage = Pair(500, e.localizedMessage)
            log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
            return statusMessage
        }

        return statusMessage
    }

    /**
     * Follows the same two-step flow as uploadLargeImage, and passes the video to VideoHelper to
     * set its OneDrive backup flag once the file PUT succeeds.
     */
    fun uploadLargeVideo(context: Context, video: Video, file: File, folderName: String, retry: Boolean = true)
            : Pair<Int, String> {
        if (!isNetworkSettingsOkay(context))
            return Pair(404, "No Network Available")
        var statusMessage: Pair<Int, String> = Pair(200, "Uploaded Completed")
        var responseOfUploadSession: ANResponse<UploadSession>
        try {
            log("One Drive | Uploading ${file.name}")
            val fileSystemInfo = JSONObject()
            with(fileSystemInfo) {
                put("@odata.type", "microsoft.graph.fileSystemInfo")
            }
            val jsonObject = JSONObject()
            with(jsonObject) {
                put("@microsoft.graph.conflictBehavior", "replace")
                put("fileSystemInfo", fileSystemInfo)
                put("name", file.name)
            }


            responseOfUploadSession =
                AndroidNetworking.post("$graphUrl/v1.0/drive/root:/${folderName}/${file.name}:/createUploadSession")
                    .addHeaders(
                        "Authorization",
                        "bearer ${Prefs.getString("OneDriveToken", "")}"
                    )
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .executeForObject(UploadSession::class.java)

            if (!responseOfUploadSession.isSuccess) {
                val response = responseOfUploadSession.error
                if (response.errorCode == 401) {
                    val refreshSignIn = retry && OneDrive.refreshSignIn(context)
                    if (!refreshSignIn)
                        statusMessage = Pair(401, "Login Again In Your One Drive Account")
                    else {
                        // Retries the whole upload once after a refresh, as the image version does.
                        statusMessage = uploadLargeVideo(context, video, file, folderName, false)
                    }
                }else{
                    log("One Drive | Uploading Failed ${file.name} : false")
                    log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(responseOfUploadSession.error.errorBody)}")
                    statusMessage = Pair(responseOfUploadSession.okHttpResponse.code, "Not Successful")
                }
                // As in the image version, any session failure returns here before the file is
                // sent.
                return statusMessage
            }

        } catch (e: Exception) {
            statusMessage = Pair(500, e.localizedMessage)
            log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
            return statusMessage
        }
        try {
            val uploadUrl = responseOfUploadSession.result.uploadUrl
            val responseFileUpload = AndroidNetworking.put(uploadUrl)
                .addHeaders("Content-Range", "bytes 0-${file.length() - 1}/${file.length()}")
                .addFileBody(file)
                .build()
                .executeForObject(Any::class.java)


            if (responseFileUpload.isSuccess) {

                log("One Drive | Uploading Completed ${file.name} : true")
                VideoHelper.updateOneDriveBackUpVideo(video,true)

            } else {
                log("One Drive | Uploading Failed ${file.name} : false")
                log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(responseFileUpload.error.errorBody)}")
                statusMessage = Pair(responseFileUpload.okHttpResponse.code, "Not Successful")
                return statusMessage
            }

        } catch (e: Exception) {
            statusMessage = Pair(500, e.localizedMessage)
            log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
            return statusMessage
        }

        return statusMessage
    }

}
