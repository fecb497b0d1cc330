/*
 * Reacts only to a failed load, by setting the admobNativeAd view to GONE so that the empty
 * template takes no layout space; a successful load leaves its visibility unchanged.
 */
package com.xd.vpn;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import de.rabbit.vpn.R;

/**
 * Hides the native ad template when no ad loads.
 */
public class NativeAdEventListener extends AdListener {
    private final MainActivity activity;

    public NativeAdEventListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        activity.findViewById(R.id.admobNativeAd).setVisibility(View.GONE);
    }
}
