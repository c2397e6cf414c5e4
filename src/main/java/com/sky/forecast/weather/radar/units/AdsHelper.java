/*
 * Static factories for Mobile Ads views, all sharing one request object. Banners are either
 * returned to the caller with a listener or inserted straight into a container. Interstitials are
 * returned while already loading, and the caller decides when to show them.
 */
package com.sky.forecast.weather.radar.units;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.urapps.weather.forecast.apps.free.R;

/**
 * Builds the app's banners and interstitials and places banners in their containers. Every ad
 * starts loading as soon as it is built.
 */
public class AdsHelper {
    /**
     * A single request built once when the class loads, with no extra options, and reused for
     * every load.
     */
    public static AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * A banner that tells the listener whether it loaded.
     */
    public static AdView createBannerAd(Context context, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * A banner of the given ad unit, placed in the container.
     */
    public static void createExitBanner(ViewGroup container, String adUnitId) {
        AdView adView = new AdView(container.getContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        // The view is attached before loadAd, so the container already holds it while the ad
        // loads.
        attachAdToView(container, adView);
        adView.loadAd(adRequest);
    }

    /**
     * The gift interstitial; its listener is set by the caller.
     */
    public static InterstitialAd createGiftInterstitial(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        // Both interstitial factories use the same unit string resource; they differ only in
        // whether a listener is set before loading.
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_full_screen));
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    public static InterstitialAd createOpenAppInterstitial(Context context, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    /**
     * Moves the banner into the container, out of any container that held it before. Without a
     * banner the container is left as it is.
     */
    public static void attachAdToView(ViewGroup container, AdView adView) {
        if (container == null || adView == null) {
            return;
        }
        // A view can have only one parent, and adding it to a second one without removing it first
        // throws IllegalStateException.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // This clears whatever the container held, such as an earlier banner, so only this banner
        // shows.
        container.removeAllViews();
        container.addView(adView);
    }
}
