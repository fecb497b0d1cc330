/*
 * Keeps one static ServiceConnection shared by every activity. register binds OpenVPNService with
 * auto-create, and the callbacks store the service taken from its LocalBinder in
 * BaseVpnActivity.vpnService, or clear it when the service is lost. unregister unbinds and clears
 * the field itself, because onServiceDisconnected does not run on a normal unbind.
 */
package servicehelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.blinkt.openvpn.core.OpenVPNService;
import vpnbase.BaseVpnActivity;

/**
 * Binds the OpenVPN service so that BaseVpnActivity.vpnService holds it.
 */
public class ServiceHelper {
    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type is ignored, which leaves the field as it was.
            if (binder instanceof OpenVPNService.LocalBinder)
                BaseVpnActivity.vpnService = ((OpenVPNService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BaseVpnActivity.vpnService = null;
        }
    };

    public static void register(Activity activity) {
        activity.bindService(new Intent(activity, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void unregister(Activity activity) {
        try {
            activity.unbindService(connection);
        } catch (IllegalArgumentException notBound) {
            // A restarted activity has already unbound the shared connection
        }
        // Cleared even when unbinding threw, so the field never outlives an unregister.
        BaseVpnActivity.vpnService = null;
    }
}
