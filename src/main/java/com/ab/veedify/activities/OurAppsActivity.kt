/*
 * Shows a two-column grid of other apps, fetched as a JSON array from a network endpoint, and
 * opens the tapped one in the app store. onCreate installs an empty adapter at once. When the
 * asynchronous response arrives, it builds a new list, drops the entry whose AndroidLink equals
 * this app's package name, sorts newest first by the parsed CreatedDate and installs a fresh
 * adapter. The inner Adapter reads the activity's ourApps field on every bind, so the field must
 * be replaced before the adapter is swapped.
 */
package com.ab.veedify.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R
import com.ab.veedify.utils.glideLarge
import com.ab.veedify.utils.sendEvent
import com.ab.veedify.utils.showToast
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import kotlinx.android.synthetic.main.activity_our_apps.*
import kotlinx.android.synthetic.main.recycler_our_app.view.*
import org.json.JSONArray

class OurAppsActivity : AppCompatActivity() {

    /**
     * Starts empty, so the first adapter shows no cells until a response arrives. Each response
     * replaces the list rather than changing it.
     */
    var ourApps = ArrayList<ApplicationObject>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_apps)
        FirebaseAnalytics.getInstance(this).logEvent("OurApps", null)

        backButton.setOnClickListener {
            onBackPressed()
        }
        sendEvent(this, "open_ourApps")

        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.adapter = Adapter()

        // The base address can be overridden through the ourapps.url system property; otherwise
        // the built-in default is used, and "/GetOurApps" is appended either way.
        AndroidNetworking.get(System.getProperty("ourapps.url", "http://203.0.113.10:555") + "/GetOurApps").build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    loading.visibility = View.GONE
                    if (response != null) {
                        // The list is filled in a temporary copy, so the adapter never reads a
                        // half-built list.
                        val ourAppsTemp = ArrayList<ApplicationObject>()
                        for (i in 0 until response.length()) {
                            val item = response.get(i)
                            // Each element is turned back into a JSON string and mapped by Gson
                            // onto ApplicationObject, so its keys must match the property names
                            // exactly.
                            val app = Gson().fromJson(item.toString(), ApplicationObject::class.java)
                            // Skip this app itself
                            if (packageName != app.AndroidLink)
                                ourAppsTemp.add(app)
                        }
                        ourApps = ourAppsTemp

                        // With zero or one entry there is nothing to order, so the date parsing is
                        // skipped.
                        if (ourApps.size > 1)
                            ourApps.sortByDescending { it.Date }
                        recycler.adapter = Adapter()
                    } else {
                        // On a null response, ourApps and the grid keep whatever they held before.
                        this@OurAppsActivity.showToast("No App Found")
                    }
                }

                override fun onError(anError: ANError) {
                    loading.visibility = View.GONE
                    this@OurAppsActivity.showToast("""${anError.errorDetail}""")
                }

            })
    }

    fun openApp(packageName: String) {
        // The market scheme targets an installed store app; if none handles it, the
        // ActivityNotFoundException branch opens the web store page instead.
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as its own task.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflating with a null parent drops the layout's own params, so width MATCH_PARENT
            // and height WRAP_CONTENT are set here to make each cell fill its grid column.
            val view = View.inflate(parent.context, R.layout.recycler_our_app, null)
            val lp = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view.layoutParams = lp
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView
            val ourApp = ourApps[position]
            view.imageView.glideLarge(ourApp.OurAppsImage, true)

            // The listener is set again on every bind, so a recycled view opens the app it now
            // shows, not the one it showed before.
            view.imageView.setOnClickListener {
                openApp(ourApp.AndroidLink)
            }
        }

        override fun getItemCount(): Int {
            return ourApps.size
        }

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Property names mirror the JSON keys that Gson maps, so they are kept exactly as spelled.
     */
    data class ApplicationObject(
        val AndroidLink: String,
        val AppsOrder: Int,
        val CreatedDate: String,
        val Description: String,
        val IosLink: String,
        val OurAppsID: Int,
        val OurAppsImage: String,
        val Tiltle: String
    ) {
        /**
         * Recomputed with a new formatter on each access, so sortByDescending parses CreatedDate
         * again for every comparison it makes.
         */
        val Date get() = SimpleDateFormat("yyyy-dd-MM'T'HH:mm:ss.sss", Locale.ENGLISH).parse(CreatedDate)!!
    }
}
