/*
 * Robolectric tests that drive MainActivity's screens and dialogs: the network and VPN checks at
 * startup, the language list, the options menu, the rate dialog, the notification permission, back
 * presses, the custom toast and pausing during a connection. Each test first sets device state or
 * the local API server's answer map. It then launches or starts the activity and clicks views
 * found through the AppTest helpers. It checks the outcome in shared preferences, in the intents
 * the activity started, in toasts and in the latest dialog. run and runUntil give the activity's
 * posted and background work time to finish before a check is read.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.willy.ratingbar.ScaleRatingBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import de.blinkt.openvpn.core.VpnStatus;
import de.rabbit.vpn.R;

public class ScreensTest extends AppTest {
    /** Sets the device's network of this type, named as Android names it. */
    private static void network(int type, String name, boolean connected) {
        // Both the detailed and the plain state follow the connected flag, with subtype 0 and the
        // network marked available even when it is disconnected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The type name is written straight into the field that NetworkInfo.getTypeName returns,
        // so code that compares it with "WIFI", "MOBILE" or "VPN" sees the name given here.
        ReflectionHelpers.setField(info, "mTypeName", name);
        // The shadow keeps one NetworkInfo per type, so each call replaces only this type and
        // leaves the others as earlier calls set them.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }

    /**
     * Throws ClassCastException if the id is not a TextView in that dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /**
     * Reads EXTRA_INTENT from the next started activity, where a chooser carries the intent it
     * wraps, so the share text and stream can be checked on the inner intent.
     */
    private Intent sharedIntent() {
        return nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * With WiFi and mobile both down, the startup stops at a dialog that cannot be cancelled. Its
     * retry button finishes the activity and starts MainActivity again, and the API server never
     * receives an initialize request.
     */
    @Test
    public void withoutANetworkTheWifiDialogsRetryRestartsTheActivity() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        launch(api.url());
        run(3);
        Dialog dialog = latestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        view(dialog, R.id.BTN_RetryVpn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // An empty request list shows that the missing network halts startup before any call to
        // the server.
        assertTrue(api.initializeRequests.isEmpty());
    }

    /**
     * An active VPN network next to WiFi brings up a dialog whose settings button opens the system
     * VPN settings and whose retry button restarts MainActivity. A second launch with the same VPN
     * still up goes on to initialize.
     */
    @Test
    public void anotherVpnAtStartShowsTheVpnDialogOnlyOnce() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        network(ConnectivityManager.TYPE_VPN, "VPN", true);
        launch(api.url());
        run(2);
        Dialog dialog = latestDialog();
        view(dialog, R.id.XD_BTN_SettingsVpn).performClick();
        assertEquals("android.net.vpn.SETTINGS", nextStartedActivity().getAction());
        view(dialog, R.id.XD_BTN_RetryVpn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(api.initializeRequests.isEmpty());
        launch(api.url());
        run(12);
        // The latest dialog is still the first one, so the second launch showed no new VPN dialog,
        // and the single initialize request proves it got past the check.
        assertEquals(dialog, latestDialog());
        assertEquals(1, api.initializeRequests.size());
    }

    /**
     * Picking "Deutsch" from the first-run list stores "de" and restarts the app, which surfaces
     * here as an Exit thrown from the click. The next start sends that language to the server and
     * shows German texts on the main screen and in the menu.
     */
    @Test
    public void theChosenLanguageIsFetchedAndTranslatesTheScreens() throws Exception {
        // This answer flag is what makes the language list appear when the activity starts.
        api.answer.put("ShowLangList_WhenOpenAppFirstTime", true);
        start();
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deutsch", languages.getListView().getAdapter().getItem(1));
        assertThrows("restartApp", Exit.class, () -> shadowOf(languages).clickOnItem(1));
        assertEquals("de", activity.prefs.sharedPrefs.getString("lang", ""));
        start();
        // Index 1 is the initialize request of the second start, because the first start made
        // request 0.
        assertEquals("de", api.initializeRequests.get(1).get("lang"));
        assertEquals("getrennt", ((TextView) view(R.id.TXT_ping_details)).getText().toString());
        assertEquals("XD SH", ((TextView) view(R.id.XD_SH_RadioBtn)).getText().toString());
        view(R.id.linearMenu).performClick();
        assertEquals("Mitteilung", ((TextView) ((android.view.ViewGroup) view(latestDialog(), R.id.parent_notification)).getChildAt(0)).getText().toString());
        // The language flag image is loaded in the background, so the test waits up to 5 for a
        // drawable to appear.
        runUntil(() -> ((ImageView) view(R.id.IMG_Language)).getDrawable() != null, 5);
        assertNotNull(((ImageView) view(R.id.IMG_Language)).getDrawable());
    }

    /**
     * The only language in the list has a symbol and a name but no image field, so the flag view
     * must stay empty.
     */
    @Test
    public void aLanguageWithoutAnImageLoadsNone() throws Exception {
        api.answer.put("lang_list", new JSONArray().put(new JSONObject().put("symbol", "en").put("name", "English")));
        start();
        // run(3) gives any image load time to finish, so the null drawable is not just a load that
        // is still pending.
        run(3);
        assertNull(((ImageView) view(R.id.IMG_Language)).getDrawable());
    }

    /**
     * Walks the options menu. The notification row shows the server's message. The three share
     * rows send the download link, the Play Store link and a copy of the installed APK. The
     * privacy row opens the server's privacy page.
     */
    @Test
    public void theOptionsMenuShowsTheNotificationSharesAndOpensThePrivacyPage() throws Exception {
        start();
        view(R.id.linearMenu).performClick();
        view(latestDialog(), R.id.parent_notification).performClick();
        assertEquals("Welcome to the local test server.", text(latestDialog(), R.id.TXT_content));

        view(R.id.linearMenu).performClick();
        view(latestDialog(), R.id.parent_share).performClick();
        Dialog share = latestDialog();
        view(share, R.id.linear_DownloadLink).performClick();
        String base = api.url().replace("/api", "");
        // The share text is the description, a line of "===", then the link, separated by
        // newlines.
        assertEquals("A fast and free VPN\n===\n" + base + "/download", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        view(share, R.id.linear_PlayStoreLink).performClick();
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).endsWith("\n===\nhttps://play.google.com/store/apps/details?id=de.rabbit.vpn"));

        view(share, R.id.linear_ApkFile).performClick();
        Uri stream = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.rabbit.vpn.provider", stream.getAuthority());
        // The shared APK is a copy under the external cache's ExtractedApk/vpn.apk, checked by
        // comparing its length with the installed sourceDir file.
        assertEquals(new File(activity.getApplicationInfo().sourceDir).length(), new File(activity.getExternalCacheDir(), "ExtractedApk/vpn.apk").length());

        view(R.id.linearMenu).performClick();
        view(latestDialog(), R.id.parent_privacy).performClick();
        // The privacy row opens a view intent whose data is the base address plus "/privacy".
        assertEquals(Uri.parse(base + "/privacy"), nextStartedActivity().getData());
    }

    /**
     * After a connection succeeds, the rate dialog follows. Five stars store "rate" and open the
     * app's Play Store page, and calling the connection dialog's dismiss listener again afterwards
     * shows no new dialog.
     */
    @Test
    public void theRateDialogFollowsTheConnectionDialogAndFiveStarsOpenTheStore() throws Exception {
        api.only("Local A");
        start();
        // A null prepare result means VpnService.prepare reports consent as already given, so the
        // connect click goes ahead without the system consent screen.
        ShadowVpnService.setPrepareResult(null);
        view(R.id.Connection_VPN_Manager).performClick();
        runUntil(() -> "connected".equals(activity.connectionState), 30);
        // Extra time after the connection so the rate dialog has appeared before it is read as the
        // latest dialog.
        run(17.5);
        Dialog rate = latestDialog();
        ((ScaleRatingBar) view(rate, R.id.ratingBar)).setRating(5);
        view(rate, R.id.bt_send_review).performClick();
        assertTrue(activity.prefs.sharedPrefs.getBoolean("rate", false));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=de.rabbit.vpn"), nextStartedActivity().getData());
        // The listener is called directly with a null dialog, and the latest dialog staying the
        // rate dialog shows no second one was opened.
        new ConnectionDialogDismissListener(activity).onDismiss(null);
        assertEquals(rate, latestDialog());
    }

    /**
     * Sending with no stars only toasts and keeps the dialog open. Sending three stars thanks the
     * user, closes the dialog and leaves "rate" false.
     */
    @Test
    public void noStarAsksToChooseAndALowRatingThanksAndCloses() throws Exception {
        start();
        activity.showRateDialog();
        Dialog rate = latestDialog();
        view(rate, R.id.bt_send_review).performClick();
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());
        ((ScaleRatingBar) view(rate, R.id.ratingBar)).setRating(3);
        view(rate, R.id.bt_send_review).performClick();
        assertEquals("Thanks :(", ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isShowing());
        assertFalse(activity.prefs.sharedPrefs.getBoolean("rate", false));
    }

    /**
     * The notification permission is requested with code 112. After one denial, a pause and resume
     * asks again with a new request. After the second denial, a pause and resume leaves the last
     * request unchanged.
     */
    @Test
    public void theNotificationPermissionIsAskedUntilRefusedTwice() throws Exception {
        start();
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, first.requestCode);
        activity.onRequestPermissionsResult(112, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result writes the deny counter as 0, read with a default of -1 so that a
        // missing key would fail.
        assertEquals(0, activity.prefs.sharedPrefs.getInt("deny_POST_NOTIFICATIONS", -1));
        activity.onRequestPermissionsResult(112, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // A pause and resume pair is what triggers the next permission request.
        host.controller.pause().resume();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        activity.onRequestPermissionsResult(112, asked, new int[]{PackageManager.PERMISSION_DENIED});
        host.controller.pause().resume();
        // The same request object as before means no new request was made after the second denial.
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * The first back press only toasts. After run(2.1) that press has lapsed, so the next press
     * toasts again instead of exiting. The press right after it finishes the activity.
     */
    @Test
    public void backTwiceWithinTwoSecondsExitsAndASingleBackOnlyToasts() throws Exception {
        start();
        activity.onBackPressed();
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        run(2.1);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * showToast makes the xd_toast view visible with the given body, and a tap on it hides it.
     */
    @Test
    public void theCustomToastShowsTitleAndBodyAndHidesWhenTapped() throws Exception {
        start();
        activity.showToast("success", 5000, "Title", "Body");
        assertEquals(View.VISIBLE, view(R.id.xd_toast).getVisibility());
        assertEquals("Body", ((TextView) view(R.id.TXT_body)).getText().toString());
        view(R.id.xd_toast).performClick();
        // Time for the hide to complete before the visibility is read as GONE.
        run(1.1);
        assertEquals(View.GONE, view(R.id.xd_toast).getVisibility());
    }

    /**
     * While the connection dialog is up, a pause with adShown set keeps the VPN connected. A pause
     * without it stops the VPN, closes the dialog and moves the state away from "connected".
     */
    @Test
    public void aPauseDuringTheConnectionDialogTearsDownUnlessAnAdCausedIt() throws Exception {
        api.only("Local A");
        start();
        ShadowVpnService.setPrepareResult(null);
        view(R.id.Connection_VPN_Manager).performClick();
        runUntil(() -> "connected".equals(activity.connectionState), 30);
        Dialog connection = latestDialog();
        // adShown is set by hand to act as though an interstitial caused the pause.
        activity.adShown = true;
        host.controller.pause().resume();
        assertTrue(VpnStatus.isConnected());
        activity.adShown = false;
        // A pause alone, with no resume, is enough to tear the connection down.
        host.controller.pause();
        assertFalse(VpnStatus.isVPNActive());
        assertFalse(connection.isShowing());
        assertNotEquals("connected", activity.connectionState);
    }
}
