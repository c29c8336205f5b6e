// Stand-in for the Facebook SDK core (com.facebook.android:facebook-core): remembers which logging
// behaviours were enabled; there is no Facebook service behind it.
package com.facebook;

import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static final Set<LoggingBehavior> LOGGING_BEHAVIORS = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (LOGGING_BEHAVIORS) {
            LOGGING_BEHAVIORS.add(behavior);
        }
        Log.d("FacebookSdkStandIn", "logging behavior " + behavior);
    }
}
