// Stand-in for com.google.android.gms.ads.AdRequest (Play services ads, an ad service not rebuilt
// here): the request handed to loadAd; the stand-in ads answer every request with ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
