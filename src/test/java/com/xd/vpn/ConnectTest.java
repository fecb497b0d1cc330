/*
 * Tests the connect flow. Each test picks servers from the local API by name, chooses a protocol
 * radio and drives the connect button. It then checks the connection state, the profile's port,
 * dialogs, toasts and stored settings as simulated time passes. tapConnect expects the first tap
 * to ask for VPN permission with request code 85, grants it, then taps again to start the search.
 * The tests cover tunnel and direct connects, timeouts, cancel and disconnect timing, pauses,
 * protocol changes and redrawing servers.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import de.blinkt.openvpn.core.VpnStatus;
import de.rabbit.vpn.R;

public class ConnectTest extends AppTest {
    /** Starts against the servers named, picks the protocol's radio and taps connect. */
    private void tapConnect(int radio, String... servers) throws Exception {
        // Limits the API's server list to the named servers before start fetches it.
        api.only(servers);
        start();
        // A radio of 0 clicks nothing, leaving the protocol that the API's answer selects.
        if (radio != 0) view(radio).performClick();
        view(R.id.Connection_VPN_Manager).performClick();
        // The first tap only asks for VPN permission, which shows up as an activity started for
        // result with code 85.
        assertEquals(85, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ShadowVpnService.setPrepareResult(null); // the user grants the VPN permission
        view(R.id.Connection_VPN_Manager).performClick();
    }

    private void connect(int radio, String... servers) throws Exception {
        tapConnect(radio, servers);
        // Waits up to 30 simulated seconds; the assert after it turns a failed connect into a test
        // failure.
        runUntil(() -> "connected".equals(activity.connectionState), 30);
        assertEquals("connected", activity.connectionState);
    }

    /** Connects, lets the connection dialog close, taps the button again: the disconnect dialog. */
    private Dialog connectedThenTapped() throws Exception {
        connect(R.id.XD_TUNNEL_RadioBtn, "Local A");
        // 18 s is enough for the connection dialog to close on its own, which takes about 17.2 s,
        // before the button is tapped again.
        run(18);
        view(R.id.Connection_VPN_Manager).performClick();
        run(0.1);
        return latestDialog();
    }

    /**
     * The API server's port, used to tell a direct connection from one that goes through the
     * relay.
     */
    private int apiPort() {
        return URI.create(api.url()).getPort();
    }

    private String toastTitle() {
        return ((TextView) view(R.id.TXT_title)).getText().toString();
    }

    @Test
    public void xdShConnectsThroughTheTunnelAndShowsTheConnectionDialog() throws Exception {
        connect(R.id.XD_SH_RadioBtn, "Local A");
        assertTrue(VpnStatus.isConnected());
        // The relay's port differs from the API's; in withEveryFlagOffOpenVpnConnectsDirectly the
        // two are equal.
        assertNotEquals(apiPort(), activity.getVpnProfile().remotePort);
        Dialog dialog = latestDialog();
        // Hidden at first, visible after about 15 s; about 2 s later the dialog has closed and the
        // CONNECTED toast shows.
        assertEquals(View.GONE, view(dialog, R.id.close_dialog).getVisibility());
        run(15.2);
        assertEquals(View.VISIBLE, view(dialog, R.id.close_dialog).getVisibility());
        run(2);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.xd_toast).getVisibility());
        assertEquals("CONNECTED", toastTitle());
        // Against the local API server the stored real_ip is the loopback address.
        assertEquals("127.0.0.1", activity.prefs.sharedPrefs.getString("real_ip", ""));
    }

    @Test
    public void xdTunnelConnectsOpenVpnThroughTheTunnel() throws Exception {
        connect(R.id.XD_TUNNEL_RadioBtn, "Local A");
        assertNotEquals(apiPort(), activity.getVpnProfile().remotePort);
        assertTrue(VpnStatus.isConnected());
    }

    @Test
    public void xdRayConnectsTheRayService() throws Exception {
        connect(R.id.XD_RAY_RadioBtn, "Local A");
        assertEquals(Boolean.TRUE, activity.mainViewModel.isRunning().getValue());
    }

    @Test
    public void withEveryFlagOffOpenVpnConnectsDirectly() throws Exception {
        // With every tunnel flag off the type stays openvpn, and the profile dials the API
        // server's own port directly.
        api.answer.put("global_enable_xd_sh", false).put("global_enable_xd_tunnel", false).put("global_enable_xd_ray", false);
        connect(0, "Local A");
        assertEquals("openvpn", activity.prefs.sharedPrefs.getString("VpnType", ""));
        assertEquals(apiPort(), activity.getVpnProfile().remotePort);
    }

    @Test
    public void withTheRayFlagOffTheRayServiceStartsDirectly() throws Exception {
        // xd_ray is the default protocol here, but with its flag off the ray service starts
        // without a tunnel.
        api.answer.put("global_enable_xd_ray", false).put("default_protocol", "xd_ray");
        connect(0, "Local A");
        assertEquals("xd_ray", activity.prefs.sharedPrefs.getString("VpnType", ""));
        assertEquals(Boolean.TRUE, activity.mainViewModel.isRunning().getValue());
    }

    @Test
    public void anUnreachableServerTimesOutAndReportsItsIp() throws Exception {
        tapConnect(R.id.XD_TUNNEL_RadioBtn, "Down");
        // After 8 s the attempt is still connecting, since the server never answers.
        run(8);
        assertEquals("connecting", activity.connectionState);
        // Moves the start 21 s into the past, so the timeout fires during the next 3 s without
        // waiting it out.
        MainActivity.connectStartTime = new Date(System.currentTimeMillis() - 21000);
        run(3);
        runUntil(() -> !api.errIps.isEmpty(), 5);
        assertEquals("disconnected", activity.connectionState);
        assertEquals("ERROR", toastTitle());
        // The timeout sends the failing server's IP to the API's error list once, here the
        // loopback address.
        assertEquals(Collections.singletonList("127.0.0.1"), api.errIps);
    }

    @Test
    public void aSecondTapWhileConnectingCancelsAndTheButtonIsReleasedAfterThreeSeconds() throws Exception {
        tapConnect(R.id.XD_TUNNEL_RadioBtn, "Down");
        run(4);
        assertEquals("connecting", activity.connectionState);
        // A second tap while connecting cancels at once, but the button stays at half alpha until
        // the reset task runs 3 s later.
        view(R.id.Connection_VPN_Manager).performClick();
        assertEquals("disconnected", activity.connectionState);
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(0.5f, view(R.id.Connection_VPN_Manager).getAlpha(), 0);
        run(3);
        assertEquals(1f, view(R.id.Connection_VPN_Manager).getAlpha(), 0);
    }

    @Test
    public void theDisconnectDialogClosesOnNoAndDisconnectsTwentySecondsAfterConfirm() throws Exception {
        Dialog dialog = connectedThenTapped();
        // No only closes the dialog, and the button is released 3 s later, so the next tap opens a
        // new dialog.
        view(dialog, R.id.bt_no).performClick();
        assertFalse(dialog.isShowing());
        run(3);
        view(R.id.Connection_VPN_Manager).performClick();
        run(0.1);
        dialog = latestDialog();
        view(dialog, R.id.bt_ok).performClick();
        // Confirming hides OK, shows progress and makes the dialog non-cancelable.
        assertEquals(View.GONE, view(dialog, R.id.bt_ok).getVisibility());
        assertEquals(View.VISIBLE, view(dialog, R.id.progressBar).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        run(19);
        // Still connected 19 s after confirming; by 20.5 s the VPN is down and the dialog has
        // closed.
        assertTrue(VpnStatus.isConnected());
        run(1.5);
        assertFalse(VpnStatus.isVPNActive());
        assertEquals("disconnected", activity.connectionState);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDisconnectThatFallsDuringAPauseWaitsForTheResume() throws Exception {
        view(connectedThenTapped(), R.id.bt_ok).performClick();
        // The disconnect falls due while the activity is paused and is held until resume, which
        // disconnects at once.
        host.controller.pause();
        run(21);
        assertTrue(VpnStatus.isConnected());
        host.controller.resume();
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void theProtocolRadiosStoreTheTypeAndRefuseAChangeWhileAVpnIsActive() throws Exception {
        tapConnect(R.id.XD_TUNNEL_RadioBtn, "Down");
        assertEquals("xd_tunnel", activity.prefs.sharedPrefs.getString("VpnType", ""));
        run(4);
        // Changing the radio while the attempt is active is refused with a toast, and both the
        // stored type and the checked radio stay xd_tunnel.
        view(R.id.XD_RAY_RadioBtn).performClick();
        assertTrue(ShadowToast.showedToast("Disconnect VPN and Try Again"));
        assertEquals("xd_tunnel", activity.prefs.sharedPrefs.getString("VpnType", ""));
        assertEquals(R.id.XD_TUNNEL_RadioBtn, ((RadioGroup) view(R.id.Choose_VpnType)).getCheckedRadioButtonId());
    }

    @Test
    public void aServerWithoutTheTypesTunnelEntryOrWithAFailedPingDrawsAnother() throws Exception {
        api.only("No SH entry", "Ping fails", "Local A");
        start();
        JSONArray servers = new JSONArray(host.prefs().getString("server_list", "")); // Local A, No SH entry, Ping fails
        // Until the first ping has failed, the list holds no server that connects.
        storeServers(servers.get(1), servers.get(2));
        ShadowVpnService.setPrepareResult(null);
        view(R.id.XD_SH_RadioBtn).performClick();
        view(R.id.Connection_VPN_Manager).performClick();
        // Ping fails passes the entry check, so its data_tunnel is stored before its ping fails.
        runUntil(() -> host.prefs().contains("data_tunnel"), 3);
        assertEquals(servers.getJSONObject(2).getString("data_tunnel"), host.prefs().getString("data_tunnel", ""));
        // Swapping in a list that holds Local A lets a later draw succeed with Local A's
        // data_tunnel.
        storeServers(servers.get(1), servers.get(0));
        runUntil(() -> "connected".equals(activity.connectionState), 30);
        assertEquals(servers.getJSONObject(0).getString("data_tunnel"), host.prefs().getString("data_tunnel", ""));
        assertTrue(VpnStatus.isConnected());
    }

    @Test
    public void aListWithoutTheTypesTunnelEntryOrItsCheckPingRestartsAfterTenDraws() throws Exception {
        // "No SH entry" has no xd_sh entry, and here its xd_tunnel entry loses CheckPing too
        api.answer.getJSONArray("server_list").getJSONObject(1).getJSONObject("data_tunnel").getJSONObject("xd_tunnel").remove("CheckPing");
        tapConnect(R.id.XD_SH_RadioBtn, "No SH entry");
        // With no usable server, ten draws end in restartApp, seen here as Exit within 2 s, and
        // the status reads Try Again.
        assertThrows(Exit.class, () -> run(2));
        assertEquals("Try Again", ((TextView) view(R.id.TXT_ping_details)).getText().toString());
        start(); // the restart, with the VPN permission granted
        view(R.id.XD_TUNNEL_RadioBtn).performClick();
        view(R.id.Connection_VPN_Manager).performClick();
        // xd_tunnel fails the same way, because the entry's CheckPing was removed.
        assertThrows(Exit.class, () -> run(2));
        assertEquals("Try Again", ((TextView) view(R.id.TXT_ping_details)).getText().toString());
    }

    private void storeServers(Object... servers) {
        // commit writes synchronously, so the app's next read already sees the new list.
        host.prefs().edit().putString("server_list", new JSONArray(Arrays.asList(servers)).toString()).commit();
    }

    @Test
    public void theBusyButtonIgnoresTaps() throws Exception {
        api.only("Local A");
        start();
        ShadowVpnService.setPrepareResult(null); // granted: a tap past the lock would search and start
        int started = host.startedServices();
        // Half alpha is the busy mark: the tap is ignored, so within 30 s no service starts and
        // the status text stays disconnected.
        view(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        view(R.id.Connection_VPN_Manager).performClick();
        runUntil(() -> host.startedServices() > started, 30);
        assertEquals(started, host.startedServices());
        assertEquals("disconnected", activity.connectionState);
        assertEquals("disconnected", ((TextView) view(R.id.TXT_ping_details)).getText().toString());
    }

    @Test
    public void aPauseWhileConnectingTearsTheAttemptDownFromTheThirdLaunch() throws Exception {
        tapConnect(R.id.XD_TUNNEL_RadioBtn, "Down");
        run(4);
        // On an early launch a pause leaves the attempt running.
        host.controller.pause();
        assertEquals("connecting", activity.connectionState);
        host.controller.resume();
        // Once open_main_app reaches 3, a pause tears the attempt down and the VPN is no longer
        // active.
        host.prefs().edit().putInt("open_main_app", 3).commit();
        host.controller.pause();
        assertEquals("disconnected", activity.connectionState);
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void aRayConfigThatImportsNothingToastsTheFailure() throws Exception {
        // The ray config of Bad ray config imports nothing, so within 3 s the failure toast shows.
        tapConnect(R.id.XD_TUNNEL_RadioBtn, "Bad ray config");
        run(3);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_failure)));
    }
}
