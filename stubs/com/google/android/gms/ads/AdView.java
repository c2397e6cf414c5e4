// Stand-in for com.google.android.gms.ads.AdView (Play services ads, an ad service not rebuilt here):
// a banner view that loads no ad. loadAd reports a failed load to the listener, so the view stays
// empty and the app's no-ad path runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** No ad is loaded, so the unit id is taken, not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    /** No ad is loaded, so the size is taken, not kept. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Play services throws IllegalStateException here when the unit id or size is unset; this
     * never throws.
     */
    public void loadAd(AdRequest request) {
        AdLoader.reportNoFill(adListener);
    }
}
