/*
 * Base class for Robolectric tests of MainActivity. Each test gets fresh process-wide state, a
 * local API server that is closed afterwards, and helpers to launch the app, advance time and look
 * up views and dialogs. Two shadows replace the Play update side: the factory returns the shared
 * FakeAppUpdateManager, and starting a flow only records its request code. A security manager
 * turns System.exit into a thrown Exit so that restarts can be observed. Setup resets VPN status,
 * the store, the recorded flows and connectStartTime before any launch.
 */
package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.VpnStatus;
import localapi.ApiServer;
import localapi.AppHost;

/** Runs MainActivity against API stand-ins, with the host's part of AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.StoreUpdates.class, AppTest.StoreFlows.class})
public abstract class AppTest {
    /** The Play Store's update side: the library's own fake. */
    static FakeAppUpdateManager store;

    @Implements(AppUpdateManagerFactory.class)
    public static class StoreUpdates {
        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Returns the fake that resetProcessState last created, so UpdateChecker in the app
            // talks to the test's store.
            return store;
        }
    }

    /** The update flow screen: notes the request code of each flow started. */
    @Implements(FakeAppUpdateManager.class)
    public static class StoreFlows {
        static final Deque<Integer> flows = new ArrayDeque<>();

        @Implementation
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
            // Records instead of opening a screen, so a test can read codes such as 124 in the
            // order the flows started.
            flows.add(requestCode);
            return true;
        }
    }

    // Every server made through server() is kept here so that stop closes them all, including
    // extra ones a test creates.
    final List<ApiServer> servers = new ArrayList<>();
    ApiServer api;
    AppHost host;
    MainActivity activity;

    /**
     * restartApp ends the process: here exit throws this instead, an Error that no catch of the
     * app stops, so that a test can see it.
     */
    static class Exit extends Error {
        Exit(int status) {
            super("restartApp: exit " + status);
        }
    }

    @SuppressWarnings("removal")
    static final SecurityManager exitGuard = new SecurityManager() {
        // Allows every other permission, so installing this manager changes nothing except exit.
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new Exit(status);
        }
    };

    @Before
    @SuppressWarnings("removal")
    public void resetProcessState() throws Exception {
        // Installed before any launch, so an exit during launch or run already throws Exit.
        System.setSecurityManager(exitGuard);
        // VpnStatus is static, so a connected state left by an earlier test is reset to not
        // connected.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        StoreFlows.flows.clear();
        // Also static; clearing it keeps an earlier test's start time from triggering a connect
        // timeout.
        MainActivity.connectStartTime = null;
        api = server();
    }

    @After
    @SuppressWarnings("removal")
    public void stop() {
        System.setSecurityManager(null);
        // host is null when a test never launched, and an activity that is already destroyed is
        // not destroyed again.
        if (host != null && host.controller != null && !activity.isDestroyed()) host.controller.destroy();
        servers.forEach(ApiServer::close);
    }

    ApiServer server() throws Exception {
        ApiServer server = new ApiServer();
        servers.add(server);
        return server;
    }

    /** Launches MainActivity pointed at these API addresses, with the settings given before. */
    MainActivity launch(String... apiUrls) throws Exception {
        // The host is built only once per test, so a later launch, such as a restart, reuses the
        // first URLs and the stored settings.
        if (host == null) host = new AppHost(apiUrls);
        activity = host.launch();
        return activity;
    }

    /** Launches against the default stand-in and lets the splash run out. */
    MainActivity start() throws Exception {
        launch(api.url());
        run(12);
        return activity;
    }

    void run(double seconds) throws InterruptedException {
        // Seconds become whole milliseconds, e.g. 15.2 becomes 15200 and 0.1 becomes 100.
        host.run(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Lets time pass until the condition holds, at most this long. */
    void runUntil(BooleanSupplier condition, double seconds) throws InterruptedException {
        // Checks in 0.1 s steps, seconds × 10 of them, so 30 s allows up to 300 steps; it returns
        // quietly on timeout, so callers assert afterwards.
        for (int step = 0; step < seconds * 10 && !condition.getAsBoolean(); step++) run(0.1);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    static <T extends View> T view(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    static Dialog latestDialog() {
        // The last dialog shown, which may be an older one if no new dialog opened.
        return ShadowDialog.getLatestDialog();
    }

    Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
