/*
 * Shows the available subscription items as tappable rows, highlights the ones already bought, and
 * starts a purchase when a row is tapped. While the activity is started, its billing and purchase
 * listeners are stored on AppPurchase, and onStop clears them again. initUI fetches items and
 * purchases from AppPurchase on a background coroutine and rebuilds the list. It runs on every
 * onStart and again after a successful purchase, so the highlighting follows the current state.
 * Back navigation, including the close button, is ignored unless the loading overlay is gone.
 */
package com.ab.veedify.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.ab.veedify.R
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.utils.showToast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("Purchased", null)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        // Goes through onBackPressed so the close button obeys the same loading check as the
        // system back key.
        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            onBackPressed()
        }
    }

    private val billingListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {}
        override fun onBillingServiceDisconnected() {}
    }

    private val purchaseListener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
            // An OK result with a null purchase list is not treated as success; it falls through
            // to the final branch and shows the failure message.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Rebuilds the list so the newly bought item appears highlighted.
                initUI()
                this@PurchaseActivity.showToast("Purchase Completed Successfully")
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                this@PurchaseActivity.showToast("Purchase Cancelled")
            } else {
                this@PurchaseActivity.showToast("Couldn't Subscribe")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart and cleared in onStop, so AppPurchase only holds this activity's
        // listeners while it is started.
        AppPurchase.activityPurchaseListener = purchaseListener
        AppPurchase.activityBillingClientListener = billingListener
        initUI()
    }

    override fun onStop() {
        super.onStop()
        AppPurchase.activityPurchaseListener = null
        AppPurchase.activityBillingClientListener = null
    }

    @Synchronized
    private fun initUI() {
        // Each call launches a new coroutine. The list is cleared once on the main thread, then
        // each row is added with its own switch to Main.
        GlobalScope.launch {
            val availableSubsAndPurchases = AppPurchase.getAvailableSubsAndPurchases()

            val availableSubscriptions = availableSubsAndPurchases.first
            // Sorts the subscription list in place by ascending price in micros, so an item at
            // 2990000 appears before one at 4990000.
            availableSubscriptions.sortBy { it.priceAmountMicros }
            val availablePurchases = availableSubsAndPurchases.second

            withContext(Dispatchers.Main) {
                findViewById<LinearLayout>(R.id.purchaseItemsLayout).removeAllViews()
            }

            for (availableSubscription in availableSubscriptions) {
                val skuView = View.inflate(this@PurchaseActivity, R.layout.recycler_purchase_item, null)
                skuView.findViewById<TextView>(R.id.skuId).text = availableSubscription.sku
                // An SKU not in this mapping gets an empty name but still shows its id and price.
                skuView.findViewById<TextView>(R.id.skuName).text = when(availableSubscription.sku) {
                    "1_year_subscription" -> getString(R.string.twelve_months_subscription)
                    "6_month_subscription" -> getString(R.string.six_months_subscription)
                    "life_time_purchase" -> getString(R.string.lifetime_subscription)
                    else -> ""
                }
                skuView.findViewById<TextView>(R.id.skuPrice).text = availableSubscription.price

                // Already purchased items are highlighted
                val purchasedSkus = availablePurchases.map { it.sku }
                // Matching is by SKU string. A purchase whose sku equals this item's sku turns the
                // row light brown with a white icon and white text; otherwise the row is white
                // with black.
                if (purchasedSkus.contains(availableSubscription.sku)) {
                    skuView.findViewById<LinearLayout>(R.id.skuBackground).setBackgroundColor(ContextCompat.getColor(this@PurchaseActivity, R.color.colorLightBrown))
                    skuView.findViewById<ImageView>(R.id.diamondImage).setColorFilter(Color.WHITE)
                    skuView.findViewById<TextView>(R.id.skuPrice).setTextColor(Color.WHITE)
                    skuView.findViewById<TextView>(R.id.skuName).setTextColor(Color.WHITE)

                } else {
                    skuView.findViewById<LinearLayout>(R.id.skuBackground).setBackgroundColor(Color.WHITE)
                    skuView.findViewById<ImageView>(R.id.diamondImage).setColorFilter(Color.BLACK)
                    skuView.findViewById<TextView>(R.id.skuPrice).setTextColor(Color.BLACK)
                    skuView.findViewById<TextView>(R.id.skuName).setTextColor(Color.BLACK)

                }

                skuView.findViewById<LinearLayout>(R.id.skuBackground).setOnClickListener {
                    // Starts the purchase flow for this row's SKU, using this activity as the
                    // context.
                    AppPurchase.subscribe(this@PurchaseActivity, availableSubscription.sku);
                }
                withContext(Dispatchers.Main) {
                    findViewById<LinearLayout>(R.id.purchaseItemsLayout).addView(skuView)
                }
            }
        }
    }

    override fun onBackPressed() {
        val loadingLayout = findViewById<FrameLayout>(R.id.loading)
        // Back is ignored while the overlay is VISIBLE or INVISIBLE; only GONE lets the default
        // back handling run.
        if (loadingLayout.visibility == View.GONE)
            super.onBackPressed()
    }
}
