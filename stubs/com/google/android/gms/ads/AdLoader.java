// Part of the Play services ads stand-in (an ad service not rebuilt here): what AdView and
// InterstitialAd do on loadAd. No ad is fetched; the listener is told on the main thread, after
// loadAd has returned, that the load failed with ERROR_CODE_NO_FILL, so the app's no-ad path runs.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class AdLoader {

    static void reportNoFill(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
