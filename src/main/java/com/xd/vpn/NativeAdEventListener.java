package com.xd.vpn;

import android.view.View;

import ads.AdEventListener;
import de.rabbit.vpn.R;

/**
 * Hides the native ad template when no ad loads.
 */
public class NativeAdEventListener implements AdEventListener {
    private final MainActivity activity;

    public NativeAdEventListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(String error) {
        activity.findViewById(R.id.admobNativeAd).setVisibility(View.GONE);
    }
}
