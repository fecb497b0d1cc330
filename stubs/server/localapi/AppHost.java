// The host's part that Robolectric leaves out, for the tests and the start command: it points the
// app's api_domains setting at API stand-ins, binds the OpenVPN service stand-in, runs the service
// intents that the app starts (one instance a service, as Android keeps them), and lets time pass on
// the main looper while the app's worker threads answer in real time.
package localapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.xd.vpn.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.core.OpenVPNService;

public class AppHost {
    private static boolean picassoReady;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    public ActivityController<MainActivity> controller;

    /** Points the app at these API addresses (api_domains, tried in order). */
    public AppHost(String... apiUrls) throws Exception {
        List<String> domains = new ArrayList<>();
        for (String url : apiUrls) domains.add(ApiServer.encryptDomain(url));
        prefs().edit().putString("api_domains", String.join(",", domains)).commit();
        if (!picassoReady) Robolectric.setupContentProvider(PicassoProvider.class);
        picassoReady = true;
        ServiceController<OpenVPNService> vpn = service(OpenVPNService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                vpn.get().onBind(new Intent(app, OpenVPNService.class)));
    }

    public android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Creates, starts and resumes MainActivity. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Lets this much time pass on the main looper, running started services on the way. */
    public void run(Duration time) throws InterruptedException {
        // A device's main looper keeps real time, but here each 100 ms of looper time costs a 10
        // ms sleep, so run of 13 s sleeps about 1.3 s while the worker threads answer.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
        }
    }

    /** How many service starts this host has run. */
    public int startedServices() {
        return startId;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(String className) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(className);
        if (!services.containsKey(className)) services.put(className, Robolectric.buildService(type).create());
        return (ServiceController<T>) services.get(className);
    }

    /**
     * Robolectric only records startService intents, so each one is run here with a rising start
     * id on the one controller kept for its class, as Android sends further starts to the live
     * instance.
     */
    private void runStartedServices() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            // Robolectric lists ServiceHelper's bind among the started services: it is no start.
            if (intent.filterEquals(new Intent(app, OpenVPNService.class)) && intent.getExtras() == null) continue;
            try {
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
