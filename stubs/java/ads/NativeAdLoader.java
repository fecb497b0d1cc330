// Stand-in for the ads SDK's native ad loader (plain, no network): a placeholder ad or a failure,
// delivered on the main thread.
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdLoader {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final String unitId;
    private final OnNativeAdLoadedListener onLoaded;
    private final AdEventListener listener;

    private NativeAdLoader(Builder builder) {
        unitId = builder.unitId;
        onLoaded = builder.onLoaded;
        listener = builder.listener;
    }

    public void loadAd(AdLoadRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdLoadRequest.loads(unitId)) onLoaded.onNativeAdLoaded(new NativeAd(unitId));
            else listener.onAdFailedToLoad("No fill for unit id " + unitId);
        });
    }

    public static class Builder {
        private final String unitId;
        private OnNativeAdLoadedListener onLoaded;
        private AdEventListener listener;

        public Builder(Context context, String unitId) {
            this.unitId = unitId;
        }

        public Builder forNativeAd(OnNativeAdLoadedListener onLoaded) {
            this.onLoaded = onLoaded;
            return this;
        }

        public Builder withAdListener(AdEventListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
