// Stand-in for the OpenVPN engine's service (a device's tunnel can't be had here): it "connects" by
// opening a TCP connection to the profile's remote and reports the levels through VpnStatus. A
// refused connection never reaches connected; a stop of what is already stopped reports nothing.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The engine's service extends VpnService and runs a tunnel, while this plain Service only opens a
 * socket.
 */
public class OpenVPNService extends Service {
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    static final String EXTRA_HOST = "remote_host";
    static final String EXTRA_PORT = "remote_port";

    public interface Management {
        boolean stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private Socket socket;
    private boolean running;
    private final Management management = replaceConnection -> stop();

    public Management getManagement() {
        return management;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DISCONNECT_VPN.equals(intent.getAction())) {
            stop();
            return START_NOT_STICKY;
        }
        Socket attempt = new Socket();
        synchronized (this) {
            closeSocket();
            running = true;
            socket = attempt;
        }
        VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        String host = intent.getStringExtra(EXTRA_HOST);
        int port = intent.getIntExtra(EXTRA_PORT, 0);
        new Thread(() -> {
            try {
                attempt.connect(new InetSocketAddress(host, port), 5000);
                // the server (or a tunnel in front of it) hangs up at once when it can't serve
                attempt.setSoTimeout(500);
                if (attempt.getInputStream().read() < 0) throw new IOException("closed by the remote");
            } catch (SocketTimeoutException open) {
                Log.i("OpenVPNService", "connection to " + host + ":" + port + " is up");
            } catch (IOException | RuntimeException e) {
                Log.e("OpenVPNService", "no reply from " + host + ":" + port + ": " + e);
                return;
            }
            synchronized (this) {
                if (socket != attempt) return;
                // Authentication is reported with no exchange with the server, while the engine
                // only reports it after one.
                VpnStatus.updateStateString("AUTH", "", 0, VpnStatus.ConnectionStatus.LEVEL_AUTHENTICATING);
                VpnStatus.updateStateString("CONNECTED", host + ":" + port, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private boolean stop() {
        synchronized (this) {
            if (!running) return false;
            running = false;
            closeSocket();
        }
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
