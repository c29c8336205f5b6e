// Stand-in for Audience Network (com.facebook.android:audience-network-sdk): the library's build
// flag; false, as in the released library.
package com.facebook.ads;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
