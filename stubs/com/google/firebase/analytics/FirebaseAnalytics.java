// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): the service can't be
// reached, so each event the app logs is written to android.util.Log and kept in memory in the
// order logged; getLoggedEvents() reads the names back, clearLoggedEventsForTest() forgets them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalyticsStandIn";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<String> EVENTS = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + (params == null ? "" : " " + params));
        synchronized (EVENTS) {
            EVENTS.add(name);
        }
    }

    /** The names of the events logged so far, oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Test hook: forgets the logged events. */
    public static void clearLoggedEventsForTest() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}
