/*
 * Wraps a Drive client stored in a mutable field so the app can find or create folders, upload
 * local image and video files into them, and create, read and overwrite plain-text files; it can
 * also read text from a Storage Access Framework Uri. The methods returning a Task run their
 * blocking work through Tasks.call on one single-thread executor, so those tasks run one at a time
 * in submission order. The upload methods and createFolderIfNotExists block the calling thread
 * instead. Each upload first resolves the folder id through createFolderIfNotExists and then
 * creates the file with that folder as its parent.
 */
package com.ab.veedify.drives.google

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import androidx.core.util.Pair

import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.ab.veedify.utils.isNetworkSettingsOkay
import com.ab.veedify.utils.log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object GoogleDriveHelper {

    var TYPE_PHOTO = "application/vnd.google-apps.photo"

    /**
     * The same value is used both to filter the folder search and as the MIME type of newly
     * created folders, so reassigning it changes both.
     */
    var TYPE_FOLDER = "application/vnd.google-apps.folder"

    /**
     * Must be assigned before any Drive method is called, because every call dereferences it with
     * !! and throws NullPointerException while it is null; isDriveInitialized reports this state.
     */
    var mDriveService: Drive? = null
    /**
     * A single worker thread means Task-based calls never overlap, e.g. a saveFile submitted after
     * readFile runs only once the read has finished.
     */
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()

    val isDriveInitialized get() = mDriveService != null


    /**
     * Sync - Checks for folder if not found Creates it
     * @param folderName
     * @return Id of the folder
     */
    internal fun createFolderIfNotExists(folderName: String?): String {

        // Quotes and backslashes must be escaped inside a Drive query literal
        val escapedName = folderName?.replace("\\", "\\\\")?.replace("'", "\\'")

        // A null token asks for the first page; the loop ends when Drive returns no nextPageToken.
        var pageToken: String? = null
        do {
            val result: FileList? = mDriveService!!.files().list()
                .setQ("mimeType='" + TYPE_FOLDER + "' and name = '$escapedName'")
                .setSpaces("drive")
                .setFields("nextPageToken, files(id, name, trashed)")
                .setPageToken(pageToken)
                .execute()

            if (result != null) {
                for (file in result.files) {

                    // The name and trashed flag are checked again here, and trashed folders are
                    // skipped. If several folders share the name, the first one listed is
                    // returned.
                    if (file.name == folderName && !file.trashed) {
                        return file.id
                    }

                }
            }
            pageToken = result?.nextPageToken

        } while (pageToken != null)

        // Reached only when no page held an untrashed match. The new folder goes under root, but
        // the search covers the whole drive space, so a matching folder anywhere counts as
        // existing.
        val metadata = File().setParents(listOf("root"))
            .setMimeType(TYPE_FOLDER)
            .setName(folderName)

        val googleFile = mDriveService!!.files().create(metadata).execute()
            ?: throw IOException("Null result when requesting file creation.")

        return googleFile.id

    }

    fun createFolderIfNotExistsAsync(folderName: String?): Task<String>{
        return Tasks.call(mExecutor, Callable { createFolderIfNotExists(folderName)})
    }


    /**
     * Creates an empty plain-text file in root and returns its id; content is written separately
     * with saveFile using that id.
     */
    fun createFile(name: String?): Task<String>{
        return Tasks.call(mExecutor, Callable {
            val metadata = File()
                .setParents(listOf("root"))
                .setMimeType("text/plain")
                .setName(name)

            val googleFile = mDriveService!!.files().create(metadata).execute()
                ?: throw IOException("Null result when requesting file creation.")

            googleFile.id
        })
    }

    /**
     * Makes two requests: one for metadata to get the name, then one media download for the
     * content.
     */
    fun readFile(fileId: String?): Task<androidx.core.util.Pair<String, String>> {
        return Tasks.call(mExecutor, Callable {
            // Retrieve the metadata as a File object.
            val metadata = mDriveService!!.files().get(fileId).execute()
            val name = metadata.name

            mDriveService!!.files().get(fileId).executeMediaAsInputStream().use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val stringBuilder = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // readLine drops line terminators, so the lines are joined without breaks,
                        // e.g. "a\nb" comes back as "ab".
                        stringBuilder.append(line)
                    }
                    // The first value of the pair is the Drive file name and the second is the
                    // joined text.
                    androidx.core.util.Pair.create(name, stringBuilder.toString())
                }
            }
        })
    }

    /**
     * Replaces the file's name and its whole content in one update request.
     */
    fun saveFile(
        fileId: String?,
        name: String?,
        content: String?
    ): Task<Void> {
        return Tasks.call(mExecutor, Callable {
            // Create a File containing any metadata changes.
            val metadata = File().setName(name)

            // Convert content to an AbstractInputStreamContent instance.
            val contentStream = ByteArrayContent.fromString("text/plain", content)

            // Update the metadata and contents.
            mDriveService!!.files().update(fileId, metadata, contentStream).execute()
            // The Task is typed Void, so the callable yields null on success; failures surface as
            // a failed Task.
            null
        })
    }


    /**
     * Runs on the caller's thread and returns a one-element list holding the created Drive file.
     * Any IOException, including one from the folder lookup, propagates to the caller.
     */
    @Throws(IOException::class)
    fun uploadImage(file: java.io.File, folderName: String): ArrayList<File> {

        val folderId = createFolderIfNotExists(folderName)

        val files = ArrayList<File>()
        val root = Collections.singletonList(folderId)

        val fileMetaData = File()
            .setParents(root)
            .setName(file.name)

        val contents = FileContent(null, file)

        // Upload
        files.add(mDriveService!!.files().create(fileMetaData, contents).execute())

        return files
    }

    fun uploadImages(context: Context,
                     files: HashMap<Image, java.io.File>,
                     folderName: String) {

        // When the network settings check fails, this returns without uploading or reporting
        // anything.
        if(!isNetworkSettingsOkay(context)) return

        // This call sits outside the try, so a failing folder lookup or creation propagates to the
        // caller, while per-file failures below are only logged.
        val folderId = createFolderIfNotExists(folderName)



        val uploadedFiles = ArrayList<File>()
        val root = Collections.singletonList(folderId)

        for(imageFile in files.entries) {
            // Each entry is uploaded independently, so one failed file is logged and the loop
            // moves on to the next.
            try {
                log("Google Drive | Uploading ${imageFile.value.name}")
                val gFile = imageFile.value

                val fileMetaData = File()
                    .setParents(root)
                    .setName(gFile.name)

                val contents = FileContent(null, gFile)

                val isAdded = uploadedFiles.add(mDriveService!!.files().create(fileMetaData, contents).execute())
                log("Google Drive | Uploading Completed for ${imageFile.value.name} $isAdded")
            }catch (e: Exception) {
                log("Google Drive | Uploading Failed for ${imageFile.value.name} : ${e.message}")
            }
        }
    }

    fun uploadImages(context: Context,
                     image: Image,
                     file: java.io.File,
                     folderName: String
                     ) {

        if(!isNetworkSettingsOkay(context)) return

        // Same folder resolution as the batch variant, and also outside the try block.
        val folderId = createFolderIfNotExists(folderName)

        val root = Collections.singletonList(folderId)


            try {
                log("Google Drive | Uploading ${file.name}")

                val fileMetaData = File()
                    .setParents(root)
                    .setName(file.name)

                val contents = FileContent(null, file)

                val uploadedFile = mDriveService!!.files().create(fileMetaData, contents).execute()
                val isSuccess = uploadedFile != null
                log("Google Drive | Uploading Completed for ${file.name} $isSuccess")
                // Reached only when execute returns; if it throws, the catch logs the failure and
                // the database record is not updated.
                ImageHelper.updateGoogleDriveBackUpImage(image, isSuccess)
            }catch (e: Exception) {
                log("Google Drive | Uploading Failed for ${file.name} : ${e.message}")
            }
    }

    fun uploadVideos(context: Context,
                     video: Video,
                     file: java.io.File,
                     folderName: String
    ) {

        if(!isNetworkSettingsOkay(context)) return

        val folderId = createFolderIfNotExists(folderName)

        val root = Collections.singletonList(folderId)


        try {
            log("Google Drive | Uploading ${file.name}")

            val fileMetaData = File()
                .setParents(root)
                .setName(file.name)

            val contents = FileContent(null, file)

            val uploadedFile = mDriveService!!.files().create(fileMetaData, contents)
                .execute()
            val isSuccess = uploadedFile != null
            log("Google Drive | Uploading Completed for ${file.name} $isSuccess")
            // Mirrors the image variant: the video record is updated only when create completes
            // without throwing.
            VideoHelper.updateGoogleDriveBackUpVideo(video, isSuccess)
        }catch (e: Exception) {
            log("Google Drive | Uploading Failed for ${file.name} : ${e.message}")
        }
    }


    fun queryFiles(): Task<FileList> {
        // Lists a single page of the drive space with no query filter; any nextPageToken in the
        // result is not followed.
        return Tasks.call(mExecutor, Callable { mDriveService!!.files().list().setSpaces("drive").execute() })
    }

    /**
     * Opens the system picker limited to openable plain-text documents; the chosen Uri is meant
     * for openFileUsingStorageAccessFramework.
     */
    fun createFilePickerIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "text/plain"

        return intent
    }


    fun openFileUsingStorageAccessFramework(
        contentResolver: ContentResolver,
        uri: Uri?
    ): Task<androidx.core.util.Pair<String, String>> {
        return Tasks.call(mExecutor, Callable {
            var name: String
            // The Uri must be non-null. A null or empty cursor raises IOException, which fails the
            // Task.
            contentResolver.query(uri!!, null, null, null, null).use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) throw IOException("Empty cursor returned for file.")
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }

            // Read the file contents.
            val inputStream = contentResolver.openInputStream(uri)
            var contents = ""
            inputStream!!.use { _inputStream ->
                BufferedReader(InputStreamReader(_inputStream)).use { reader ->
                    val stringBuilder = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // As in readFile, the lines are concatenated without their line breaks.
                        stringBuilder.append(line)
                    }
                    contents = stringBuilder.toString()
                }
            }
            Pair.create(name, contents)
        })
    }

}
