/*
 * Scans the device's local IPv4 subnets for hosts that accept an SMB connection, then tries the
 * entered credentials on each responding host until one opens the "photo" share and can hold the
 * app's directory. The click handler checks both fields and starts autoScan, which runs on
 * GlobalScope with the IO dispatcher, fans out checkConnections batches of eight addresses per
 * subnet, and gathers their results in launch order. checkConnections shares currentProgress and
 * totalProgress with autoScan, changing them only on the main dispatcher, so totalProgress is set
 * before any batch starts. The first host that works is stored in AppDataHelper.nas and the
 * activity finishes, while onDestroy cancels the scan job.
 */
package com.ab.veedify.activities.drives

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.dtos.NASConfig
import com.ab.veedify.utils.showToast
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.android.synthetic.main.activity_connect_nas.*
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectNASActivity : AppCompatActivity() {
    /**
     * Kept so onDestroy can cancel the scan; each click on testAndSave replaces it with a new job.
     */
    var scanningNasJob: Job? = null
    /**
     * Counts probed addresses; with totalProgress it drives the progress bar and the "n/total"
     * text.
     */
    private var currentProgress = 0
    private var totalProgress = 0
    private var ip:String?=null
    private var username:String?=null
    private var password:String?=null
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_nas)

        findViewById<TextView>(R.id.cancelTime).setOnClickListener {
            finish()
        }
        // Both fields must be non-empty before a scan starts; each check clears its own error once
        // it passes, so an earlier error does not stay shown.
        findViewById<TextView>(R.id.testAndSave).setOnClickListener {
            if(usernameEt.text.isEmpty()) {
                findViewById<EditText>(R.id.usernameEt).error = getString(R.string.username_cant_be_empty)
                return@setOnClickListener
            }else {
                findViewById<EditText>(R.id.usernameEt).error=null
            }
            if(passwordEt.text.isEmpty()) {
                findViewById<EditText>(R.id.passwordEt).error = getString(R.string.password_cant_be_empty)
                return@setOnClickListener
            }else {
                findViewById<EditText>(R.id.passwordEt).error=null
            }
            autoScan(usernameEt.text.toString(),passwordEt.text.toString())
        }
    }

    /**
     * Back is swallowed while the loading view is shown, which lasts from the start of a scan
     * until its final main-dispatcher block hides it.
     */
    override fun onBackPressed() {
        if(loading.visibility==View.VISIBLE) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        scanningNasJob?.cancel()
        super.onDestroy()
    }
    fun getIPAddress(): ArrayList<String> {
        val ips=ArrayList<String>()
        try {
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.getHostAddress()
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (isIPv4) ips.add(sAddr)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
        return ips
    }
    private fun autoScan(username: String, password: String) {
        scanningNasJob =GlobalScope.launch(Dispatchers.IO+ CoroutineName("ScanningNAS")) {
            try {
                val myIPAddress = getIPAddress()
                println("NAS MyIps : $myIPAddress")
                if(myIPAddress.isEmpty()) {
                    showToast(this@ConnectNASActivity,"Can't Find IP Of Current Network")
                }else {
                    withContext(Dispatchers.Main) {
                        loading.visibility= View.VISIBLE
                    }
                    val allIps = ArrayList<String>()
                    val allPingDeferred = ArrayList<Deferred<ArrayList<String>>>()
                    withContext(Dispatchers.Main) {
                        // Each local address adds 256 probes, last octet 0 to 255, so two local
                        // addresses give a total of 512.
                        totalProgress = 256 * myIPAddress.size
                        currentProgress=0
                        progressBar.setProgress(0f)
                    }
                    for(i in myIPAddress.indices) {
                        // j takes 0, 8, ..., 248, so 32 batches of eight cover the whole last
                        // octet; for j = 248 the batch is 248..255.
                        for (j in 0..255 step 8) {
                            allPingDeferred.add(
                                async {
                                    // Only the first three octets of the local address are used
                                    // and each probe supplies its own last octet, so the scan
                                    // covers the /24 around that address.
                                    checkConnections(myIPAddress[i].split("."), j, j + 8 - 1)
                                }
                            )
                        }
                    }

                    // Awaiting in list order keeps allIps in ascending address order for each
                    // local address, so credentials are tried on lower addresses first.
                    for (i in allPingDeferred) {
                        allIps.addAll(i.await())
                    }

                    var found=false

                    // For each responding host a fresh client connects, authenticates and opens
                    // the share named "photo"; a failure in those steps is printed and the next
                    // host is tried.
                    for(i in allIps.indices) {
                        try {
                            val client = SMBClient()
                            val connection = client.connect(allIps[i])
                            val authenticationContext =
                                AuthenticationContext(username, password.toCharArray(), null)
                            val session: Session = connection.authenticate(authenticationContext)
                            val share = session.connectShare("photo") as DiskShare
                            try {
                                // Creating the app-named directory checks write access; success or
                                // an already existing directory (STATUS_OBJECT_NAME_COLLISION)
                                // both count as connected, while any other error moves on to the
                                // next host.
                                share.mkdir(getString(R.string.app_name))
                                AppDataHelper.nas = NASConfig(allIps[i],username = username,password = password)
                                found=true
                                showToast(this@ConnectNASActivity,getString(R.string.connected_successfully_to_the_NAS))
                                finish()
                                break
                            } catch (e: SMBApiException) {
                                if (e.status != NtStatus.STATUS_OBJECT_NAME_COLLISION) {
                                    e.printStackTrace()
                                    showToast(this@ConnectNASActivity,"Can't Create App Directory In NAS: " + e.message)
                                    continue
                                }
                                // The app directory already exists on the share
                                AppDataHelper.nas = NASConfig(allIps[i],username = username,password = password)
                                found=true
                                showToast(this@ConnectNASActivity,getString(R.string.connected_successfully_to_the_NAS))
                                finish()
                                break
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showToast(this@ConnectNASActivity,"Can't Create App Directory In NAS: " + e.message)
                                continue
                            } finally {
                                // Also runs on break and continue, so each client opened for a
                                // host is closed before the loop moves on or ends.
                                client.close()
                            }
                        } catch (e: Exception) {
                            println("Connect Exception :" + e.message)
                        }
                    }
                    if(!found) {
                        showToast(this@ConnectNASActivity,"No NAS Storage Found or\nYour Credentials Are Wrong")
                    }
                }
            }catch(e:Exception) {
                // An error anywhere in the scan hides the loading view here; the block after the
                // try hides it again in every case.
                withContext(Dispatchers.Main) {
                    loading.visibility= View.GONE
                    showToast(this@ConnectNASActivity,"Can't Fine NAS In Current Network")
                }
            }


            // Runs after both normal completion and a caught failure, resetting the loading view
            // and the progress bar.
            withContext(Dispatchers.Main) {
                loading.visibility= View.GONE
                progressBar.setProgress(0f)
            }
        }
    }

    /**
     * Probes last octets start..end inclusive on the first three octets of ipParts and keeps each
     * address where an SMB connection opens; the client is closed right away, so nothing stays
     * connected. Every address, reachable or not, advances the shared progress on the main
     * dispatcher. If something outside the per-address catch throws, an empty list is returned and
     * hits already found in that batch are dropped.
     */
    suspend fun checkConnections(ipParts:List<String>, start:Int, end:Int):ArrayList<String> {
        return withContext(Dispatchers.IO) {
            try {
                val ips=ArrayList<String>()
                for (i in start..end) {
                    val url = ipParts[0]+"."+ipParts[1]+"."+ipParts[2]+"."+i
                    try {
                        SMBClient().use { client -> client.connect(url) }
                        println("Connected \"$url\"")
                        ips.add(url)
                    } catch (e: Exception) {
                        println(e.message)
                    }
                    withContext(Dispatchers.Main) {
                        ++currentProgress
                        progressBar.setProgress(currentProgress.toFloat()/totalProgress)
                        loadingMessage.text=getString(R.string.scanning_network)+" $currentProgress/$totalProgress"
                    }

                }
                ips
            }catch (e:Exception) {
                ArrayList<String>()
            }
        }
    }
    companion object {
        /**
         * Needs only a Context, since the credentials are typed in on this screen.
         */
        fun start(context:Context) {
            context.startActivity(Intent(context, ConnectNASActivity::class.java))
        }
    }
}
