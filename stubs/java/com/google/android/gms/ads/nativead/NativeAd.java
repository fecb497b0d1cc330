// Stand-in for the ads SDK's native ad: a placeholder that names its unit.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final String headline;

    public NativeAd(String unitId) {
        // The headline is "Ad " plus the unit id, not served ad content.
        headline = "Ad " + unitId;
    }

    public String getHeadline() {
        return headline;
    }
}
