package com.ab.veedify.drives

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.CompoundButton
import com.ab.veedify.Host
import com.ab.veedify.R
import com.ab.veedify.activities.CompressingImagesActivity
import com.ab.veedify.activities.CompressingVideosActivity
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.drives.google.GoogleDriveHelper
import com.ab.veedify.dtos.NASConfig
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.repos.VideosRepo
import com.dropbox.core.android.AuthActivity
import com.google.android.material.tabs.TabLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.CloudServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import kotlin.random.Random

/** The test's part around the drives: the cloud stand-in, samba, a purchase, the network, and the
 *  steps outside the app (sign-in pages) that a user and Android would do. */
object Drives {
    /**
     * Lazy, so the server starts on first touch and is shared for the rest of the JVM. Port 0
     * takes a free port, and the nanoTime folder keeps each run's data apart. The properties are
     * set as soon as the server exists, so anything that reads them after the first touch of
     * server sees its address.
     */
    val server: CloudServer by lazy {
        CloudServer.start(0, File("target/cloud-test/" + System.nanoTime())).also {
            System.setProperty("drive.url", it.url + "/")
            System.setProperty("google.oauth.url", it.url)
            System.setProperty("msal.authority", it.url + "/common")
            System.setProperty("graph.url", it.url)
            System.setProperty("dropbox.url", it.url)
        }
    }
    const val ACCOUNT = "user@example.com"

    /** Starts samba (stubs/samba/samba.sh) unless it runs, and reads its host, port and account. */
    val nas: NASConfig by lazy {
        // inheritIO puts the script's output in the test log. A non-zero exit fails whichever test
        // first touches nas.
        val process = ProcessBuilder("bash", "stubs/samba/samba.sh", "start").inheritIO().start()
        check(process.waitFor() == 0) { "samba did not start" }
        // The script writes this file. A missing port key makes getProperty return null, and toInt
        // then throws.
        val p = Properties().apply { File("target/samba/nas.properties").reader().use { load(it) } }
        NASConfig(p.getProperty("host"), p.getProperty("port").toInt(), p.getProperty("username"), p.getProperty("password"))
    }
    val nasShare = File("target/samba/photo")

    /** What each test starts from: the host reset, the cloud stand-in, Wi-Fi and storage permission. */
    fun setUp() {
        Host.reset()
        // Touching server starts it and sets the URL properties before any screen opens.
        server
        // Every test starts on Wi-Fi; network() can change that afterwards.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(Host.app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
    }

    /** A media file in the camera folder; only its bytes matter to a backup. */
    fun media(name: String, size: Int) = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/$name")
        .apply { parentFile!!.mkdirs(); writeBytes(Random(size).nextBytes(size)) }

    /** The compression screen for the selection that the Original tab hands over (the file alone),
     *  run to its result card. */
    fun compress(file: File): Activity {
        // Only the .mp4 extension counts as video; any other file goes the images way.
        val video = file.extension == "mp4"
        // The repo lists are filtered by path, so the file must already be known to the repo, or
        // the selection is empty.
        if (video) VideosRepo.selectedVideos.value = VideosRepo.getVideos().filter { it.originalPath == file.path }
        else ImagesRepo.selectedImages.value = ImagesRepo.images.filter { it.originalPath == file.path }
        val screen = if (video) CompressingVideosActivity::class.java else CompressingImagesActivity::class.java
        val activity = Host.start(Intent(Host.app, screen).putExtra("FromSelection", true))
        // Up to 60 s for the result card to show.
        Host.waitUntil(60_000) { activity.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
        return activity
    }

    /** Where a backed-up file lands: Google Drive, OneDrive, Dropbox (its app folder) and the NAS. */
    fun copies(file: File): List<File> {
        // The Drive, OneDrive and NAS folders are named after this string, so renaming the
        // resource moves all three.
        val app = Host.app.getString(R.string.app_name)
        return listOf(
            File(server.dataDir, "drive/$ACCOUNT/$app/${file.name}"),
            File(server.dataDir, "onedrive/$ACCOUNT/$app/${file.name}"),
            File(server.dataDir, "dropbox/$ACCOUNT/${file.name}"),
            File(nasShare, "$app/${file.name}")
        )
    }

    /** Makes the active network Wi-Fi or cellular (NetworkCapabilities.TRANSPORT_*). */
    fun network(transport: Int) {
        val manager = Host.app.getSystemService(ConnectivityManager::class.java)
        // A fresh capabilities object holds only the one transport, so choosing cellular also
        // drops Wi-Fi.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        // Replaces the capabilities of the current active network rather than adding a network.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The Dashboard on its Schedule tab with "include backup" switched on. */
    fun scheduleTab(): Activity {
        val dashboard = Host.start(Intent(Host.app, DashboardActivity::class.java))
        // Index 3 is the Schedule tab; reordering the tabs breaks this.
        dashboard.findViewById<TabLayout>(R.id.dashboardTabs).getTabAt(3)!!.select()
        // Lets the tab's content settle before the switch is looked up.
        Host.idle()
        dashboard.findViewById<CompoundButton>(R.id.includeBackUpWithAutoCompressionSwitch).performClick()
        return dashboard
    }

    /**
     * performClick toggles, so a second call on the same switch turns it back off.
     */
    fun switch(dashboard: Activity, id: Int) = dashboard.findViewById<CompoundButton>(id).performClick()

    /** Google: the switch opens the Connect screen, which asks for the sign-in screen (request 501);
     *  its answer goes back to the Connect screen as Android would deliver it. */
    fun connectGoogle(dashboard: Activity): Activity {
        switch(dashboard, R.id.googleDriveSwitch)
        // Order matters: next() is the Connect screen, and nextIntent() is then the sign-in
        // request it started.
        val connect = Host.next()!!
        val request = Host.nextIntent()!!
        val signIn = Host.start(request)
        // receiveResult needs the very intent the Connect screen started, so the same intent is
        // both started and answered.
        shadowOf(connect).receiveResult(request, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
        Host.idle()
        return connect
    }

    /** OneDrive: the Connect screen signs in on its own (MSAL without UI). */
    fun connectOneDrive(dashboard: Activity): Activity {
        switch(dashboard, R.id.oneDriveSwitch)
        val connect = Host.next()!!
        // Nothing to answer here; the screen finishes when its silent sign-in ends.
        Host.waitUntil { connect.isFinishing }
        return connect
    }

    /** Dropbox: the Connect screen starts the SDK's AuthActivity, which opens the authorize page in
     *  a browser; the test plays the browser (asks the page, which redirects to db-<key>://) and
     *  Android (hands the redirect to AuthActivity, then resumes the Connect screen). */
    fun connectDropBox(dashboard: Activity): Activity {
        switch(dashboard, R.id.dropBoxSwitch)
        // Both screens are built by hand so their lifecycle can be driven: Connect is paused while
        // the browser is in front.
        val connect: ActivityController<Activity> = controller(Host.nextIntent()!!)
        val auth = controller(Host.nextIntent()!!)
        // Pausing and the later resume copy leaving for the browser and coming back, which is when
        // the Connect screen can read AuthActivity.result.
        connect.pause()
        val browser = Host.nextIntent()!!
        // Keeps the path and query of the authorize URL but sends it to the local server over
        // plain http.
        val page = Uri.parse(browser.dataString).buildUpon()
            .encodedAuthority(Uri.parse(server.url).encodedAuthority).scheme("http").build()
        val answer = URL(page.toString()).openConnection() as HttpURLConnection
        // Not followed, because the Location is a db-<key>:// URI that HttpURLConnection cannot
        // open; it goes to AuthActivity instead.
        answer.instanceFollowRedirects = false
        check(answer.responseCode == 302) { "authorize page answered ${answer.responseCode}" }
        // newIntent hands the redirect to the running AuthActivity as Android would.
        auth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(answer.getHeaderField("Location"))))
        // AuthActivity must have finished and left a result, or the resume below has nothing to
        // pick up.
        check(auth.get().isFinishing && AuthActivity.result != null)
        connect.resume()
        Host.idle()
        return connect.get()
    }

    /** All four drives, as the Schedule tab connects them; the NAS as ConnectNASActivity stores it,
     *  with samba's loopback address and port. */
    fun connectAll(): Activity {
        // Set directly; the NAS screen's own scan runs only in NasScanInNamespace.
        AppDataHelper.nas = nas
        val dashboard = scheduleTab()
        connectGoogle(dashboard)
        connectOneDrive(dashboard)
        connectDropBox(dashboard)
        return dashboard
    }

    /**
     * Unchecked because the class comes from the intent's component name.
     */
    @Suppress("UNCHECKED_CAST")
    private fun controller(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}
