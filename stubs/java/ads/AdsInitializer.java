// Stand-in for the ads SDK's initializer (plain, no network): reports ready on the main thread.
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import adinit.AdInitStatus;

public class AdsInitializer {
    public interface Listener {
        void onInitializationComplete(AdInitStatus status);
    }

    public static void initialize(Context context, Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new AdInitStatus()));
    }
}
