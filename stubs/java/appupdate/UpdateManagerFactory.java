// Stand-in for the app store's update manager factory.
package appupdate;

import android.content.Context;

public class UpdateManagerFactory {
    public static UpdateManager create(Context context) {
        return new UpdateManager();
    }
}
