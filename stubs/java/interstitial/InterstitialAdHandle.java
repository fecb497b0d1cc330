// Stand-in for the ads SDK's interstitial (plain, no network): a placeholder ad that closes itself a
// second after it is shown.
package interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.AdLoadRequest;

public class InterstitialAdHandle {
    public interface LoadCallback {
        void onAdLoaded(InterstitialAdHandle ad);

        void onAdFailedToLoad(String error);

        void onAdDismissed();
    }

    private final LoadCallback callback;

    private InterstitialAdHandle(LoadCallback callback) {
        this.callback = callback;
    }

    public static void load(Context context, String unitId, AdLoadRequest request, LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdLoadRequest.loads(unitId))
                callback.onAdLoaded(new InterstitialAdHandle(callback));
            else callback.onAdFailedToLoad("No fill for unit id " + unitId);
        });
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(callback::onAdDismissed, 1000);
    }
}
