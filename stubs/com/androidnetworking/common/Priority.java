// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): request
// priority. Accepted and ignored: requests run in the order they are made.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    IMMEDIATE
}
