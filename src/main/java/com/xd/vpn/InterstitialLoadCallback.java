/*
 * Writes into MainActivity's interstitialAd field: a loaded ad is stored and given a full-screen
 * callback, and a failed load clears the field.
 */
package com.xd.vpn;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps MainActivity's interstitial: set when loaded, cleared when it fails or is dismissed.
 */
public class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    private final MainActivity activity;

    public InterstitialLoadCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        // Stored before the full-screen callback is attached; dismissal then clears both the ad
        // and adShown, so each loaded ad is shown at most once and a new load is needed.
        activity.interstitialAd = ad;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                activity.interstitialAd = null;
                activity.adShown = false;
            }
        });
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        activity.interstitialAd = null;
    }
}
