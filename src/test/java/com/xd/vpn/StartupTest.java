/*
 * Robolectric tests of what the app does at startup against local API servers. They cover the
 * initialize request and the settings it stores, falling back across several API addresses, the
 * cap on attempts, the open-app message shown by launch count and the update dialog. launch takes
 * one or more API addresses that the app tries in order, while start uses the shared api server. A
 * second ApiServer or a closed port serves as an address that fails.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import de.rabbit.vpn.R;
import localapi.ApiServer;

public class StartupTest extends AppTest {
    @Test
    public void startUpStoresSettingsAndShowsTheMainScreen() throws Exception {
        start();
        // The first request to the server carries the command "initialize".
        assertEquals("initialize", api.initializeRequests.get(0).get("command"));
        // The server list is stored as a JSON array string, and the local server's answer holds
        // five servers.
        assertEquals(5, new JSONArray(activity.prefs.sharedPrefs.getString("server_list", "")).length());
        assertEquals("local-interstitial", activity.prefs.sharedPrefs.getString("InterstitialUnitId", ""));
        assertEquals(View.VISIBLE, view(R.id.XD_RAY_RadioBtn).getVisibility());
        // The SH type is checked by default while the RAY button is also shown.
        assertEquals(R.id.XD_SH_RadioBtn, ((RadioGroup) view(R.id.Choose_VpnType)).getCheckedRadioButtonId());
        assertEquals(View.GONE, view(R.id.linear_splash).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.linear_main).getVisibility());
        assertEquals("disconnected", ((TextView) view(R.id.TXT_ping_details)).getText().toString());
    }

    @Test
    public void aFailingDomainFallsToTheNext() throws Exception {
        // Binding to port 0 takes a free port from the system, and closing the socket leaves
        // nothing listening there, so a connection to the first address is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The refused address comes first, so the single initialize request seen by api shows the
        // app moved on to the second address.
        launch("http://127.0.0.1:" + closedPort + "/api", api.url());
        run(12);
        assertEquals(1, api.initializeRequests.size());
        assertEquals(View.VISIBLE, view(R.id.linear_main).getVisibility());
    }

    @Test
    public void aNonSuccessAnswerToastsItsBodyAndMovesOn() throws Exception {
        // A second server that answers with result "error" shows its body as a toast. The app then
        // moves to the next address, and the server list comes from the good server's answer.
        ApiServer busy = server();
        busy.answer.put("result", "error").put("body", "Server is busy");
        launch(busy.url(), api.url());
        run(12);
        assertTrue(ShadowToast.showedToast("Server is busy"));
        assertEquals(1, api.initializeRequests.size());
        assertEquals(5, new JSONArray(activity.prefs.sharedPrefs.getString("server_list", "")).length());
    }

    @Test
    public void theAttemptsEndAfterSix() throws Exception {
        // Every answer fails, so the app keeps retrying until its limit.
        api.answer.put("result", "error").put("body", "Server is busy");
        launch(api.url());
        // The test waits until at least six requests arrive, then waits 0.5 more, so a seventh
        // attempt would show up in the exact count of six.
        runUntil(() -> api.initializeRequests.size() >= 6, 13);
        run(0.5);
        assertEquals(6, api.initializeRequests.size());
    }

    @Test
    public void theOpenMessageShowsOnEveryThirdLaunchAndOnlyOnce() throws Exception {
        // The host is created before start so its preferences can be set before the activity reads
        // them.
        host = new localapi.AppHost(api.url());
        // The stored open count is 1 before this launch, and no message dialog appears.
        host.prefs().edit().putInt("open_main_app", 1).commit();
        start();
        Dialog first = latestDialog();
        // Passes whether no dialog was shown at all or the latest dialog is not a message dialog.
        assertFalse(first != null && first.findViewById(R.id.TXT_content) != null);
        host.prefs().edit().putInt("open_main_app", 2).commit();
        start();
        // With a stored count of 2, this launch shows the server's open message.
        assertEquals("Thanks for using the app!", ((TextView) view(latestDialog(), R.id.TXT_content)).getText().toString());
        Dialog shown = latestDialog();
        host.prefs().edit().putInt("open_main_app", 5).commit();
        start();
        // With a stored count of 5, the latest dialog is still the earlier message, so no second
        // message was shown.
        assertEquals(shown, latestDialog());
    }

    @Test
    public void aNewerVersionShowsAnUpdateDialogThatAForcedUpdateKeepsOpen() throws Exception {
        // A server version of 2 with update_force set shows an update dialog with an update button
        // that stays showing and cannot be cancelled.
        api.answer.put("last_version", 2).put("update_force", true);
        start();
        Dialog dialog = latestDialog();
        assertNotEquals(null, view(dialog, R.id.BTN_update));
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
