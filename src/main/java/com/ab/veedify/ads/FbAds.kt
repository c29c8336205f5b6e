package com.ab.veedify.ads

import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import com.ab.veedify.BuildConfig
import com.ab.veedify.purchase.AppPurchase
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Single process-wide holder; initAds must run first, because every other function reads the
 * lateinit fields and would throw UninitializedPropertyAccessException before it.
 */
object FbAds {

    /**
     * Invoked only from the interstitial created by loadIAAd, when the user closes it; one
     * listener at a time, and a later assignment replaces the earlier one.
     */
    var dismissListener: IAListener? = null
    /**
     * Kept for the life of the process and reused by every later load call.
     */
    private lateinit var context: Context
    private lateinit var bannerAdForSlider: AdView
    private lateinit var interstitialAd: InterstitialAd

    private const val bannerId = "YOUR_BANNER_PLACEMENT_ID"
    private const val interstitialId = "YOUR_INTERSTITIAL_PLACEMENT_ID"
    private const val videoId = "YOUR_REWARDED_VIDEO_PLACEMENT_ID"

    fun initAds(context: Context) {

        // DEBUG is the app's own build flag, so this block runs in the app's debug builds.
        if (BuildConfig.DEBUG) {
            // In this mode integration errors crash the app instead of failing quietly, so
            // misconfiguration shows up during testing.
            AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE)
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH")
            AdSettings.setDebugBuild(true)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS)
        }

        // Must be assigned before loadIAAd at the end of this function, which builds the
        // interstitial from it.
        this.context = context
        AudienceNetworkAds.initialize(context)
        var firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.logEvent("AppAds", null)

        // Banner Ad
        bannerAdForSlider = AdView(context, bannerId, AdSize.BANNER_HEIGHT_50)
        bannerAdForSlider.loadAd(
            bannerAdForSlider.buildLoadAdConfig()
                .withAdListener(object : AdListener {
                    override fun onAdClicked(p0: Ad?) {
                        println("Ad Clicked 'Banner'");
                    }

                    override fun onError(p0: Ad, p1: AdError) {
                        println("Ad Error 'Banner' ${p1.errorMessage}");
                    }

                    override fun onAdLoaded(p0: Ad?) {
                        println("Ad Loaded 'Banner'");
                    }

                    override fun onLoggingImpression(p0: Ad?) {
                        println("Ad Impression 'Banner'");
                    }

                })
                .build()
        )

        // Interstitial Ad
        loadIAAd()
    }

    /**
     * The same banner instance is handed out every time, so it is detached from any earlier
     * container first; a view can have only one parent.
     */
    fun getBannerAd(): AdView {
        // Assumes the current parent is a LinearLayout; any other parent type makes the cast throw
        // ClassCastException.
        if (bannerAdForSlider.parent !=null) {
            (bannerAdForSlider.parent as LinearLayout).removeAllViews()
        }
        return bannerAdForSlider
    }

    /**
     * Each call builds a new interstitial and replaces the stored one, so getInterstitialAd
     * returns the most recent load, which may still be loading.
     */
    fun loadIAAd(){
        interstitialAd = InterstitialAd(context, interstitialId)
        interstitialAd.loadAd(
            interstitialAd.buildLoadAdConfig()
                .withAdListener(object : InterstitialAdListener {
                    override fun onError(p0: Ad?, p1: AdError) {
                        println("Ad IA Failed : ${p1.errorMessage}")
                    }

                    override fun onInterstitialDisplayed(p0: Ad?) {

                    }

                    override fun onAdLoaded(p0: Ad?) {

                    }

                    override fun onAdClicked(p0: Ad?) {

                    }

                    override fun onLoggingImpression(p0: Ad?) {

                    }

                    // Callers can use this to go on after the ad closes, for example to call
                    // loadIAAd again for the next showing.
                    override fun onInterstitialDismissed(p0: Ad?) {
                        dismissListener?.onDismiss()
                    }
                })
                .build()
        )
    }

    /**
     * Shows the preloaded interstitial to a user without a purchase, then goes on once it is
     * closed and loads the next one; goes on at once when there is nothing to show.
     */
    fun showInterstitial(then: () -> Unit) {
        val ad = getInterstitialAd()
        if (AppPurchase.purchases.isNotEmpty() || !ad.isAdLoaded) return then()
        dismissListener = object : IAListener {
            override fun onDismiss() {
                dismissListener = null
                loadIAAd()
                then()
            }
        }
        ad.show()
    }

    /**
     * Not checked for readiness; test isAdLoaded on the returned ad before showing it.
     */
    fun getInterstitialAd(): InterstitialAd {
        return interstitialAd
    }

    /**
     * Uses the interstitial placement, not videoId, and builds a fresh ad on each call that is not
     * stored in this object.
     */
    fun loadVideoAd(onLoad: (InterstitialAd) -> Unit, onCompleted: () -> Unit) {
        val TAG = "VIDEO AD"
        val videoAd = InterstitialAd(context, interstitialId)

        // onLoad is called on both success and failure so the caller can continue either way
        videoAd.loadAd(
            videoAd
                .buildLoadAdConfig()
                .withAdListener(object : InterstitialAdListener {
                    override fun onError(ad: Ad, error: AdError) {
                        Log.e(TAG, "Rewarded video ad failed to load: " + error.errorMessage)
                        onLoad(videoAd)
                    }

                    override fun onAdLoaded(ad: Ad) {
                        Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!")
                        onLoad(videoAd)
                    }

                    override fun onAdClicked(ad: Ad) {
                        Log.d(TAG, "Rewarded video ad clicked!")
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        Log.d(TAG, "Rewarded video ad impression logged!")
                    }

                    override fun onInterstitialDisplayed(p0: Ad?) {
                        isCompleted = true
                    }

                    var isCompleted = false

                    // Fires on any close, whether or not the ad was watched to the end.
                    override fun onInterstitialDismissed(p0: Ad?) {
                        onCompleted()
                    }

                })
                .build()
        )
    }

    /**
     * Each call gets its own listener, so the completion flag starts false for every load.
     */
    fun loadRewardedVideoAd(onLoad: (RewardedVideoAd) -> Unit, onCompleted: () -> Unit) {
        val TAG = "VIDEO AD"
        val rewardedVideoAd = RewardedVideoAd(context, videoId)

        rewardedVideoAd.loadAd(
            rewardedVideoAd
                .buildLoadAdConfig()
                .withAdListener(object : RewardedVideoAdListener {
                    var isCompleted = false

                    override fun onError(ad: Ad, error: AdError) {
                        Log.e(TAG, "Rewarded video ad failed to load: " + error.errorMessage)
                        onLoad(rewardedVideoAd)
                    }

                    override fun onAdLoaded(ad: Ad) {
                        Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!")
                        onLoad(rewardedVideoAd)
                    }

                    override fun onAdClicked(ad: Ad) {
                        Log.d(TAG, "Rewarded video ad clicked!")
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        Log.d(TAG, "Rewarded video ad impression logged!")
                    }

                    override fun onRewardedVideoCompleted() {
                        Log.d(TAG, "Rewarded video completed!")
                        // Set before the close callback, so onRewardedVideoClosed can tell a
                        // finished video from an early exit.
                        isCompleted = true
                    }

                    // Only reward the user if the video was watched to the end
                    override fun onRewardedVideoClosed() {
                        Log.d(TAG, "Rewarded video ad closed!")
                        if (isCompleted) {
                            onCompleted()
                        }
                    }
                })
                .build()
        )
    }

    interface IAListener {
        fun onDismiss()
    }
}
