// Stand-in for Audience Network (com.facebook.android:audience-network-sdk): ad settings; the
// stand-in ad service only logs them.
package com.facebook.ads;

import android.util.Log;

public final class AdSettings {
    private static final String TAG = "AudienceNetworkStandIn";

    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    private AdSettings() {
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
        Log.d(TAG, "integration error mode " + mode);
    }

    public static void addTestDevice(String deviceIdHash) {
        Log.d(TAG, "test device " + deviceIdHash);
    }

    public static void setDebugBuild(boolean debugBuild) {
        Log.d(TAG, "debug build " + debugBuild);
    }
}
