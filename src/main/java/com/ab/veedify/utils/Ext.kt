/*
 * Top-level helpers shared across the app: storage permission checks and requests, toasts, logging
 * and Firebase error reporting, network detection, storage volume listing, size formatting, Glide
 * image loading, and choosing which file to back up for an image or video. The two private toast
 * fields keep the last toast shown, so a new message replaces it instead of queueing behind it.
 * getNetworkType maps the live connection to the NONE, WIFI and DATA codes, and
 * isNetworkSettingsOkay compares that code with AppDataHelper.backUpOn. The backup-file helpers
 * turn a content-URI source into a plain File by copying it into filesDir with
 * ImageCompress.copyFile.
 */
package com.ab.veedify.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.Video
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Last toast from Context.showToast; it is cancelled before the next one is made, so rapid
 * messages replace each other.
 */
private var toast: Toast? = null
/**
 * Separate slot for the coroutine variant, so the two showToast functions never cancel each
 * other's toasts.
 */
private var ctoast: Toast? = null

/**
 * Codes returned by getNetworkType; it never returns BOTH, which only appears as a backup setting
 * meaning any connection is acceptable.
 */
val NONE = -1
val WIFI = 0
val BOTH = 1
val DATA = 2

/**
 * Returns true only when both read and write storage are granted; ACCESS_MEDIA_LOCATION, which
 * getPermission also requests on Q and later, is not checked here.
 */
fun AppCompatActivity.checkPermissions(): Boolean =
    ActivityCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED


fun Context.showToast(message: String?) {
    toast?.cancel()
    toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
    toast?.show()
}

suspend fun CoroutineScope.showToast(context: Context, message: String) {
    // Toasts must be created and shown on the main thread, so this variant can be called from IO
    // work such as doOnIO blocks.
    withContext(Dispatchers.Main) {
        if (ctoast != null) {
            ctoast?.cancel()
        }
        ctoast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        ctoast?.show()
    }
}

fun Any.log(message: String) {
    // Logs at error level, tagged with the receiver's runtime class name, with every message
    // prefixed "Compression Service ::".
    Log.e(this.javaClass.name, "Compression Service :: $message")
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.showAnimation(duration: Long) {
    // Scale is reset to zero and then grown by one, so the view always ends at full size whatever
    // its scale was before.
    scaleX = 0.0f
    scaleY = 0.0f
    animate().scaleXBy(1.0f).scaleYBy(1.0f).setDuration(duration).start()
}

fun exceptionLog(message: String, e: Throwable) {
    // If no session is stored under "Session", the fallback is built from the current time and not
    // saved, so each such call writes under a different session document.
    val session = Prefs.getString("Session", "Session ${Date().time}")
    val report = HashMap<String, Any>()
    report["Error"] = Gson().toJson(e)
    report["Message"] = message
    report["Time"] = System.currentTimeMillis()
    report["Android VERSION"] = Build.VERSION.SDK_INT
    report["Device"] = Build.DEVICE
    report["Device MANUFACTURER"] = Build.MANUFACTURER
    report["Device MODEL"] = Build.MODEL
    report["Device PRODUCT"] = Build.PRODUCT
    FirebaseCrashlytics.getInstance().recordException(e)
    FirebaseFirestore.getInstance()
        .collection("Exceptions")
        .document(session)
        .collection("Exceptions")
        .document()
        .set(report)

}

fun sendEvent(context: Context, eventName: String) {
    FirebaseAnalytics.getInstance(context).logEvent(eventName, null)
}

fun AppCompatActivity.getPermission(onGranted: () -> Unit) {
    // ACCESS_MEDIA_LOCATION is only added on Android Q and later.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        mutableListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
    else mutableListOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    Dexter.withContext(this)
        .withPermissions(permission)
        .withListener(object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                // All granted runs onGranted; a permanent denial shows a toast and closes the
                // activity, since the dialog can no longer appear; any other denial asks again,
                // repeating until one of those two outcomes.
                if (report.areAllPermissionsGranted()) {
                    onGranted()
                } else if (report.isAnyPermissionPermanentlyDenied) {
                    this@getPermission.showToast(
                        "Goto settings and allow read external storage permission"
                    )
                    this@getPermission.finish()
                } else
                    this@getPermission.getPermission(onGranted)
            }

            override fun onPermissionRationaleShouldBeShown(
                permission: MutableList<PermissionRequest>,
                token: PermissionToken
            ) {
                // Continuing lets the system dialog appear again without a custom rationale
                // screen.
                token.continuePermissionRequest()
            }
        }).check()
}

fun getAllStorage(context: Context): ArrayList<File> {

    val list = ArrayList<File>()
    val externalDirs = ContextCompat.getExternalFilesDirs(context, null)
    // Walk up from each app-specific files dir to the root of its storage volume
    for (file in externalDirs) {
        file ?: continue
        // App-specific dirs have the form <volume>/Android/data/<package>/files, so four parents
        // reach the volume root; null entries for unavailable volumes are skipped.
        val volumeRoot = file.parentFile?.parentFile?.parentFile?.parentFile
        volumeRoot ?: continue
        list.add(volumeRoot)
    }
    return list
}

fun formatSize(size: Long): String {
    // Uses decimal units. Example: 1,500,000 bytes gives 0.0015 GB, then 1.5 MB, so "1.50 MB"; 999
    // bytes gives "1.00 KB" and 0 gives "0 KB".
    val gigaBytes = size.toDouble() / (1000.0 * 1000.0 * 1000.0)
    if (gigaBytes >= 1.0)
        return String.format(Locale.ENGLISH, "%.2f", gigaBytes) + " GB"
    val megaBytes = size / (1000.0 * 1000.0)
    if (megaBytes >= 1.0)
        return String.format(Locale.ENGLISH, "%.2f", megaBytes) + " MB"
    val kiloBytes = size / (1000.0)
    return if (kiloBytes == 0.0)
        String.format(Locale.ENGLISH, "%.0f", 0.0) + " KB"
    else
        String.format(Locale.ENGLISH, "%.2f", kiloBytes) + " KB"
}

fun isNetworkSettingsOkay(context: Context): Boolean {
    val backUpOn = AppDataHelper.backUpOn
    val networkType = getNetworkType(context)
    // Example: backUpOn WIFI on a cellular connection gives DATA, so the result is false; any
    // other setting value always gives false.
    return (backUpOn == BOTH && networkType != NONE) ||
            (backUpOn == WIFI && networkType == WIFI)
}

fun isNetworkConnected(context: Context): Boolean {
    return getNetworkType(context) != NONE
}

fun getNetworkType(context: Context): Int {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports counts as WIFI;
    // other transports, such as ethernet, give NONE.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return NONE
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return NONE
        when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return DATA
            else -> return NONE
        }
    } else
        return when (connectivityManager.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_WIFI -> WIFI
            ConnectivityManager.TYPE_MOBILE -> DATA
            else -> NONE
        }
}

fun ImageView.glideSmall(uri: String?) {
    // A null uri leaves the view's current image untouched.
    uri ?: return
    // Tree-style strings are content URIs and are parsed into a Uri; anything else goes to Glide
    // as a plain string path.
    var glide = if (uri.isTreePath())
        Glide.with(this).load(Uri.parse(uri))
    else
        Glide.with(this).load(uri)
    // Disk and memory caches are both skipped, and a 20% size thumbnail is requested before the
    // full image.
    glide.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).thumbnail(0.2f)
        .into(this)
}

fun ImageView.glideLarge(uri: String, noCache: Boolean = false) {
    // Clears the old image so it is not shown while the placeholder and new load are pending.
    setImageURI(null)
    var glide = if (uri.isTreePath())
        Glide.with(this).asDrawable().placeholder(R.drawable.ic_placeholder)
            .load(Uri.parse(uri))
    else
        Glide.with(this).asDrawable().placeholder(R.drawable.ic_placeholder)
            .load(uri)

    // When noCache is set, the request asks Glide to bypass the disk and memory caches.
    if (noCache) {
        glide.diskCacheStrategy(DiskCacheStrategy.NONE)
        glide.skipMemoryCache(true)
    }
    glide.thumbnail(1.0f)
        .into(
            object : CustomTarget<Drawable>() {
                // Left empty, so the view keeps the drawable it was given when Glide clears the
                // request.
                override fun onLoadCleared(placeholder: Drawable?) {

                }

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    try {
                        // A custom target is used, so the drawable is set on the view here rather
                        // than by Glide.
                        setImageDrawable(resource)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        )
}

fun String.isTreePath(): Boolean {
    return this.contains("tree", true) && this.contains(":")
}

// syncStrategy 1 backs up the compressed copy; a tree-path copy is first copied into filesDir
fun Image.getBackUpFile(context: Context, syncStrategy: Int): File? {
    // A tree-path compressed copy is copied to a timestamp-named .jpg in filesDir, and null is
    // returned if the source is gone or the copy does not return SUCCESS; the copy stays in
    // filesDir after return.
    return when {
        syncStrategy == 1 &&
                compressedPath.isTreePath() -> {
            val sourceDoc =
                DocumentFile.fromSingleUri(context, Uri.parse(compressedPath)) ?: return null
            return if (sourceDoc.exists()) {
                val dest = File(
                    context.filesDir, "${Calendar.getInstance().timeInMillis}.jpg"
                )
                dest.createNewFile()
                if (
                    ImageCompress.copyFile(
                        context.contentResolver, sourceDoc.uri,
                        dest
                    ) == ImageCompress.SUCCESS
                ) dest
                else null
            } else null
        }
        syncStrategy == 1 &&
                !compressedPath.isTreePath() -> File(compressedPath)
        else -> File(originalPath)
    }
}

fun Video.getBackUpFile(context: Context, syncStrategy: Int): File? {
    // Same rules as the Image version, but the filesDir copy gets an .mp4 name;
    // ImageCompress.copyFile is still used for the copy.
    return when {
        syncStrategy == 1 &&
                compressedPath.isTreePath() -> {
            val sourceDoc =
                DocumentFile.fromSingleUri(context, Uri.parse(compressedPath)) ?: return null
            return if (sourceDoc.exists()) {
                val dest = File(
                    context.filesDir, "${Calendar.getInstance().timeInMillis}.mp4"
                )
                dest.createNewFile()
                if (
                    ImageCompress.copyFile(
                        context.contentResolver, sourceDoc.uri,
                        dest
                    ) == ImageCompress.SUCCESS
                ) dest
                else null
            } else null
        }
        syncStrategy == 1 &&
                !compressedPath.isTreePath() -> File(compressedPath)
        else -> File(originalPath)
    }
}

fun doOnIO(action: CoroutineScope.() -> Unit) =
    GlobalScope.launch(Dispatchers.IO) {
        action()
    }
