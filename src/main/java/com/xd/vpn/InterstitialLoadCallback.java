package com.xd.vpn;

import interstitial.InterstitialAdHandle;

/**
 * Keeps MainActivity's interstitial: set when loaded, cleared when it fails or is dismissed.
 */
public class InterstitialLoadCallback implements InterstitialAdHandle.LoadCallback {
    private final MainActivity activity;

    public InterstitialLoadCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(InterstitialAdHandle ad) {
        activity.interstitialAd = ad;
    }

    @Override
    public void onAdFailedToLoad(String error) {
        activity.interstitialAd = null;
    }

    @Override
    public void onAdDismissed() {
        activity.interstitialAd = null;
        activity.adShown = false;
    }
}
