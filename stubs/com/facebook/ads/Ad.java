// Stand-in for Audience Network (com.facebook.android:audience-network-sdk): an ad, as handed to listeners.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
