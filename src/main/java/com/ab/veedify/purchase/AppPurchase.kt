/*
 * Wraps the Play Billing client in one shared object that connects, lists subscription products
 * and owned purchases, starts purchase flows and passes billing events on to screens. init builds
 * the client and opens the connection, and the state listener records whether that connection is
 * up; on success it refreshes products and purchases in the background.
 * getAvailableSubsAndPurchases queries both, saves the purchases as JSON in Prefs and resets
 * premium settings in AppDataHelper when there are none; getPurchases and purchases read that
 * saved copy back. subscribe needs a live connection and starts either a new or a replacing
 * subscription flow. Results return through the purchase listener, which acknowledges the purchase
 * and refreshes the saved list.
 */
package com.ab.veedify.purchase

import android.app.Activity
import android.content.Context
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.CompressionWorker
import com.ab.veedify.drives.dropbox.DropBoxAPI
import com.ab.veedify.drives.google.GoogleSignInHelper
import com.ab.veedify.utils.Prefs
import com.ab.veedify.utils.showToast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * init must run before any other member, because billingClient and context are lateinit and
 * reading either one first throws UninitializedPropertyAccessException.
 */
object AppPurchase {
    private lateinit var billingClient: BillingClient
    private lateinit var context: Context
    /**
     * Only billingClientListener sets this flag; subscribe reads it to choose between starting a
     * flow and reconnecting.
     */
    private var connected = false
    private val purchasesUpdateListener =
        object : PurchasesUpdatedListener {
            // The attached screen listener gets every result at once. For an OK result with at
            // least one purchase, a main-dispatcher coroutine also acknowledges the purchase,
            // refreshes the saved list and then calls the screen listener again.
            override fun onPurchasesUpdated(
                billingResult: BillingResult,
                purchases: MutableList<Purchase>?,
            ) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val purchaseList = purchases
                    if (!purchaseList.isNullOrEmpty()) {
                        GlobalScope.launch(Dispatchers.Main) {
                            // Only the first purchase in the list is checked and acknowledged.
                            purchaseList[0].let {
                                if (!it.isAcknowledged) {
                                    val params =
                                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
                                    // The suspending KTX extension waits for the reply from Play,
                                    // and its result is only logged.
                                    val ab = billingClient.acknowledgePurchase(params)
                                    println("Purchase : ${ab.debugMessage}")
                                }
                            }
                            // The refresh runs first so the JSON in Prefs already holds the new
                            // purchase when the screen is told.
                            getAvailableSubsAndPurchases()
                            activityPurchaseListener?.onPurchasesUpdated(billingResult, purchases)
                        }
                    }
                }
                activityPurchaseListener?.onPurchasesUpdated(billingResult, purchases)
            }
        }

    private val billingClientListener =
        object : BillingClientStateListener {
            // On OK, sets connected and loads products and purchases in GlobalScope, which also
            // rewrites Prefs and can reset premium settings. On any other code it clears the flag.
            // The screen listener is told in both cases.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    GlobalScope.launch {
                        getAvailableSubsAndPurchases()
                    }
                } else {
                    connected = false
                    println("Can't connect to Google Billing Client")
                }
                activityBillingClientListener?.onBillingSetupFinished(billingResult)
            }

            // Clearing the flag makes the next subscribe call reconnect instead of launching a
            // flow.
            override fun onBillingServiceDisconnected() {
                println("Disconnected From Google Billing Client")
                connected = false
                activityBillingClientListener?.onBillingServiceDisconnected()
            }
        }

    /**
     * Each call replaces the earlier client and stores the context used later for sign-out and
     * work removal. The connection finishes asynchronously, so connected stays false until
     * onBillingSetupFinished reports OK.
     */
    fun init(context: Context) {
        this.context = context
        billingClient =
            BillingClient
                .newBuilder(context)
                .setListener(purchasesUpdateListener)
                .enablePendingPurchases()
                .build()
        billingClient.startConnection(billingClientListener)
    }

    /**
     * Runs on the IO dispatcher. It queries the six-month and one-year ids as SUBS products and
     * reads owned subscriptions with queryPurchases. Each half of the returned pair is empty when
     * the client returns a null list.
     */
    suspend fun getAvailableSubsAndPurchases(): Pair<ArrayList<SkuDetails>, ArrayList<Purchase>> =
        withContext(Dispatchers.IO) {
            val subs = ArrayList<SkuDetails>()
            val purchases = ArrayList<Purchase>()
            val skuList = ArrayList<String>()
            skuList.add(six_month_subscription)
            skuList.add(one_year_subscription)
            val params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS)
            params.setSkusList(skuList)
            val skuDetailsResult =
                billingClient.querySkuDetails(
                    params.build(),
                )
            skuDetailsResult.skuDetailsList?.let {
                subs.addAll(it)
            }

            val purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            purchaseResult.purchasesList?.let {
                purchases.addAll(it)
            }
            // Saved before the empty check, so getPurchases reflects this query even when nothing
            // is owned; an empty list is stored as "[]".
            Prefs.putString("purchases", Gson().toJson(purchases))
            if (purchases.isEmpty()) {
                // Without an active subscription the premium features are reset
                GoogleSignInHelper.signOut(context)
                AppDataHelper.googleConnected = false
                AppDataHelper.oneDriveConnected = false
                DropBoxAPI.logout()
                AppDataHelper.nas = null
                // When backupStrategy is 7, the queued compression work is removed as well before
                // the value becomes 0.
                if (AppDataHelper.backupStrategy == 7) {
                    AppDataHelper.backupStrategy = 0
                    CompressionWorker.removeWork(context)
                }
                AppDataHelper.autoSync = false
                AppDataHelper.syncStrategy = 0
                // Only saveLocation 2 falls back to 0; other values are kept.
                if (AppDataHelper.saveLocation == 2) {
                    AppDataHelper.saveLocation = 0
                }
                AppDataHelper.saveLocationPath = ""
                AppDataHelper.scheduleFor = 0
                AppDataHelper.autoSync = false
                AppDataHelper.backupStrategy = 0
            }

            return@withContext Pair(subs, purchases)
        }

    /**
     * Each read parses the JSON in Prefs again, so the value is the last saved query and not live
     * billing state.
     */
    val purchases: List<Purchase> get() = getPurchases()

    /**
     * Returns an empty list when nothing has been saved yet, for example before the first query
     * finishes. Gson rebuilds each Purchase from the stored JSON.
     */
    fun getPurchases(): ArrayList<Purchase> {
        val purchases = Prefs.getString("purchases", null)
        if (purchases != null) {
            val mutableListType = object : TypeToken<ArrayList<Purchase>>() {}.type
            return Gson().fromJson<ArrayList<Purchase>>(purchases, mutableListType)
        }
        return ArrayList()
    }

    fun consumeLifeTime(activity: Activity) {
        // Consuming the life time purchase is disabled, the launch below is never reached
        return
        GlobalScope.launch(Dispatchers.IO) {
            showToast(activity, "Consume Started")
            val skuType = BillingClient.SkuType.INAPP
            val (skuList, purchases) = getAvailableSubsAndPurchases()
            val skUsInPU = purchases.map { it.sku }

            // Stops quietly when no owned purchase carries the life time id.
            if (skUsInPU.contains(life_time_purchase).not()) {
                return@launch
            }
            val changingSubscription = purchases.filter { it.sku == life_time_purchase }
            if (changingSubscription.isEmpty()) {
                return@launch
            }

            // Only the first matching purchase token is consumed.
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(changingSubscription[0].purchaseToken).build()

            val cr = billingClient.consumePurchase(
                consumeParams
            )
            // On a non-OK code it stops without refreshing, so the saved list stays as it was.
            if (cr.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                showToast(activity, "Not Consumed")
                return@launch
            }
            getAvailableSubsAndPurchases()
            showToast(activity, "Consumed")
        }
    }

    /**
     * These strings are sent to Play as product ids, so they must match the ids configured for the
     * app there.
     */
    const val six_month_subscription = "6_month_subscription"
    const val one_year_subscription = "1_year_subscription"
    const val life_time_purchase = "life_time_purchase"
    const val three_month_subscription = "3_month_subscription"

    /**
     * When there is no connection, shows a toast, starts a reconnect and returns, so the user has
     * to try again. Otherwise an IO coroutine refreshes products and purchases before it decides
     * which flow to start.
     */
    fun subscribe(
        activity: Activity,
        sku: String,
    ) {
        if (!connected) {
            activity.showToast("Connection disconnected, Try again later")
            init(activity)
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            val skuType = if (sku == life_time_purchase) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
            val (skuList, purchases) = getAvailableSubsAndPurchases()
            var purchase: Purchase? = null
            // The first owned subscription, if any, becomes the plan that the new one replaces.
            if (purchases.size > 0) {
                purchase = purchases[0]
            }

            val skUsInPU = purchases.map { it.sku }

            // Stops if the requested plan, or the life time offer, is already owned.
            if (skUsInPU.contains(sku)) {
                showToast(activity, "You Have Already Subscribed To This Plan")
                return@launch
            }
            if (skUsInPU.contains(life_time_purchase)) {
                showToast(activity, "You Have Already Subscribed To Life Time Offer")
                return@launch
            }

            // The life time path launches a plain flow with no replacement of an owned plan.
            if (sku == life_time_purchase) {
                val lifeTimeSku = skuList.filter { it.sku == life_time_purchase }
                if (lifeTimeSku.isEmpty()) {
                    showToast(activity, "Subscription Not Found")
                    return@launch
                }
                val flowParams =
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(lifeTimeSku[0])
                        .build()
                billingClient.launchBillingFlow(activity, flowParams)
                return@launch
            }

            val changingSubscription = skuList.filter { it.sku == sku }
            if (changingSubscription.isEmpty()) {
                showToast(activity, "Subscription Not Found")
                return@launch
            }
            // With no owned plan, a plain flow starts. Otherwise the owned sku and token are
            // replaced under IMMEDIATE_WITH_TIME_PRORATION: the switch happens now and the unused
            // time is credited. For example, owning 6_month_subscription and choosing
            // 1_year_subscription calls setOldSku("6_month_subscription", token).
            val flowParams: BillingFlowParams =
                if (purchase == null) {
                    BillingFlowParams.newBuilder().setSkuDetails(changingSubscription[0]).build()
                } else {
                    BillingFlowParams.newBuilder()
                        .setOldSku(purchase.sku, purchase.purchaseToken)
                        .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                        .setSkuDetails(changingSubscription[0])
                        .build()
                }
            // The outcome does not come back here; it arrives through purchasesUpdateListener.
            billingClient.launchBillingFlow(activity, flowParams)
        }
    }

    /**
     * Screens set these to receive billing events. The object keeps each reference until it is
     * replaced or set to null.
     */
    var activityPurchaseListener: PurchasesUpdatedListener? = null
    var activityBillingClientListener: BillingClientStateListener? = null
}
