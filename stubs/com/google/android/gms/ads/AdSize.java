// Stand-in for com.google.android.gms.ads.AdSize (Play services ads, an ad service not rebuilt
// here): the banner size the app asks for; no ad is loaded, so no size is read.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
