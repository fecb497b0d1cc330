/*
 * Builds a VpnProfile from a config by decrypting it with the subclass's decryptConfig and reading
 * its remote line. Also passes OpenVPN status updates to a single listener. setStateListener wraps
 * the listener in a VpnStatus.StateListener that posts each update to the UI thread and maps the
 * status level onto the callbacks, and only one wrapper is registered at a time. Subclasses supply
 * the decryption and the launch intent.
 */
package vpnbase;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Holds the OpenVPN profile of the chosen server and hands the engine's state changes to one
 * StateListener on the UI thread.
 */
public abstract class BaseVpnActivity extends AppCompatActivity {
    /**
     * Bound by ServiceHelper.register, cleared by ServiceHelper.unregister.
     */
    public static OpenVPNService vpnService;
    /**
     * Null until loadProfile runs; XD_TUNNEL may later overwrite its remote host and port.
     */
    private VpnProfile vpnProfile;
    private VpnStatus.StateListener statusListener;

    public interface StateListener {
        void onUnknown();

        void onWaiting();

        void onReconnecting();

        void onAuthFailed();

        void onConnecting();

        void onConnected();

        void onConnectClose();
    }

    /**
     * The config comes encrypted; its "remote host port" line names the server.
     */
    public void loadProfile(String config) {
        VpnProfile profile = new VpnProfile();
        // Lines are split on \n and tokens on runs of whitespace after trimming, so "  remote
        // host  1194" gives host and 1194. A later remote line overwrites an earlier one, and a
        // non-numeric port throws NumberFormatException.
        for (String line : decryptConfig(config).split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 3 && words[0].equals("remote")) {
                profile.remoteHost = words[1];
                profile.remotePort = Integer.parseInt(words[2]);
            }
        }
        // Assigned only after parsing succeeds; with no remote line the profile keeps the host and
        // port that a new VpnProfile starts with.
        vpnProfile = profile;
    }

    public VpnProfile getVpnProfile() {
        return vpnProfile;
    }

    public void setStateListener(StateListener listener) {
        // Removes the previous wrapper first, so repeated calls never deliver an update twice.
        removeStateListener();
        // Only the level is used; the state, message and resource id are dropped.
        statusListener = (state, message, resId, level) -> runOnUiThread(() -> dispatch(listener, level));
        VpnStatus.addStateListener(statusListener);
    }

    public void removeStateListener() {
        if (statusListener != null) VpnStatus.removeStateListener(statusListener);
        statusListener = null;
    }

    private static void dispatch(StateListener listener, VpnStatus.ConnectionStatus level) {
        // Connecting and authenticating both count as connecting, and any level without a case
        // goes to onUnknown.
        switch (level) {
            case LEVEL_CONNECTED:
                listener.onConnected();
                break;
            case LEVEL_CONNECTING:
            case LEVEL_AUTHENTICATING:
                listener.onConnecting();
                break;
            case LEVEL_WAITING_FOR_USER_INPUT:
                listener.onWaiting();
                break;
            case LEVEL_AUTH_FAILED:
                listener.onAuthFailed();
                break;
            case LEVEL_NOTCONNECTED:
                listener.onConnectClose();
                break;
            default:
                listener.onUnknown();
        }
    }

    public abstract String decryptConfig(String value);

    public abstract Intent getLaunchIntent();
}
