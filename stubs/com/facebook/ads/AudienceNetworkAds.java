// Stand-in for Audience Network (com.facebook.android:audience-network-sdk): initialisation of the
// stand-in ad service (nothing to set up; logged).
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        Log.d("AudienceNetworkStandIn", "initialized");
    }
}
