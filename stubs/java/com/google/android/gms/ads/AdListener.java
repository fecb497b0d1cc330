// Stand-in for the ads SDK's ad listener: the ad loader reports a failed load through it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
