// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): the service can't be
// reached, so each recorded exception is written to android.util.Log and kept in memory;
// getRecordedExceptions() reads them back, clearRecordedExceptionsForTest() forgets them.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final String TAG = "CrashlyticsStandIn";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final List<Throwable> EXCEPTIONS = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded exception", throwable);
        synchronized (EXCEPTIONS) {
            EXCEPTIONS.add(throwable);
        }
    }

    /** The exceptions recorded so far, oldest first. */
    public static List<Throwable> getRecordedExceptions() {
        synchronized (EXCEPTIONS) {
            return new ArrayList<>(EXCEPTIONS);
        }
    }

    /** Test hook: forgets the recorded exceptions. */
    public static void clearRecordedExceptionsForTest() {
        synchronized (EXCEPTIONS) {
            EXCEPTIONS.clear();
        }
    }
}
