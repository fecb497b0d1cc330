/*
 * On a start command, decrypts the stored data_tunnel value in two layers and takes the entry for
 * the requested type. It then opens a loopback ServerSocket on a free port. Each accepted local
 * connection is paired with a new socket to the entry's host and port, and two threads copy bytes
 * between them, one per direction. For openvpn the profile's remote is pointed at the relay before
 * MainActivity prepares the VPN, and the static instance lets other code call stop, which closes
 * the listener and ends the service.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import openvpn.security.traffic.Secrets;

/**
 * Opens the tunnel that the stored data_tunnel entry of the requested type names, a local TCP
 * relay to the entry's host and port, points the OpenVPN profile at it for "openvpn", then has
 * MainActivity start the VPN ("openvpn" or "rayvpn").
 */
public class XD_TUNNEL extends Service {
    /**
     * Set on every start command and never cleared in this class, so it can still refer to a
     * service that has stopped.
     */
    private static XD_TUNNEL instance;
    private ServerSocket relay;

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        // The constant comes first, so a missing action extra compares false instead of throwing.
        if ("start".equals(intent.getStringExtra("action"))) {
            try {
                start(intent.getStringExtra("type"), intent.getStringExtra("which_vpn"));
            } catch (JSONException | IOException | RuntimeException e) {
                Log.e("=====>", "no tunnel: " + e);
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    private void start(String type, String whichVpn) throws JSONException, IOException {
        MainActivity activity = MainActivity.getInstance();
        // Decrypted as fetchConfig decrypts it
        Secrets keys = activity.prefs.keys;
        // The same decoded argument goes to every Secrets getter; the key and the IV are each
        // three getter results joined by dots.
        String keyArgument = CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=");
        String layer = CryptoUtil.decrypt(keys.get4c0a51c7cda8932593d21e274efd1dff(keyArgument) + "." + keys.get0cd0ec5955f325c7587f7bda4554bcd6(keyArgument) + "." + keys.get16498eb79686a2dc2c552b15c2c1f7a0(keyArgument),
                activity.prefs.sharedPrefs.getString("data_tunnel", ""),
                keys.get5c61c34891ec5879f6d658a16cf14e99(keyArgument) + "." + keys.get92a03cf1fe62000e7ec664610003135c(keyArgument) + "." + keys.getfe85113606297a309881305f512359e7(keyArgument));
        // Second layer: decryptConfig turns the first result into JSON keyed by tunnel type, and
        // getJSONObject throws when the requested type has no entry.
        JSONObject entry = new JSONObject(activity.decryptConfig(layer)).getJSONObject(type);
        String host = entry.getString("host");
        int port = entry.getInt("port");
        // Closes any earlier relay first, so repeated starts leave only one listener.
        stopRelay();
        // Port 0 lets the system pick a free port, and binding to the loopback address accepts
        // only connections from the device itself.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Held in a local so the accept loop keeps using its own socket after stopRelay nulls or
        // replaces the field.
        ServerSocket server = relay;
        new Thread(() -> {
            try {
                // Ends only when the socket is closed: accept then throws and the thread leaves
                // through the outer catch.
                while (true) {
                    Socket client = server.accept();
                    try {
                        // Connecting blocks the accept thread, so a slow upstream delays every
                        // client queued behind it.
                        Socket upstream = new Socket(host, port);
                        pump(client, upstream);
                        pump(upstream, client);
                    } catch (IOException unreachable) {
                        // Only the local side is closed when the upstream cannot be reached; the
                        // loop goes on accepting.
                        client.close();
                    }
                }
            } catch (IOException closed) {
                Log.e("=====>", "relay closed: " + closed);
            }
        }).start();
        // whichVpn is dereferenced here, so a missing which_vpn extra throws a
        // NullPointerException, caught as a RuntimeException in onStartCommand.
        if (whichVpn.equals("openvpn")) {
            activity.getVpnProfile().remoteHost = InetAddress.getLoopbackAddress().getHostAddress();
            // The port the system assigned, which OpenVPN will now dial on the loopback address
            // instead of the real server.
            activity.getVpnProfile().remotePort = relay.getLocalPort();
        }
        // Called last, so that for openvpn the profile already points at the relay when the VPN is
        // prepared.
        activity.prepareVpnOnUi(whichVpn);
    }

    /**
     * Copies until read returns -1; try-with-resources then closes both sockets' streams, which
     * closes the sockets, so the opposite direction also ends with an IOException.
     */
    private static void pump(Socket from, Socket to) {
        new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException ignored) {
            }
        }).start();
    }

    private void stopRelay() {
        try {
            // Closing the listener makes the pending accept throw, which ends the accept thread.
            if (relay != null) relay.close();
        } catch (IOException ignored) {
        }
        relay = null;
    }

    /**
     * Closes the tunnel and stops the service.
     */
    public void stop() {
        stopRelay();
        stopSelf();
    }
}
