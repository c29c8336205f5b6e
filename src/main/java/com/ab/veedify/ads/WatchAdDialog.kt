package com.ab.veedify.ads

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.ab.veedify.R
import com.ab.veedify.activities.PurchaseActivity

/**
 * Offers a rewarded video in exchange for selecting more items, or the upgrade; onRewarded runs
 * only once the video was watched to the end. Constructing it shows it.
 */
class WatchAdDialog(context: Context, onRewarded: () -> Unit) {
    /**
     * The dialog is shown from init, so each construction shows another dialog.
     */
    init {
        AlertDialog.Builder(context)
            .setTitle(R.string.watch_ad_title)
            .setMessage(R.string.watch_ad_message)
            .setPositiveButton(R.string.watch_ad) { dialog, _ ->
                dialog.dismiss()
                // An ad that reports it is not loaded is not shown.
                FbAds.loadRewardedVideoAd({ ad -> if (ad.isAdLoaded) ad.show() }, onRewarded)
            }
            .setNeutralButton(R.string.upgrade) { dialog, _ ->
                dialog.dismiss()
                context.startActivity(Intent(context, PurchaseActivity::class.java))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
