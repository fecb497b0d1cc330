// Stand-in for the ads SDK's full-screen ad callback: told when a shown ad is closed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
