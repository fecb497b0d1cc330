// Stand-in for the V2Ray library's VPN service (a device's tunnel can't be had here): connects by
// TCP to the first imported server, then reports running to MainViewModel's broadcast and its level
// through VpnStatus. A stop of what is already stopped reports nothing.
package v2ray.ang.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.core.VpnStatus;
import v2ray.ang.util.AngConfigManager;

/**
 * The library's service extends VpnService and brings up a tun device, while this plain Service
 * only opens a TCP socket.
 */
public class V2RayVpnService extends Service {
    public static final String ACTION_STOP = "v2ray.ang.action.STOP";
    public static final String ACTION_STATE = "v2ray.ang.action.STATE";
    private Socket socket;
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_STOP.equals(intent.getAction())) {
            stop();
            return START_NOT_STICKY;
        }
        MMKV servers = AngConfigManager.serverStore;
        String[] keys = servers.allKeys();
        if (keys.length == 0) return START_NOT_STICKY;
        Socket attempt = new Socket();
        synchronized (this) {
            running = true;
            socket = attempt;
        }
        VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        new Thread(() -> {
            try {
                // This always takes the first stored key, while the library starts the server the
                // user selected.
                JSONObject server = new JSONObject(servers.decodeString(keys[0]));
                attempt.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 5000);
            } catch (Exception e) {
                Log.e("V2RayVpnService", "no reply: " + e);
                return;
            }
            synchronized (this) {
                if (socket != attempt) return;
                sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra("running", true));
                VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void stop() {
        synchronized (this) {
            if (!running) return;
            running = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra("running", false));
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
