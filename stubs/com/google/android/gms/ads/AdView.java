// Stand-in for com.google.android.gms.ads.AdView (Play services ads, an ad service not rebuilt here):
// a banner view that loads no ad. loadAd reports a failed load to the listener, so the view stays
// empty and the app's no-ad path runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdLoader.reportNoFill(adListener);
    }
}
