// Stand-in for com.google.android.gms.ads.InterstitialAd (Play services ads, an ad service not
// rebuilt here): a full-screen ad that never loads. loadAd reports a failed load to the listener,
// isLoaded stays false and show has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /** No ad is loaded, so the unit id is taken, not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Play services throws IllegalStateException here when no unit id is set; this never throws.
     */
    public void loadAd(AdRequest request) {
        AdLoader.reportNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing is ever loaded, so there is nothing to show.
     */
    public void show() {
    }
}
