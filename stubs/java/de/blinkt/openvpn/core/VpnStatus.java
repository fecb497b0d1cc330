// Stand-in for the OpenVPN engine's status hub: the current level and the listeners that hear it.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTING, LEVEL_AUTHENTICATING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String message, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void updateStateString(String state, String message, int localizedResId, ConnectionStatus newLevel) {
        level = newLevel;
        for (StateListener listener : listeners) listener.updateState(state, message, localizedResId, newLevel);
    }

    public static void logError(int resId) {
        // Only logcat sees this, while the engine's hub keeps the entry in its log for log
        // listeners.
        Log.e("VpnStatus", "error, resource " + resId);
    }

    public static void addStateListener(StateListener listener) {
        // Unlike the engine's hub, a new listener is not told the current state, and one added
        // twice hears every update twice.
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static boolean isConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static boolean isConnecting() {
        return level == ConnectionStatus.LEVEL_CONNECTING;
    }

    public static boolean isAuthenticating() {
        return level == ConnectionStatus.LEVEL_AUTHENTICATING;
    }

    public static boolean isWaiting() {
        return level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    public static boolean isVPNActive() {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED && level != ConnectionStatus.LEVEL_AUTH_FAILED
                && level != ConnectionStatus.UNKNOWN_LEVEL;
    }
}
