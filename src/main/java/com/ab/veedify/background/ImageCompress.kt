/*
 * Compresses images to JPEG at quality 40, copies key EXIF fields onto the result, records it
 * through ImageHelper and asks the media scanner to rescan the affected paths. compressImage picks
 * a path from AppDataHelper.saveLocation: the app-directory path rotates pixels upright and writes
 * either a plain file or, for SD card sources, a document in the storage tree at
 * AppDataHelper.sdCardPath; the custom-directory path always writes into that tree and keeps the
 * original orientation tag. With REPLACE_ORIGINAL the original is removed and the Image's
 * originalPath is repointed at the output. The same Image object is mutated and returned with a
 * result code. It also copies a content URI into a file and deletes plain paths or tree documents,
 * going through the SD card tree when plain File access is not used.
 */
package com.ab.veedify.background

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.provider.MediaStore

import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface

import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.repos.ImagesRepo

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.FileTime

/**
 * Keeps no state of its own; the compress paths read AppDataHelper settings when they run, so a
 * settings change applies to the next image processed.
 */
object ImageCompress {

    /**
     * Codes returned as the second element of compressImage's pair; the values coincide with the
     * copyFile codes below, so a number alone cannot tell ALREADY_SMALL from FAILED, or
     * COMPRESSION_FAILED from NOT_FOUND.
     */
    const val COMPRESSION_FAILED = -1
    const val COMPRESSED_SUCCESSFULLY = 1
    const val ALREADY_SMALL = 0
    /**
     * Codes returned by copyFile.
     */
    const val FAILED = 0
    const val NOT_FOUND = -1
    const val SUCCESS = 1

    /**
     * True only when getAllStorage reports a second volume and the file's path contains that
     * volume's path, ignoring case; for example, with volumes /storage/emulated/0 and
     * /storage/XXXX-XXXX, the file /storage/XXXX-XXXX/DCIM/a.jpg is counted as SD card.
     */
    val isFromSDCard = { context: Context, file: File ->
        val allStorage = ImagesRepo.getAllStorage(context)
        allStorage.size > 1 && file.path.contains(allStorage[1].path, true)
    }

    /**
     * DEFAULT_DIR, APP_DIR and any unknown value take the app-directory path, and only CUSTOM_DIR
     * takes the tree path; the returned Image is the same instance that was passed in, now
     * updated.
     */
    fun compressImage(context: Context, image: Image):Pair<Image,Int>{
        return when(AppDataHelper.saveLocation){
                AppDataHelper.DEFAULT_DIR, AppDataHelper.APP_DIR->{
                    compressInAppDirectory(context, image)
                }
                AppDataHelper.CUSTOM_DIR->{
                    compressInCustomDirectory(context, image)
                }
                else -> compressInAppDirectory(context, image)
            }
    }

    /**
     * Files no larger than MIN_SIZE_TO_COMPRESS come back unchanged with ALREADY_SMALL; any
     * exception during the work is printed and also yields ALREADY_SMALL, though
     * saveImageAppDirectory may already have updated fields on image by then.
     */
    private fun compressInAppDirectory(context: Context, image: Image):Pair<Image,Int>{
        var bitmap: Bitmap? = null
        var result = ALREADY_SMALL
        var resultBitmap: Bitmap?= null
        try{
            if (image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                val exif = ExifInterface(image.originalPath!!)
                val orientation = exif.rotationDegrees
                val dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME)
                val latLong = exif.latLong
                val gpsAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)
                val model = exif.getAttribute(ExifInterface.TAG_MODEL)
                val focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
                val shutterSpeedValue = exif.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE)
                val flash = exif.getAttribute(ExifInterface.TAG_FLASH)
                // Rotating by the EXIF angle makes the pixels upright, e.g. 90 degrees turns a
                // 4000x3000 bitmap into 3000x4000, which is why the document branches below reset
                // the orientation tag to normal.
                val matrix = Matrix()
                matrix.postRotate(orientation.toFloat())
                bitmap = BitmapFactory.decodeFile(image.originalPath)
                resultBitmap = Bitmap.createBitmap(bitmap, 0,0,bitmap.width,bitmap.height,matrix,true)
                // saveImageAppDirectory returns the same Image it was given, with compressedPath
                // set either to a tree document URI (SD card source) or to a plain file path.
                val compressedImage = saveImageAppDirectory(context, resultBitmap, image)
                val uri =Uri.parse(compressedImage.compressedPath)
                // This check tells the two kinds of compressedPath apart, because a document URI
                // has to be opened through the ContentResolver rather than by path.
                val isDocumentFile = DocumentFile.isDocumentUri(context,uri)
                if (isDocumentFile){
                    // On N and later a read-write file descriptor is opened so ExifInterface can
                    // write the tags back into the document.
                    if (SDK_INT >= Build.VERSION_CODES.N){
                        val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri,"rw")
                        val exifTemp = ExifInterface(parcelFileDescriptor!!.fileDescriptor)
                        // Marked normal because the pixels were already rotated; keeping the
                        // source tag would make viewers rotate the image a second time.
                        exifTemp.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                        // Only the date and the location are carried over in the document
                        // branches; a missing latLong or one without two values leaves location
                        // unset.
                        exifTemp.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                        if (latLong != null && latLong.size == 2)
                            exifTemp.setLatLong(latLong[0], latLong[1])
                        try {
                            exifTemp.saveAttributes()
                        } catch (c: Exception) {
                            println("Custom Path : MetaData Not Saved")
                        }
                        try {
                            parcelFileDescriptor.close()
                        } catch (e: Exception) { }
                    }else{
                        val inputStream = context.contentResolver.openInputStream(uri)!!
                        val exifTemp = ExifInterface(inputStream)
                        exifTemp.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                        exifTemp.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                        if (latLong != null && latLong.size == 2)
                            exifTemp.setLatLong(latLong[0], latLong[1])
                        try {
                            exifTemp.saveAttributes()
                        } catch (c: Exception) {
                            println("Custom Path : MetaData Not Saved")
                        }
                        try {
                            inputStream.close()
                        } catch (e: Exception) { }
                    }
                }else {
                    // The plain-file branch copies more tags than the document branches: camera
                    // model, focal length, shutter speed, flash and altitude as well.
                    val newExif = ExifInterface(compressedImage.compressedPath!!)
                    newExif.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                    if (latLong != null && latLong.size == 2)
                        newExif.setLatLong(latLong[0], latLong[1])
                    newExif.setAttribute(ExifInterface.TAG_MODEL, model)
                    newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, focalLength)
                    newExif.setAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE, shutterSpeedValue)
                    newExif.setAttribute(ExifInterface.TAG_FLASH, flash)
                    newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, gpsAltitude)
                    try {
                        newExif.saveAttributes()
                    } catch (c: Exception) {
                        println("Custom Path : MetaData Not Saved")
                    }
                }
                // A null created throws here after the file is already written, so the outer catch
                // returns ALREADY_SMALL and ImageHelper is not updated; failures inside
                // setFileTimeInMillis itself are only printed.
                setFileTimeInMillis(File(compressedImage.compressedPath!!), compressedImage.created!!)
                // The image is recorded only after the write and the metadata step have finished,
                // so a failure before this point leaves no entry behind.
                ImageHelper.addCompressedImage(compressedImage)
                result = COMPRESSED_SUCCESSFULLY
            }
        }catch (e: Exception){
            e.printStackTrace()
        }finally {
            // Both bitmaps are recycled on every exit, including failures, so the decoded pixel
            // memory is freed early.
            try { bitmap?.recycle() }catch (e: Exception){}
            try { resultBitmap?.recycle() }catch (e:Exception){}
        }
        // Rescans run whether or not compression succeeded and use the paths now stored on image,
        // which under REPLACE_ORIGINAL already point at the output.
        try {
            val originalPath = image.originalPath
            if (originalPath != null) scanGallery(context, originalPath)
            val compressedPath = image.compressedPath
            if (compressedPath != null)scanGallery(context, compressedPath)
        }catch (e: Exception) {
            e.printStackTrace()
        }
        return image to result
    }

    /**
     * Deletes the file whose path below this directory is fileName (such as DCIM/Camera/a.jpg),
     * going down one folder per call. When compressFile is given, image must be non-null and its
     * originalPath is pointed at the compressed document.
     */
    private fun searchAndDelete(
        documentFile: DocumentFile,
        fileName: String,
        image: Image? = null,
        compressFile: DocumentFile? = null
    ) {
        // A non-directory document does nothing.
        if (documentFile.isDirectory) {
            // findFile matches only direct children by name, so a multi-part path finds nothing
            // here and acts through the descent below: root with DCIM/Camera/a.jpg goes to DCIM
            // with Camera/a.jpg, then to Camera with a.jpg, where the file is found and deleted.
            val file = documentFile.findFile(fileName)
            if (file != null) {
                if (file.exists()) {
                    file.delete() // Delete the file
                }

                if (compressFile != null) {
                    image!!.originalPath = compressFile.uri.toString()
                }
            }
            // Goes down only into the folder that the path names next, so a file of the same name
            // in another folder is left alone.
            val folder = if (fileName.contains('/')) documentFile.findFile(fileName.substringBefore('/')) else null
            if (folder != null) searchAndDelete(folder, fileName.substringAfter('/'), image, compressFile)
        }
    }

    /**
     * Writes the JPEG into a document inside the app folder under the tree at sdCardPath, then
     * fills image's compressed fields and applies REPLACE_ORIGINAL; a failed write throws to
     * compressInCustomDirectory before anything is deleted.
     */
    private fun saveImageCustomDirectory(context: Context, resultBitmap: Bitmap, image: Image):Image{
        val outputOption = AppDataHelper.outputOption
        val parentDocumentUri  = Uri.parse(AppDataHelper.sdCardPath)
        val parentDocumentFile = DocumentFile.fromTreeUri(context, parentDocumentUri)
        val veedifyDocumentFile = DocumentFile.fromTreeUri(
            context,
            Uri.parse(getOrCreateVeedifyFolder(context, parentDocumentFile!!).toString())
        )
        // Searches the children of the folder returned by getOrCreateVeedifyFolder for one named
        // after the app; when none exists the !! below throws and nothing is written.
        var tempImageDocument = veedifyDocumentFile!!.findFile(context.getString(R.string.app_name))
        val originalFile = File(image.originalPath!!)
        val name = "${originalFile.nameWithoutExtension}_compressed.jpg"
        // A file with the output name at the tree's top level, not in the output folder, is
        // deleted first.
        val tempFile = parentDocumentFile.findFile(name)
        tempFile?.delete()
        tempImageDocument = tempImageDocument!!.createFile("image/jpg",name)!!
        val stream = context.contentResolver.openOutputStream(tempImageDocument.uri)
        // A failed write throws here, before the replace option below deletes the original.
        stream.use { if (!resultBitmap.compress(Bitmap.CompressFormat.JPEG,40,stream)) throw IOException("Can't Compress The Image") }
        image.compressed =  true
        image.compressedName = tempImageDocument.name
        image.compressedPath = tempImageDocument.uri.toString()
        // The length is read after the stream is closed by use, so it reflects the full compressed
        // size.
        image.compressedSize = tempImageDocument.length()
        // With REPLACE_ORIGINAL the compressed file replaces the original: on SD card by searching
        // the tree, otherwise by deleting the file directly.
        if (outputOption == AppDataHelper.REPLACE_ORIGINAL){
            val allStorage = ImagesRepo.getAllStorage(context)
            // Same test as isFromSDCard, so index 1 exists whenever this branch runs.
            if (allStorage.size>1 && originalFile.path.contains(allStorage[1].path,true)){
                // The path below the card root, e.g. /storage/XXXX-XXXX/DCIM/a.jpg gives
                // DCIM/a.jpg, which searchAndDelete walks one folder at a time.
                val fileName = originalFile.relativeTo(allStorage[1]).path
                val documentFile =
                    DocumentFile.fromTreeUri(context, Uri.parse(AppDataHelper.sdCardPath))
                // Passing tempImageDocument makes searchAndDelete repoint originalPath only when
                // it actually finds the original.
                searchAndDelete(documentFile!!, fileName, image, tempImageDocument)
            }else{
                // The delete result is not checked; originalPath is repointed either way.
                originalFile.delete()
                image.originalPath = tempImageDocument.uri.toString()
            }
        }
        scanGallery(context, originalFile.path)
        scanGallery(context, tempImageDocument.uri.toString())
        return image
    }

    // Returns the app folder inside pickedDir, creating it when missing
    private fun getOrCreateVeedifyFolder(context: Context,pickedDir: DocumentFile):Uri{
        // When pickedDir is itself a directory named after the app it is returned as is; otherwise
        // its children are searched for a directory of that name, which is created when absent,
        // and the !! throws if creation returns null.
        if (pickedDir.isDirectory){
            if (pickedDir.name != context.getString(R.string.app_name)){
                if (pickedDir.listFiles().find { it.isDirectory && it.name == context.getString(R.string.app_name) } == null){
                    return  pickedDir.createDirectory(context.getString(R.string.app_name))!!.uri
                }else{
                    return  pickedDir.listFiles().find { it.isDirectory && it.name == context.getString(R.string.app_name) }!!.uri
                }
            }else{
                return pickedDir.uri
            }
        }else{
            // The non-directory case runs the same lookup-or-create step on pickedDir's children.
            if (pickedDir.listFiles().find { it.isDirectory && it.name == context.getString(R.string.app_name) } == null){
                return  pickedDir.createDirectory(context.getString(R.string.app_name))!!.uri
            }else{
                return  pickedDir.listFiles().find { it.isDirectory && it.name == context.getString(R.string.app_name) }!!.uri
            }
        }
    }

    /**
     * Writes the compressed JPEG either through the SD card tree or as a plain file, applies the
     * output option and updates image in place; on any failure it throws, leaving
     * compressInAppDirectory to report ALREADY_SMALL.
     */
    private fun saveImageAppDirectory(context: Context, resultBitmap: Bitmap, image: Image):Image{
        val outputOption = AppDataHelper.outputOption
        val saveLocation = AppDataHelper.saveLocation
        val originalFile = File(image.originalPath!!)
        // The app's own folder at the external storage root, used when saveLocation is APP_DIR.
        val parentDir= File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
        val name = "${originalFile.nameWithoutExtension}_compressed.jpg"
        val fromSDCard = isFromSDCard(context,originalFile)
        //save from sdcard
        if(fromSDCard){
            val parentDocumentFile = DocumentFile.fromTreeUri(
                context, Uri.parse(AppDataHelper.sdCardPath)
            )

            var tempImageDocument = DocumentFile.fromTreeUri(
                context,
                Uri.parse(getOrCreateVeedifyFolder(context, parentDocumentFile!!).toString())
            )
            // A fixed name is searched here while getOrCreateVeedifyFolder uses R.string.app_name,
            // so both must match or findFile returns null and the next line throws.
            tempImageDocument = tempImageDocument!!.findFile("Veedify")
            // As in the custom path, a same-named file at the tree's top level is removed before
            // the new document is created.
            val tempFile = parentDocumentFile.findFile(name)
            tempFile?.delete()
            tempImageDocument = tempImageDocument!!.createFile("image/jpg",name)!!
            val stream = context.contentResolver.openOutputStream(tempImageDocument.uri)
            // The original is deleted only once the compressed copy is written and closed.
            stream.use { if (!resultBitmap.compress(Bitmap.CompressFormat.JPEG,40,stream)) throw IOException("Can't Compress The Image") }
            if (outputOption == AppDataHelper.REPLACE_ORIGINAL){
                // Index 1 exists here because fromSDCard is true only when getAllStorage has more
                // than one entry.
                val fileName = originalFile.relativeTo(ImagesRepo.getAllStorage(context)[1]).path
                val documentFile =
                    DocumentFile.fromTreeUri(context, Uri.parse(AppDataHelper.sdCardPath))
                // No compressFile is passed, so originalPath is set on the next line whether or
                // not the original was found.
                searchAndDelete(documentFile!!, fileName, image, null)
                image.originalPath = tempImageDocument.uri.toString()
            }
            image.compressed =  true
            image.compressedName = tempImageDocument.name
            image.compressedPath = tempImageDocument.uri.toString()
            image.compressedSize = tempImageDocument.length()
            scanGallery(context, originalFile.path)
            scanGallery(context, tempImageDocument.uri.toString())
        }else{
            // Index 1 of getAllStorage is taken as the SD card; with APP_DIR the output
            // goes to the app folder on external storage, otherwise beside the original.
            val imageDirectory = if(ImagesRepo.getAllStorage(context).size>1){
                val allStorage = ImagesRepo.getAllStorage(context)
                if (image.originalPath!!.contains(allStorage[1].path,true)){
                    parentDir
                }else if ((outputOption == AppDataHelper.KEEP_ORIGINAL && saveLocation == AppDataHelper.APP_DIR) || (outputOption == AppDataHelper.REPLACE_ORIGINAL && saveLocation == AppDataHelper.APP_DIR)){
                    parentDir
                }else {
                    originalFile.parentFile!!
                }
            }else{
                if ((outputOption == AppDataHelper.KEEP_ORIGINAL && saveLocation == AppDataHelper.APP_DIR) || (outputOption == AppDataHelper.REPLACE_ORIGINAL && saveLocation == AppDataHelper.APP_DIR)){
                    parentDir
                }else {
                    originalFile.parentFile!!
                }
            }
            val outFile = File(imageDirectory, name)
            // Missing parent folders, such as the app folder on first use, are created before the
            // output file.
            if (!outFile.parentFile!!.exists()) outFile.parentFile!!.mkdirs()
            if (!outFile.exists()) outFile.createNewFile()
            // With REPLACE_ORIGINAL the original is first renamed to a temp_ name beside it, so it
            // can be restored if writing the compressed file throws; on SD card the original is
            // left in place and removed through the tree URI instead.
            val tempOriginalFile = if (fromSDCard) originalFile else File(originalFile.parentFile!!, "temp_${originalFile.name}")
            if (outputOption == AppDataHelper.REPLACE_ORIGINAL && !fromSDCard){
                if (!tempOriginalFile.exists()) tempOriginalFile.createNewFile()
                // If the rename fails, the three paths are rescanned and the method throws before
                // any compressed bytes are written, so the original stays where it was.
                if (!originalFile.renameTo(tempOriginalFile)) {
                    scanGallery(context, tempOriginalFile.path)
                    scanGallery(context, originalFile.path)
                    scanGallery(context, outFile.path)
                    throw RuntimeException("Can't Replace The Image")
                }else if (saveLocation == AppDataHelper.DEFAULT_DIR) {
                    outFile.createNewFile()
                }
            }
            try {
                // use closes the stream even when compress returns false, which then raises an
                // IOException that the catch below handles.
                FileOutputStream(outFile).use { outputStream ->
                    if (!resultBitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream))
                        throw IOException("Can't Compress The Image")
                    outputStream.flush()
                }
                // The temp_ copy is removed only after the compressed bytes have been written and
                // closed, so the original survives until its replacement exists.
                if (fromSDCard && outputOption == AppDataHelper.REPLACE_ORIGINAL){
                    val fileName = tempOriginalFile.relativeTo(ImagesRepo.getAllStorage(context)[1]).path
                    val documentFile =
                        DocumentFile.fromTreeUri(context, Uri.parse(AppDataHelper.sdCardPath))
                    searchAndDelete(documentFile!!, fileName, image, null)
                }else if (outputOption == AppDataHelper.REPLACE_ORIGINAL){
                    // The temp_ copy holding the original is deleted only after a successful
                    // write; its result is not checked.
                    tempOriginalFile.delete()
                }
            } catch (e: Exception) {
                // Restores the original from its temp_ copy so a failed write with REPLACE_ORIGINAL
                // does not lose the image.
                if(!fromSDCard && outputOption == AppDataHelper.REPLACE_ORIGINAL){
                    if (!originalFile.exists())originalFile.createNewFile()
                    // The rename back is not checked; the exception is still rethrown afterwards.
                    tempOriginalFile.renameTo(originalFile)
                }
                scanGallery(context, tempOriginalFile.path)
                scanGallery(context, originalFile.path)
                scanGallery(context, outFile.path)
                // Rethrowing makes the caller skip ImageHelper and report ALREADY_SMALL.
                throw e
            }
            // The compressed fields are set only after the write succeeded, so a failure leaves
            // them as they were.
            image.compressed = true
            image.compressedSize = outFile.length()
            image.compressedPath = outFile.path
            image.compressedName = outFile.name
            // Under REPLACE_ORIGINAL the output becomes the image's original, and
            // compressInAppDirectory rescans this new path.
            if (outputOption == AppDataHelper.REPLACE_ORIGINAL)image.originalPath = outFile.path

            // All three paths are rescanned so the gallery sees the removed temp_ file, the
            // replaced original and the new output.
            scanGallery(context, tempOriginalFile.path)
            scanGallery(context, originalFile.path)
            scanGallery(context, outFile.path)
        }
        return image
    }

    /**
     * Unlike the app-directory path, this path does not rotate pixels; it copies the original
     * orientation tag onto the output along with the date and location, and it uses the same size
     * threshold and error handling.
     */
    private fun compressInCustomDirectory(context: Context, image: Image):Pair<Image,Int>{
        var bitmap: Bitmap? = null
        var result = ALREADY_SMALL
        try{
            if (image.originalSize > ImagesRepo.MIN_SIZE_TO_COMPRESS) {
                val exif =
                    if (SDK_INT >= Build.VERSION_CODES.Q){
                        // On Q and later the EXIF is read through a URI marked with
                        // setRequireOriginal, the MediaStore flag for reading unredacted originals
                        // such as location data.
                        val photoURI = MediaStore.setRequireOriginal(Uri.fromFile(File(image.originalPath!!)))
                        val inputStream = context.contentResolver.openInputStream(photoURI)!!
                        // ExifInterface parses the stream while it is constructed, so closing it
                        // with use afterwards is fine.
                        inputStream.use { ExifInterface(it) }
                    }else{
                        ExifInterface(image.originalPath!!)
                    }
                // Read as the raw tag string and written back unchanged, since these pixels keep
                // their stored orientation.
                val orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION)
                val dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME)
                val latLong = exif.latLong
                bitmap = BitmapFactory.decodeFile(image.originalPath)
                // saveImageCustomDirectory always stores a document URI in compressedPath, so no
                // isDocumentUri check is needed here.
                val compressedImage = saveImageCustomDirectory(context, bitmap, image)
                val uri =Uri.parse(compressedImage.compressedPath)
                if (SDK_INT >= Build.VERSION_CODES.N){
                    // Same descriptor-based metadata write as in the app-directory path, but with
                    // the original orientation tag.
                    val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri,"rw")
                    val exifTemp = ExifInterface(parcelFileDescriptor!!.fileDescriptor)
                    exifTemp.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
                    exifTemp.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                    if (latLong != null && latLong.size == 2)
                        exifTemp.setLatLong(latLong[0], latLong[1])
                    try {
                        exifTemp.saveAttributes()
                    } catch (c: Exception) {
                        println("Custom Path : MetaData Not Saved")
                    }
                    try {
                        parcelFileDescriptor.close()
                    } catch (e: Exception) { }
                }else{
                    val inputStream = context.contentResolver.openInputStream(uri)!!
                    val exifTemp = ExifInterface(inputStream)
                    exifTemp.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
                    exifTemp.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                    if (latLong != null && latLong.size == 2)
                        exifTemp.setLatLong(latLong[0], latLong[1])
                    try {
                        exifTemp.saveAttributes()
                    } catch (c: Exception) {
                        println("Custom Path : MetaData Not Saved")
                    }
                    try {
                        inputStream.close()
                    } catch (e: Exception) { }
                }
                ImageHelper.addCompressedImage(compressedImage)
                result = COMPRESSED_SUCCESSFULLY
            }
        }catch (e: Exception){
            e.printStackTrace()
        }finally {
            // Only the decoded bitmap needs recycling here, since no rotated copy is made.
            try { bitmap?.recycle() }catch (e:Exception){}
        }
        // Rescans run even after a failure, using whatever paths image now holds.
        try {
            val originalPath = image.originalPath
            if (originalPath != null) scanGallery(context, originalPath)
            val compressedPath = image.compressedPath
            if (compressedPath != null)scanGallery(context, compressedPath)
        }catch (e: Exception) {
            e.printStackTrace()
        }
        return image to result
    }

    /**
     * On O and later the last-modified, last-access and creation times are all set to dateInMillis
     * through NIO; on older versions only the last-modified time is set. Errors are printed and
     * swallowed.
     */
    private fun setFileTimeInMillis(file: File, dateInMillis: Long) {
        try {
            if (SDK_INT >= Build.VERSION_CODES.O){
                val fileAttributeView = Files.getFileAttributeView(
                    Paths.get(file.path),
                    BasicFileAttributeView::class.java
                )
                val time = FileTime.fromMillis(dateInMillis)
                fileAttributeView.setTimes(time, time, time)
            }
            else{
                file.setLastModified(dateInMillis)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns 1 when copied, -1 when a stream can't be opened, 0 on other I/O errors
    fun copyFile(contentResolver: ContentResolver,sourceUri: Uri,destinationFile: File): Int {
        var bis: BufferedInputStream? = null
        var bos: BufferedOutputStream? = null
        // Starts as NOT_FOUND and becomes SUCCESS only after the whole source has been read.
        var result = NOT_FOUND
        try {
            // A null stream from openInputStream makes the first read throw an IOException, so
            // that case ends as FAILED.
            bis = BufferedInputStream(contentResolver.openInputStream(sourceUri))
            bos = BufferedOutputStream(FileOutputStream(destinationFile))
            // Copies in 1024-byte chunks; a 2500-byte source is read as 1024, 1024 and 452 bytes,
            // then -1 ends the loop.
            val buf = ByteArray(1024)
            var len = bis.read(buf)
            while (len != -1) {
                bos.write(buf, 0, len)
                len = bis.read(buf)
            }
            result = SUCCESS
        } catch (e: FileNotFoundException){
            result = NOT_FOUND
        } catch (e: IOException){
            result = FAILED
            e.printStackTrace()
        } finally {
            try {
                bis?.close()
                // Closing bos flushes its buffered bytes out to destinationFile.
                bos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * The scan runs asynchronously, so it may finish after the caller returns; the null MIME type
     * lets the scanner infer the type, and the callback only prints the path and URI.
     */
    private fun scanGallery(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null){ p,u -> println("Path : $p , Uri: $u")}
    }

    fun delete(context: Context, path: String){
        println("Delete : One")
        // Strings containing "tree" (ignoring case) and a colon are treated as tree URIs;
        // everything else is treated as a file path.
        if (path.contains("tree",true) && path.contains(":")){
            val parent = DocumentFile.fromTreeUri(context, Uri.parse(path))
            val parentUri = DocumentFile.fromTreeUri(context, Uri.parse(path))!!.uri
            // The child name is what remains of path once the root document URI is cut out and
            // every encoded slash (%2F) removed; findFile compares it only against direct children
            // of the root.
            val file = parent!!.findFile(path.replace(parentUri.toString(), "").replace("%2F",""))
            if (file != null && file.exists())
                file.delete()
        }else {
            val file = File(path)
            // SD card files cannot be deleted with File, so the file is found in the tree by its
            // path below the card's root.
            if (isFromSDCard(context,file)) {
                val documentFile =
                    DocumentFile.fromTreeUri(context, Uri.parse(AppDataHelper.sdCardPath))
                // Index 1 exists because isFromSDCard is true only when there is more than one
                // storage entry.
                val fileName = File(path).relativeTo(ImagesRepo.getAllStorage(context)[1]).path
                // No Image is given, so this only deletes the file and updates no record.
                searchAndDelete(documentFile!!, fileName)
            } else if (file.exists()) {
                // A path that no longer exists is skipped without error.
                file.delete()
            }
        }
        // The path is rescanned in every case so the gallery drops the deleted entry.
        scanGallery(context, path)
    }

    fun delete(context: Context, paths: List<String>){
        println("Delete : ALL")
        // Paths are deleted in list order; an exception from one stops the loop and leaves the
        // later paths untouched.
        paths.forEach { delete(context,it) }
    }
}
