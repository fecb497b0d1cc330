/*
 * Runs the main screen of a VPN client. At start it posts an "initialize" request to one of
 * several encrypted API domains, saves the returned server list, ad unit ids, protocol switches
 * and translations in preferences, then swaps the splash for the main layout. A connect tap gets
 * VPN permission, picks a random server, decrypts its tunnel data, may ping its host on a worker
 * thread, loads the OpenVPN profile and ray configs, and starts either the XD_TUNNEL service or a
 * VPN through prepareVpn and onActivityResult. The UI setters, lifecycle callbacks and ad helpers
 * share connectionState, lifecycleState and resumed. A loop that polls every 2.5 s cancels a
 * connect that stays "connecting" for 20 s, and interstitial and native ads are loaded and shown
 * at several steps when the ShowAds_WhenVpnDisabled setting allows.
 */
package com.xd.vpn;

import com.androidnetworking.interfaces.StringRequestListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.tencent.mmkv.MMKV;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import de.rabbit.vpn.R;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;

import androidx.core.app.ActivityCompat;

import servicehelper.ServiceHelper;

import vpnbase.BaseVpnActivity;

import vpncontrol.VpnController;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;
import v2ray.ang.viewmodel.MainViewModel;

/**
 * Activity that owns the connect button, the dialogs, the server handshake and the ad calls; other
 * classes reach the live screen through the static instance that onCreate sets.
 */
public class MainActivity extends BaseVpnActivity {
    /**
     * Set to the newest activity in onCreate and left set by onDestroy, so getInstance can return
     * a destroyed screen until another onCreate replaces it.
     */
    private static MainActivity instance;
    /**
     * Encrypted API endpoints that nextFallbackDomain decrypts one at a time while no VPN is up; a
     * non-empty api_domains setting replaces this array in onCreate.
     */
    private String[] domainList;
    /**
     * Encrypted endpoints used instead of domainList while any VPN network is connected; each list
     * keeps its own rotating index.
     */
    private String[] vpnDomainList;
    /**
     * Preferences wrapper that supplies sharedPrefs, editor, the translation helpers and the key
     * holder used by every decrypt call in this class.
     */
    public AppPrefs prefs;
    private LinearLayout splashLayout;
    private LinearLayout mainLayout;
    /**
     * Status line under the connect button that shows the translated connectionState or a progress
     * text such as "finding server".
     */
    private TextView pingDetailsText;
    /**
     * Loaded interstitial ad; while it is non-null, showInterstitial can show it, and
     * loadInterstitial shows it again instead of loading unless override is true.
     */
    InterstitialAd interstitialAd;
    /**
     * Set to true when showInterstitial shows an ad; onPause reads it to decide whether leaving
     * during the connection dialog should tear the connection down.
     */
    boolean adShown = false;
    /**
     * True from the first onResume and false again only in onDestroy; onPause does not clear it.
     * It gates the interstitial helpers and onVpnConnected.
     */
    public boolean resumed = false;
    /**
     * Counts onResume calls; when it reaches maxResumeCount (10), onResume calls restartApp.
     */
    private int resumeCount = 0;
    private int maxResumeCount = 10;
    private ImageView disconnectIcon;
    private ImageView connectIcon;
    private ImageView connectingIcon;
    private RadioGroup vpnTypeGroup;
    MainViewModel mainViewModel;
    private BottomSheetDialog disconnectDialog;
    private BottomSheetDialog connectionDialog;
    /**
     * Set by patchAdMetaData before it does its work, so the ad metadata patch and
     * MobileAds.initialize run at most once per activity.
     */
    private boolean metaDataPatched = false;
    /**
     * IP of the server from the last connectWithConfig; saved as real_ip when the connection
     * dialog opens and sent with the err_ip report after a timed-out connect.
     */
    private String publicIp = "203.0.113.90";
    /**
     * Written as "connected", "connecting" or "disconnected" by the three state setters and read
     * by the timeout loop, onConnectClick and onPause; its text, translated, is also what the
     * status line shows.
     */
    public String connectionState = "disconnect";
    /**
     * Set when the delayed disconnect fires while the activity is paused, so that onResume
     * finishes the disconnect once the screen is back.
     */
    private boolean disconnectPending = false;
    LinearLayout toastView;
    /**
     * "resume" or "pause"; the ping callbacks and disconnectIfResumed read it to decide whether to
     * go on or to tear down.
     */
    private String lifecycleState = "resume";
    /**
     * Spins one full turn around the view's centre; onCreate sets a 1 s duration and infinite
     * repeat, showConnectingUi starts it and the other two UI states cancel it.
     */
    private RotateAnimation spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Start stamp for the connect timeout; null means the next tick of startConnectTimeoutCheck
     * stamps the current time instead of measuring against it.
     */
    public static Date connectStartTime;

    /**
     * Disables the toast so further taps are ignored, runs the two-stage slide-out, and hides it
     * again after 1 s, by which time both stages (300 ms + 200 ms) have ended.
     */
    private void hideToast() {
        toastView.setEnabled(false);
        animateToastOut();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastView.setVisibility(View.GONE);
                }
            }, 1000); // Wait for the slide-out animation to complete
    }

    /**
     * Stops both VPN stacks, then drops the handler's pending 15 s and 17 s runnables, so
     * showCloseButton and onConnectedDialog never run against the dismissed dialog.
     */
    private void closeConnectionDialog(Handler handler, View v) {
        disconnectVpn();
        try {
            XD_TUNNEL.getInstance().stop();
        } catch (Exception ignored) {
        }
            handler.removeCallbacksAndMessages(null); // Cancel all pending Runnables
            connectionDialog.dismiss();
    }

    /**
     * Opens the full-screen, non-cancelable connection dialog. At 15 s it shows the close button
     * and an ad, and at 17 s onConnectedDialog closes it; both runnables share one handler, which
     * lets the close button cancel them.
     */
    private void showConnectionDialog() {
        // Returns early because showing a dialog for a finishing activity would fail.
        if (isFinishing()) return;

        connectionDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        connectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionDialog.setContentView(R.layout.dialog_connection_checker);
        connectionDialog.setCancelable(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(connectionDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        final Handler handler = new Handler();
        // The close button stays hidden for the first 15 s.
        handler.postDelayed(this::showCloseButton, 15000);
        handler.postDelayed(this::onConnectedDialog, 17000);
        // Loads an interstitial without forcing, so one that is already loaded is shown at once.
        loadInterstitialOnUi(false);
        // Saves the IP from the last connectWithConfig under real_ip as the dialog opens.
        prefs.editor.putString("real_ip", publicIp).apply();
        connectionDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> closeConnectionDialog(handler, v));

        // The listener class takes this activity, so its dismiss handling can reach the activity's
        // state.
        connectionDialog.setOnDismissListener(new ConnectionDialogDismissListener(this));
        prefs.translateViews(connectionDialog.findViewById(R.id.parent));
        connectionDialog.show();
        // Full-screen size is applied after show(), once the dialog window exists.
        connectionDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Returns the activity that onCreate stored last, or null before the first onCreate.
     */
    public static MainActivity getInstance() {
        return instance;
    }
    /**
     * Filled from PackageInfo in onCreate; sent as "version" in every server request and compared
     * by startUpdateFlow with the Play update's version.
     */
    public static int versionCode;
    public static String packageName;

    private void closeDisconnectDialog(View v) {
        disconnectDialog.dismiss();
    }

    /**
     * Runs 20 s after a disconnect is confirmed. When the screen is paused, for example behind an
     * interstitial, the disconnect is deferred to onResume through disconnectPending rather than
     * touching the dialog now.
     */
    private void disconnectIfResumed() {
        if (lifecycleState.equals("resume")) {
            disconnectPending = false;
            disconnectVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception ignored) {
            }
            setDisconnectedState();
                disconnectDialog.dismiss();
            showInterstitialOnUi(0);
        } else {
            // onResume checks this flag and performs the same disconnect, dismiss and ad steps.
            disconnectPending = true;
        }
    }

    /**
     * Key used to look up this protocol in the decrypted tunnel data; ray reads the xd_tunnel
     * entry, matching startVpnService, which starts XD_TUNNEL with type xd_tunnel for ray. For
     * example "xd_ray" gives "xd_tunnel" and "xd_sh" gives "xd_sh".
     */
    private String getTunnelVpnType() {
        return vpnType.equals("xd_ray") ? "xd_tunnel" : vpnType;
    }

    /**
     * Works only while connected; otherwise the tap leaves the dialog as it was. The actual
     * disconnect runs 20 s later, while interstitials are tried at 0, 2, 6, 10 and 15 s, and the
     * dialog turns into a non-cancelable progress view so it can't be closed before then.
     */
    private void onDisconnectConfirm(View v) {
        if (isVpnConnected()) {
            final Handler handler = new Handler();
            // The 20 s delay gives the ad calls below time to run before disconnectIfResumed stops
            // the VPN.
            handler.postDelayed(this::disconnectIfResumed, 20000);
            showInterstitialOnUi(0);
            loadInterstitialOnUi(false);
            showInterstitialOnUi(2000);
            showInterstitialOnUi(6000);
            showInterstitialOnUi(10000);
            showInterstitialOnUi(15000);
            disconnectDialog.setCancelable(false);
            disconnectDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
            disconnectDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
            ((TextView) disconnectDialog.findViewById(R.id.del_title_txt)).setText(prefs.translate("Disconnecting"));
            disconnectDialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            disconnectDialog.findViewById(R.id.disconnect_alert).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the next decrypted API domain, or null after maxDomainAttempts (6) calls; a null
     * stops the initServer retry chain. Both lists share the domainAttempts counter but keep
     * separate indices.
     */
    private String nextFallbackDomain() {

        String domain = null;

        // A connected VPN, this app's or another, switches to vpnDomainList.
        if (isVpnConnected() || hasVpnTransport()) {
            Log.e("#####->", "Used VPN DOMAIN");
            Log.e("--->", "DOMAIN VPN ENABLED");

            // With six attempts already used the result is null, whichever list would have been
            // used.
            if (domainAttempts >= maxDomainAttempts) {
                domain = null;
            } else {
                domainAttempts++;

                // Both keys come from the prefs key holder; only the list entry differs between
                // calls.
                domain = CryptoUtil.decrypt(prefs.keys.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")), vpnDomainList[vpnDomainIndex], prefs.keys.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")));

                // Wraps around: with five entries, index 4 goes back to 0, so the domains repeat
                // in order until the attempt limit.
                if (vpnDomainIndex < vpnDomainList.length - 1) {
                    vpnDomainIndex++;
                } else {
                    vpnDomainIndex = 0;
                }
            }
        } else {
            Log.e("#####->", "Used NORMAL DOMAIN");
            Log.e("--->", "DOMAIN");

            if (domainAttempts >= maxDomainAttempts) {
                domain = null;
            } else {
                domainAttempts++;

                domain = CryptoUtil.decrypt(prefs.keys.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")), domainList[domainIndex], prefs.keys.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")));

                if (domainIndex < domainList.length - 1) {
                    domainIndex++;
                } else {
                    domainIndex = 0;
                }
            }
        }

        return domain;
    }

    /**
     * Looks through lang_list for the entry whose symbol equals the current lang (default "en")
     * and returns its img URL. It returns the literal text "null" when nothing matches, the list
     * is empty or unset, or parsing fails.
     */
    private String getLanguageImage() {
        try {
            JSONArray languages = new JSONArray(prefs.sharedPrefs.getString("lang_list", ""));
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                if (language.getString("symbol").equals(prefs.sharedPrefs.getString("lang", "en")))
                    return language.getString("img");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Builds a cancelable bottom sheet where close and "no" dismiss it and "ok" runs
     * onDisconnectConfirm; every call replaces the disconnectDialog field that the disconnect path
     * later dismisses.
     */
    private void showDisconnectDialog() {

        disconnectDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(R.layout.dialog_disconnector);
        disconnectDialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(disconnectDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        disconnectDialog.findViewById(R.id.close_dialog).setOnClickListener(this::closeDisconnectDialog);
        disconnectDialog.findViewById(R.id.bt_ok).setOnClickListener(this::onDisconnectConfirm);
        disconnectDialog.findViewById(R.id.bt_no).setOnClickListener(this::closeDisconnectDialog);
        prefs.translateViews(disconnectDialog.findViewById(R.id.parent));
        disconnectDialog.show();
        disconnectDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Current protocol: xd_sh, xd_tunnel or xd_ray, or openvpn when refreshVpnTypeRadios finds all
     * three global switches off; it is reloaded from the VpnType preference.
     */
    private String vpnType = "xd_sh";
    /**
     * Multi-process MMKV store "SETTING"; connectWithConfig clears it and fills it with the
     * server's ray_config_options, and the multi-process mode lets other processes that open the
     * same ID read them.
     */
    private MMKV settingsStore = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE);

    /**
     * Picks one random server from server_list and copies its fields into configObject. Tunnel
     * types then decrypt the data_tunnel and go to a ping check, while other types connect at
     * once. Every failure either draws again, up to maxPingRetries, or restarts the app.
     */
    private void fetchConfig() {
        Log.e("=====>","Getting Config ...");
        // The button is dimmed and disabled here; connectWithConfig enables it again 2 s after it
        // starts.
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        JSONObject configObject = new JSONObject();
        try {
            JSONArray vpnServers = new JSONArray(prefs.sharedPrefs.getString("server_list", ""));
            // Each call draws a new random index, so a retry can land on the same server again.
            JSONObject randomServer = vpnServers.getJSONObject(new Random().nextInt(vpnServers.length()));
            configObject.put("config", randomServer.getString("config"));
            configObject.put("ray_config", randomServer.getString("ray_config"));
            configObject.put("ray_config_options", randomServer.getJSONObject("ray_config_options"));
            configObject.put("ip", randomServer.getString("ip"));
            // Java binds && before ||, so this is true whenever vpnType is xd_tunnel or xd_ray,
            // and for xd_sh only when at least one global switch is on; for openvpn it is false
            // and the plain config is used below.
            if (((prefs.sharedPrefs.getBoolean("global_enable_xd_tunnel", true) || prefs.sharedPrefs.getBoolean("global_enable_xd_sh", true)) || prefs.sharedPrefs.getBoolean("global_enable_xd_ray", true)) && vpnType.equals("xd_sh") || vpnType.equals("xd_tunnel") || vpnType.equals("xd_ray")) {
                // Two layers: CryptoUtil.decrypt with keys built from the prefs key holder joined
                // by ".", then decryptConfig; the resulting JSON holds one object per tunnel type.
                JSONObject dataTunnel = new JSONObject(decryptConfig(CryptoUtil.decrypt(prefs.keys.get4c0a51c7cda8932593d21e274efd1dff(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + prefs.keys.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + prefs.keys.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")), randomServer.getString("data_tunnel"), prefs.keys.get5c61c34891ec5879f6d658a16cf14e99(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + prefs.keys.get92a03cf1fe62000e7ec664610003135c(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + prefs.keys.getfe85113606297a309881305f512359e7(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")))));
                // The decrypted tunnel data must hold an entry for the current tunnel type; if it
                // doesn't, another random server is drawn by calling this method again. Each draw
                // counts toward maxPingRetries, so a list without the entry ends in the restart below.
                if (!dataTunnel.has(getTunnelVpnType()) && ++pingRetries < maxPingRetries) {
                    fetchConfig();
                    return;
                }
                Log.e("----->", "FIND CONFIG");
                try {
                    // Always true when reached, since only the three tunnel types get past the
                    // check above.
                    if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
                        Log.e("====>", "ping");
                        Log.e("====>", randomServer.getString("ip"));
                        // After ten failed tries (pings, draws without the entry, errors below) the
                        // counter is reset and connectWithConfig(null) restarts the process, so the
                        // next try starts with fresh state.
                        if (pingRetries >= maxPingRetries) {
                            pingRetries = 0;
                            pingDetailsText.setText(prefs.translate("Try Again"));
                            connectWithConfig(null);
                        } else {
                            // Saves the chosen server's data_tunnel string, still encrypted,
                            // before the ping thread starts.
                            prefs.editor.putString("data_tunnel", randomServer.getString("data_tunnel")).apply();
                            // The server's CheckPing flag decides whether pingHost runs the system
                            // ping or goes straight on; a missing entry throws and lands in the
                            // catch below.
                            startPingThread(configObject, dataTunnel, dataTunnel.getJSONObject(getTunnelVpnType()).getBoolean("CheckPing"));
                        }
                    } else {
                        connectWithConfig(configObject);
                    }
                } catch (Exception ex) {
                    // Any failure here, such as a missing CheckPing or host key, counts as one try
                    // and draws another server; at maxPingRetries the branch above restarts the
                    // process, which bounds the recursion.
                    Log.e("===========>", "ERROR::::::::::::::" + ex);
                    pingRetries++;
                    fetchConfig();
                }
                return;
            }
            // Reached for openvpn, and for xd_sh when every global switch is off: connect with the
            // server's plain config and skip the ping.
            connectWithConfig(configObject);
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing server field or an unreadable server_list makes connectWithConfig(null)
            // restart the app.
            connectWithConfig(null);
        }
    }

    private static void dismissDialog(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
    }

    /**
     * Maps the checked radio button to a protocol name; any button other than the SH and RAY ones
     * counts as xd_tunnel.
     */
    private String getSelectedVpnType(RadioGroup vpnTypeGroup) {
        RadioButton checkedButton = findViewById(vpnTypeGroup.getCheckedRadioButtonId());
        if (checkedButton.getId() == R.id.XD_SH_RadioBtn)
            return "xd_sh";
        if (checkedButton.getId() == R.id.XD_RAY_RadioBtn)
            return "xd_ray";
        return "xd_tunnel";
    }

    /**
     * A rating above 4 stores rate=true and opens the Play Store page, leaving the dialog open; 0
     * asks for a choice; anything from 1 to 4 thanks and closes the dialog.
     */
    private void onRateSubmit(ScaleRatingBar ratingBar, BottomSheetDialog bottomSheetDialog, View v) {
        if (ratingBar.getRating() > 4) {
            prefs.editor.putBoolean("rate", true).apply();

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } else if (ratingBar.getRating() == 0) {
            Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Whole seconds from date1 to date2, cut toward zero: 25 400 ms gives 25, and a date2 before
     * date1 gives a negative value.
     */
    public static int secondsBetween(Date date1, Date date2) {
        return (int) TimeUnit.MILLISECONDS.toSeconds(date2.getTime() - date1.getTime());
    }

    /**
     * Opens the server's update URL, or the Play Store listing for this package when no app can
     * handle that URL.
     */
    private void openUpdateLink(String updateUrl, View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * True when any Wi-Fi or mobile network reports connected; any exception from the system query
     * counts as online, so a failing check never shows the no-network dialog.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            boolean wifiOn = false, mobileOn = false;
            for (NetworkInfo info : cm.getAllNetworkInfo()) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) wifiOn = true;
                if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected())
                    mobileOn = true;
            }
            if (wifiOn || mobileOn) return true;
        } catch (Exception e) {
            Log.e("--->", "internet check");
            return true;
        }
        return false;
    }

    /**
     * Update sheet whose button opens the given URL; checkForceUpdate passes cancelable=false for
     * a forced update, so the sheet can't be dismissed.
     */
    private void showUpdateDialog(boolean cancelable, String updateUrl) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_update);
        bottomSheetDialog.setCancelable(cancelable);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(bottomSheetDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        bottomSheetDialog.findViewById(R.id.BTN_update).setOnClickListener(v -> openUpdateLink(updateUrl, v));
        prefs.translateViews(bottomSheetDialog.findViewById(R.id.parent));
        bottomSheetDialog.show();
        bottomSheetDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Fades to transparent over 500 ms and only then sets GONE, so the layout stays in place while
     * it fades.
     */
    private void fadeOutGone(final LinearLayout layout) {
        layout.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Alpha 1.0 is also the "ready" marker that onConnectClick checks before it takes a tap.
     */
    private void enableConnectButton() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    }

    /**
     * A 50 ms buzz, made with VibrationEffect on API 26 and later and with the older duration call
     * below that.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }
    }

    /**
     * Armed by the first back press and cleared after 2 s by resetBackPressed; a second press
     * while armed finishes the activity.
     */
    private boolean backPressedOnce = false;

    /**
     * Method-reference target for the 6 s open-app interstitial posted in onAdsInitialized.
     */
    private void showInterstitialDelayed() {
        showInterstitialOnUi(0);
    }

    /**
     * After the ads SDK starts, shows the custom native card or loads an AdMob native ad. When
     * ShowIn_OpenApp_AdmobInterstitial is on, it also loads an interstitial and tries to show it 6
     * s later. Errors from the native setup are swallowed so the interstitial step still runs.
     */
    private void onAdsInitialized(InitializationStatus initializationStatus) {
        try {
            showCustomAds(prefs.sharedPrefs.getBoolean("show_custom_ads_native", false), prefs.sharedPrefs.getString("CustomAds_native_url", ""), prefs.sharedPrefs.getString("CustomAds_native_img", ""), prefs.sharedPrefs.getString("NativeUnitId", "null"));
        } catch (Exception ignored) {
        }
        if (prefs.sharedPrefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {
            loadInterstitialOnUi(false);
            new Handler().postDelayed(this::showInterstitialDelayed, 6000);
        }
    }

    private void patchAdMetaData() {
        // "empty" is the default, meaning no initialize response has saved an ad app id yet; the
        // next successful initialize calls this again.
        if (prefs.sharedPrefs.getString("AppUnitId","empty").equals("empty")) return;
        // Set before the lookup, so the patch and MobileAds.initialize run at most once even when the
        // lookup fails.
        metaDataPatched = true;
        try {
            // Reads the application meta-data bundle and writes the server's AppUnitId under the
            // ads application id key, logging the value before and after.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            Log.e("****>","Name Found: "+bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
            appInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", prefs.sharedPrefs.getString("AppUnitId", "null"));
            Log.e("****>","ReNamed Found: "+bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("****>","Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("****>","Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        // Initialization runs whether or not the lookup above failed; onAdsInitialized then
        // handles the first ads.
        MobileAds.initialize(this, this::onAdsInitialized);
    }

    private void checkForUpdate() {
        new UpdateChecker().check(this);
    }

    /**
     * Does nothing when ShowAds_WhenVpnDisabled is false and no VPN is active. A loaded ad is
     * shown instead of reloaded unless override is true; otherwise it schedules the update check
     * 250 ms later and requests a new ad with InterstitialLoadCallback.
     */
    private void loadInterstitial(boolean override) {
        if (!prefs.sharedPrefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive()) {
            Log.e("---->", "ads return");
        } else {
            Log.e("---->", "ads continue");
            if (interstitialAd != null && !override) {
                showInterstitialOnUi(0);
                Log.e("========>", "interstitial Video is Loaded (Return From Load).");
            } else {
                // Every fresh ad load also starts the UpdateChecker.
                new Handler().postDelayed(this::checkForUpdate, 250);
                Log.i("------->","InterstitialUnitId: " + prefs.sharedPrefs.getString("InterstitialUnitId", "null") );
                Log.e("========>", "REQUEST");
                AdRequest interstitialRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this, prefs.sharedPrefs.getString("InterstitialUnitId", "null"), interstitialRequest, new InterstitialLoadCallback(this));
            }
        }
    }

    /**
     * Follows the same ShowAds_WhenVpnDisabled rule as loadInterstitial; sets adShown before
     * showing, so onPause sees it while the ad covers the screen.
     */
    private void showInterstitial() {
        if (!prefs.sharedPrefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive()) {
            Log.e("---->", "ads return");
        } else {
            Log.e("---->", "ads continue");
            if (interstitialAd != null) {
                adShown = true;
                interstitialAd.show(this);
                Log.e("========>", "interstitial is Showed.");
            } else {
                Log.e("========>", "The interstitial ad wasn't ready yet.");
            }
        }
    }

    /**
     * Runs on the UI thread when called through showInterstitialOnUi; each call posts one
     * independent show attempt.
     */
    private void showInterstitialAfter(int delayMs) {
        new Handler().postDelayed(this::showInterstitial, delayMs);
    }

    /**
     * Copies the installed APK from sourceDir into the external cache under ExtractedApk, naming
     * it after the app label lower-cased with spaces removed (for example "My Vpn" becomes
     * "myvpn.apk"), and shares it through the package's ".provider" FileProvider.
     */
    private void shareApk() {
        ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        File originalApk = new File(appInfo.sourceDir);
        try {
            File tempFile = new File(getExternalCacheDir() + "/ExtractedApk");
            // Returns without a message when the folder neither exists nor can be created.
            if (!(tempFile.isDirectory() || tempFile.mkdirs())) return;
            tempFile = new File(tempFile.getPath() + "/" + getString(appInfo.labelRes).replace(" ", "").toLowerCase() + ".apk");
            if (!tempFile.exists()) {if (!(tempFile.createNewFile())) return;}
            // Streams in 1 KiB chunks; FileOutputStream truncates an existing file, so a stale
            // copy is overwritten, and try-with-resources closes both streams.
            try (InputStream in = new FileInputStream(originalApk); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile));
            startActivity(Intent.createChooser(intent, "Share app via"));

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the tunnel for the current vpnType. When that type's global switch is on, it starts
     * the XD_TUNNEL service with action, type and which_vpn extras; when the switch is off, or for
     * any other type, it asks for the VPN directly through prepareVpnOnUi. Every path clears
     * connectStartTime and starts a new timeout loop.
     */
    private void startVpnService() {
        // An SH switch that is off falls back to plain OpenVPN.
        if (vpnType.equals("xd_sh")) {
            if (!prefs.sharedPrefs.getBoolean("global_enable_xd_sh", true)) {
                prepareVpnOnUi("openvpn");
                connectStartTime = null;
                startConnectTimeoutCheck();
                return;
            }
            Intent tunnelStartIntent = new Intent(this, XD_TUNNEL.class);
            tunnelStartIntent.putExtra("action", "start");
            tunnelStartIntent.putExtra("type", "xd_sh");
            tunnelStartIntent.putExtra("which_vpn", "openvpn");
            startService(tunnelStartIntent);
            connectStartTime = null;
            startConnectTimeoutCheck();
            return;
        }
        if (vpnType.equals("xd_tunnel")) {
            if (!prefs.sharedPrefs.getBoolean("global_enable_xd_tunnel", true)) {
                prepareVpnOnUi("openvpn");
                connectStartTime = null;
                startConnectTimeoutCheck();
                return;
            }
            Intent tunnelStartIntent = new Intent(this, XD_TUNNEL.class);
            tunnelStartIntent.putExtra("action", "start");
            tunnelStartIntent.putExtra("type", "xd_tunnel");
            tunnelStartIntent.putExtra("which_vpn", "openvpn");
            startService(tunnelStartIntent);
            connectStartTime = null;
            startConnectTimeoutCheck();
            return;
        }
        // Ray keeps its own stack in both branches: rayvpn through prepare when the switch is off,
        // or XD_TUNNEL with type xd_tunnel and which_vpn rayvpn.
        if (vpnType.equals("xd_ray")) {
            if (!prefs.sharedPrefs.getBoolean("global_enable_xd_ray", true)) {
                prepareVpnOnUi("rayvpn");
            } else {
                Intent tunnelStartIntent = new Intent(this, XD_TUNNEL.class);
                tunnelStartIntent.putExtra("action", "start");
                tunnelStartIntent.putExtra("type", "xd_tunnel");
                tunnelStartIntent.putExtra("which_vpn", "rayvpn");
                startService(tunnelStartIntent);
            }
        } else {
            // openvpn, the type used when all global switches are off, goes straight to the
            // OpenVPN permission path.
            prepareVpnOnUi("openvpn");
        }
        // The first timeout tick comes 2.5 s from now; by then connectWithConfig has set
        // "connecting", so the loop keeps running.
        connectStartTime = null;
        startConnectTimeoutCheck();
    }

    /**
     * Makes the AdMob template visible and binds the loaded native ad with the default style.
     */
    private void showNativeAd(NativeAd ad) {
        TemplateView template = findViewById(R.id.admobNativeAd);
        template.setVisibility(View.VISIBLE);
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
        template.setStyles(styles);
        template.setNativeAd(ad);
    }

    /**
     * Plain text sheet with the translated body; it uses the layout's default cancel behaviour.
     */
    private void showMessageDialog(String body) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_only_text);
        ((TextView) bottomSheetDialog.findViewById(R.id.TXT_content)).setText(prefs.translate(body));
        prefs.translateViews(bottomSheetDialog.findViewById(R.id.parent));
        bottomSheetDialog.show();

    }

    /**
     * Sends the "initialize" command to one API domain. On any error or non-success reply it tries
     * the next domain, until nextFallbackDomain returns null after six attempts. On success it
     * saves all server settings and updates the UI.
     */
    private void initServer(String domain) {
        if (domain == null) return;
        int timeout = 10000;
        try {
            // 15 s only when a stored list parses with zero entries; an unset list is "", which
            // fails to parse and keeps 10 s.
            if (new JSONArray(prefs.sharedPrefs.getString("server_list", "")).length() <= 0)
                timeout = 15000;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each call posts its own splash timeout, so every retry adds another onSplashTimeout run.
        new Handler().postDelayed(this::onSplashTimeout, timeout);
        // The network text is the connection type number, ":" and the extra info, or "null" when
        // there is no active network or the query fails.
        String network = "null";
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            network = activeNetwork.getType() + ":" + activeNetwork.getExtraInfo();
        } catch (Exception ignored) {
        }
        // The auth token changes each UTC hour, and the Android ID is sent as username.
        AndroidNetworking.post(domain)
                .addBodyParameter("auth", generateAuthToken())
                .addBodyParameter("command", "initialize")
                .addBodyParameter("lang", prefs.sharedPrefs.getString("lang", "en"))
                .addBodyParameter("package", getPackageName())
                .addBodyParameter("version", String.valueOf(versionCode))
                .addBodyParameter("network", network)
                .addBodyParameter("username", getAndroidId())
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        Log.e("#####->","Error AnError: "+error.getErrorDetail()+" | "+error.getErrorBody());
                        initServer(nextFallbackDomain());
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("====>", response);
                        JSONObject json;
                        try {
                            json = new JSONObject(response);
                            if (json.getString("result").equals("success")) {
                                Log.e("#####->","SUCCESS INITIALIZE");

                                prefs.editor.putString("server_list", json.getJSONArray("server_list").toString()).apply();
                                // Only the first entry of admob_list is used.
                                JSONObject admob = json.getJSONArray("admob_list").getJSONObject(0);
                                prefs.editor.putString("AppUnitId", admob.getString("AppUnitId")).apply();
                                prefs.editor.putString("InterstitialUnitId", admob.getString("InterstitialUnitId")).apply();
                                prefs.editor.putString("NativeUnitId", admob.getString("NativeUnitId")).apply();
                                prefs.editor.putBoolean("global_enable_xd_tunnel", json.getBoolean("global_enable_xd_tunnel")).apply();
                                prefs.editor.putBoolean("global_enable_xd_sh", json.getBoolean("global_enable_xd_sh")).apply();
                                prefs.editor.putBoolean("global_enable_xd_ray", json.getBoolean("global_enable_xd_ray")).apply();
                                prefs.editor.putBoolean("show_rate_dialog", json.getBoolean("show_rate_dialog")).apply();
                                prefs.editor.putString("default_protocol", json.getString("default_protocol")).apply();
                                // VpnType takes default_protocol only when unset; any
                                // force_default_protocol other than the text "null" then overrides
                                // the user's choice.
                                if (prefs.sharedPrefs.getString("VpnType", "").equals(""))
                                    prefs.editor.putString("VpnType", json.getString("default_protocol")).apply();
                                if (!json.getString("force_default_protocol").equals("null"))
                                    prefs.editor.putString("VpnType", json.getString("force_default_protocol")).apply();
                                // The radios are checked to match the stored type before
                                // refreshVpnTypeRadios recomputes visibility and may change it
                                // again.
                                if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_sh"))
                                    vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                                else if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_ray"))
                                    vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                                else vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                                refreshVpnTypeRadios();
                                prefs.editor.putBoolean("mXDBlockIPV4", json.getBoolean("mXDBlockIPV4")).apply();
                                prefs.editor.putBoolean("mXDBlockIPV6", json.getBoolean("mXDBlockIPV6")).apply();
                                prefs.editor.putString("lang_content", json.getJSONObject("lang_content").toString()).apply();
                                prefs.editor.putString("lang_list", String.valueOf(json.getJSONArray("lang_list"))).apply();
                                try {
                                    // The translations just saved are read back from preferences,
                                    // so loadTranslations sees the same text that later launches
                                    // load in onCreate.
                                    prefs.loadTranslations(new JSONObject(prefs.sharedPrefs.getString("lang_content", "")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The language picker can only appear on the first successful
                                // initialize, since Language_chosen is set before the server flag
                                // is checked.
                                if (!prefs.sharedPrefs.getBoolean("Language_chosen", false)) {
                                    prefs.editor.putBoolean("Language_chosen", true).apply();
                                    if (json.getBoolean("ShowLangList_WhenOpenAppFirstTime"))
                                        prefs.showLanguageDialog();
                                }
                                prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", admob.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                                prefs.editor.putBoolean("Enable_AdmobOpenApp", admob.getBoolean("Enable_AdmobOpenApp")).apply();
                                prefs.editor.putString("AppOpenUnitId", admob.getString("AppOpenUnitId")).apply();

                                prefs.editor.putBoolean("show_custom_ads", json.getBoolean("show_custom_ads")).apply();
                                prefs.editor.putString("CustomAds_full_url", json.getString("CustomAds_full_url")).apply();
                                prefs.editor.putString("CustomAds_full_img", json.getString("CustomAds_full_img")).apply();
                                prefs.editor.putString("CustomAds_full_id", json.getString("CustomAds_full_id")).apply();
                                prefs.editor.putString("notification", json.getString("notification")).apply();
                                prefs.editor.putBoolean("ShowAds_WhenVpnDisabled", json.getBoolean("ShowAds_WhenVpnDisabled")).apply();

                                // May show the update sheet; the remaining keys are still saved
                                // afterwards.
                                checkForceUpdate(json.getInt("last_version"), json.getBoolean("update_force"), json.getString("update_url"));
                                prefs.editor.putBoolean("show_custom_ads_native", json.getBoolean("show_custom_ads_native")).apply();
                                prefs.editor.putString("CustomAds_native_img", json.getString("CustomAds_native_img")).apply();
                                prefs.editor.putString("CustomAds_native_url", json.getString("CustomAds_native_url")).apply();

                                prefs.editor.putString("share_content", json.getString("share_content")).apply();
                                prefs.editor.putString("share_url", json.getString("share_url")).apply();
                                prefs.editor.putString("support_url", json.getString("support_url")).apply();
                                // The first initialize that supplies AppUnitId triggers the ads
                                // setup when onCreate skipped it.
                                if (!metaDataPatched) patchAdMetaData();
                                prefs.editor.putString("privacy_url", json.getString("privacy_url")).apply();
                                // Shown when the message isn't "empty", the launch count is a
                                // multiple of 3 (the 3rd, 6th and so on) and the text differs from
                                // the last one shown.
                                if (!json.getString("open_message").equals("empty") && prefs.sharedPrefs.getInt("open_main_app", 1) % 3 == 0 && !prefs.sharedPrefs.getString("last_open_message", "").equals(json.getString("open_message"))) {
                                    showMessageDialog(json.getString("open_message"));
                                    prefs.editor.putString("last_open_message", json.getString("open_message")).apply();
                                }
                                prefs.translateViews(findViewById(R.id.parent));
                                // Loads the flag for the current language, scaled to 100×100.
                                Picasso.get().load(getLanguageImage()).resize(100, 100).into((ImageView) findViewById(R.id.IMG_Language));

                            } else {
                                // The server's body text is shown as a long toast before the next
                                // domain is tried.
                                Toast.makeText(getApplicationContext(), json.getString("body"), Toast.LENGTH_LONG).show();
                                initServer(nextFallbackDomain());
                                Log.e("#####->","Error Domain");
                            }
                        } catch (Exception e) {
                            initServer(nextFallbackDomain());
                            Log.e("#####->","Error Domain: "+e);
                        }
                    }
                });
    }

    /**
     * Same ShowAds_WhenVpnDisabled rule as the interstitial helpers; a loaded ad goes to
     * showNativeAd and ad events go to NativeAdEventListener.
     */
    private void loadNativeAd(String unitId) {
        if (!prefs.sharedPrefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive()) {
            Log.e("---->", "ads return");
        } else {
            Log.e("---->", "ads continue");
            Log.e("=======>", "Native: " + unitId);
            final AdLoader nativeAdLoader = new AdLoader.Builder(this, unitId).forNativeAd(this::showNativeAd).withAdListener(new NativeAdEventListener(this)).build();
            nativeAdLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Cancelable menu with notification, share and privacy rows; each handler dismisses this sheet
     * first.
     */
    private void showOptionsMenu() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.bottom_options_menu);
        bottomSheetDialog.setCancelable(true);

        bottomSheetDialog.findViewById(R.id.parent_notification).setOnClickListener(v -> onNotificationClick(bottomSheetDialog, v));
        bottomSheetDialog.findViewById(R.id.parent_share).setOnClickListener(v -> onShareClick(bottomSheetDialog, v));
        bottomSheetDialog.findViewById(R.id.parent_privacy).setOnClickListener(v -> onPrivacyClick(bottomSheetDialog, v));
        prefs.translateViews(bottomSheetDialog.findViewById(R.id.parent));
        bottomSheetDialog.show();
    }

    /**
     * Ends the splash. With no usable server list it restarts, and restartApp exits the process,
     * so the lines after it don't run. Otherwise it fades the layouts, shows an ad, refreshes the
     * protocol radios and sets the UI state from the VPN status.
     */
    private void onSplashTimeout() {
        try {
            if (prefs.sharedPrefs.getString("server_list", "").equals("") || (new JSONArray(prefs.sharedPrefs.getString("server_list", ""))).length() <= 0)
                restartApp();
        } catch (JSONException e) {
            e.printStackTrace();
            restartApp();
        }
        fadeOutGone(splashLayout);
        fadeInLayout(mainLayout);
        showInterstitialOnUi(0);
        refreshVpnTypeRadios();
        // Connected is checked before active because both can be true at the same time.
        if (isVpnConnected()) {
            setConnectedState();
        } else if (isVpnActive()) {
            setConnectingState();
        } else {
            setDisconnectedState();
        }
    }

    /**
     * The finishing check runs on the calling thread before the dialog is posted to the UI thread.
     */
    private void showDisconnectDialogOnUi() {
        if (isFinishing()) return;
        runOnUiThread(this::showDisconnectDialog);
    }

    /**
     * Decrypts a server's ray_config with keys from a new Secrets holder, then with decryptConfig,
     * and replaces every server in the view model with the result. A decrypt failure restarts the
     * app.
     */
    private void importServerConfig(String data) {
        Secrets keys = new Secrets();
        String encrypted = CryptoUtil.decrypt(keys.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + keys.getfc96fdf7c6c6fa130dfdbc406b26e68a(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + keys.get294ef20e05970de0c3cecab7e7456f65(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")), data, keys.getfb39e04e45558c0481b428be4277f04c(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + keys.getf592b0b72720d22def62f7f174831e74(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." + keys.get0907a9e8d3d05cafbb0ed6e92b26a932(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")));
        try {
            data = decryptConfig(encrypted);
        } catch (Exception e){
            MainActivity.getInstance().restartApp();
            return;
        }
        Log.e("==========>", "Config length: " + data.length());
        // Existing servers are removed first, so even a failed import leaves an empty list.
        mainViewModel.remove_all_server();
        String subscriptionId = mainViewModel.getSubscriptionId();
        int count = AngConfigManager.INSTANCE.importBatchConfig(data, subscriptionId, true);
        // When the text imports nothing as it is, it is decoded with Utils.decode and imported
        // again.
        if (count <= 0) count = AngConfigManager.INSTANCE.importBatchConfig(Utils.INSTANCE.decode(data), subscriptionId, true);
        if (count > 0) {
            mainViewModel.reloadServerList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the server's "notification" text, or "please try again later" when none is stored.
     */
    private void onNotificationClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        showMessageDialog(prefs.sharedPrefs.getString("notification", "please try again later"));
    }

    /**
     * Offers three choices: the APK file, the server's share link, or the Play Store link; each
     * handler dismisses this sheet.
     */
    private void showShareDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_share_options_friends);
        bottomSheetDialog.setCancelable(true);
        LinearLayout shareLinkLayout = bottomSheetDialog.findViewById(R.id.linear_DownloadLink);
        LinearLayout shareApkLayout = bottomSheetDialog.findViewById(R.id.linear_ApkFile);
        LinearLayout playStoreLinkLayout = bottomSheetDialog.findViewById(R.id.linear_PlayStoreLink);
        shareApkLayout.setOnClickListener(v -> onApkShareClick(bottomSheetDialog, v));
        shareLinkLayout.setOnClickListener(v -> onShareLinkClick(bottomSheetDialog, v));
        playStoreLinkLayout.setOnClickListener(v -> onPlayStoreShareClick(bottomSheetDialog, v));
        prefs.translateViews(bottomSheetDialog.findViewById(R.id.parent));
        bottomSheetDialog.show();
    }

    private void onShareClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        showShareDialog();
    }

    /**
     * Builds the rating sheet before checking the activity. If the activity is finishing or
     * destroyed it returns without showing, and any exception from show is ignored.
     */
    final void showRateDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_rate_us);
        bottomSheetDialog.setCancelable(true);
        ScaleRatingBar ratingBar = bottomSheetDialog.findViewById(R.id.ratingBar);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(bottomSheetDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        bottomSheetDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> dismissDialog(bottomSheetDialog, v));
        AppCompatButton submitReviewButton = bottomSheetDialog.findViewById(R.id.bt_send_review);
        submitReviewButton.setOnClickListener(v -> onRateSubmit(ratingBar, bottomSheetDialog, v));
        prefs.translateViews(bottomSheetDialog.findViewById(R.id.parent));
        if (isFinishing()) return;
        if (isDestroyed()) return;
        try {
            bottomSheetDialog.show();
            bottomSheetDialog.getWindow().setAttributes(layoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the stored privacy_url, or the default URL when none has been received.
     */
    private void onPrivacyClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.sharedPrefs.getString("privacy_url", "https://google.com"))));
    }

    /**
     * Checks isFinishing on the calling thread, then builds the sheet on the UI thread.
     */
    private void showUpdateDialogOnUi(boolean cancelable, String url) {
        if (isFinishing()) return;
        runOnUiThread(() -> showUpdateDialog(cancelable, url));
    }

    /**
     * Closes the menu before the APK copy starts.
     */
    private void onApkShareClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        shareApk();
    }

    /**
     * Starts a flexible Play update with request code 124. When the store's version is at least 10
     * above the installed one, updateRequested is set, so a cancelled prompt asks again. For
     * example, installed 100 and available 112 gives 102 ≥ 100, which sets the flag; available 105
     * gives 95, which doesn't.
     */
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        try {
            if (appUpdateInfo.availableVersionCode() - 10 >= versionCode) updateRequested = true;
            inAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares plain text built as share_content, a newline, "===", a newline, then share_url.
     */
    private void onShareLinkClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String textToShare = prefs.sharedPrefs.getString("share_content", "") + "\n" + "===" + "\n" + prefs.sharedPrefs.getString("share_url", "");
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
    }

    /**
     * Same text layout as the link share, but with the Play Store address for this package.
     */
    private void onPlayStoreShareClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String textToShare = prefs.sharedPrefs.getString("share_content", "") + "\n" + "===" + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
    }

    /**
     * Applies a server and starts connecting. A null config restarts the app. Otherwise it loads
     * the OpenVPN profile, moves the ray options into MMKV, imports the ray servers and sets the
     * profile flags. Errors in these steps are only logged, and the vibrate, service start and
     * "connecting" state still follow.
     */
    private void connectWithConfig(JSONObject jsonObject) {
        if (jsonObject == null) {
            restartApp();
            return;
        }
        // Enables the button again after 2 s, so the user can cancel while connecting.
        new Handler().postDelayed(this::enableConnectButton, 2000);
        try {
            loadProfile(jsonObject.getString("config"));
            // Clears the options of the previous server so they don't carry over.
            settingsStore.clearAll();
            Iterator<String> rayConfigKeys = jsonObject.getJSONObject("ray_config_options").keys();
            while (rayConfigKeys.hasNext()) {
                String key = rayConfigKeys.next();
                try {
                    String value = jsonObject.getJSONObject("ray_config_options").getString(key);
                    settingsStore.encode(key, value);
                } catch (JSONException ignored) {
                }
            }
            // Can restart the app when the ray config can't be decrypted.
            importServerConfig(jsonObject.getString("ray_config"));
            // These must be set after loadProfile, which creates the profile that getVpnProfile
            // returns.
            getVpnProfile().mPersistTun = true;
            getVpnProfile().mUseLzo = false;
            getVpnProfile().mName = getString(R.string.app_name);
            // Block flags come from the last initialize; IPv4 defaults to off and IPv6 to on when
            // no value is stored.
            getVpnProfile().mXDBlockIPV4 = prefs.sharedPrefs.getBoolean("mXDBlockIPV4", false);
            getVpnProfile().mXDBlockIPV6 = prefs.sharedPrefs.getBoolean("mXDBlockIPV6", true);
            // Set last, so an error above leaves publicIp at the previous server's value.
            publicIp = jsonObject.getString("ip");
            Log.e("=======>", publicIp);
        } catch (Exception e) {
            Log.e("=======>", String.valueOf(e));
        }
        vibrateOnUi();
        startVpnService();
        setConnectingState();
    }

    /**
     * Starts the flow when a flexible update is available and allowed, or when a
     * developer-triggered update is already in progress.
     */
    private void onUpdateResult(AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(info);
        }
    }

    /**
     * Failure listener for the Play update query; it only logs.
     */
    private static void logError(Exception e) {
        Log.e("===========>", e.toString());
    }

    /**
     * Shows one radio button for each protocol whose global switch is on. A stored type that isn't
     * enabled falls back to default_protocol. All radios hide when at most one is enabled. When
     * all are off, vpnType becomes openvpn. Missing switches count as off here, while fetchConfig
     * and startVpnService treat them as on.
     */
    private void refreshVpnTypeRadios() {
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);

        List<String> visibleTypes = new ArrayList<>();

        if (prefs.sharedPrefs.getBoolean("global_enable_xd_tunnel", false)) {
            visibleTypes.add("xd_tunnel");
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
        }

        if (prefs.sharedPrefs.getBoolean("global_enable_xd_sh", false)) {
            visibleTypes.add("xd_sh");
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
        }

        if (prefs.sharedPrefs.getBoolean("global_enable_xd_ray", false)) {
            visibleTypes.add("xd_ray");
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
        }

        // Example: with only xd_sh and xd_ray enabled and VpnType "xd_tunnel", the type becomes
        // default_protocol, or xd_tunnel when none is stored.
        if (!visibleTypes.contains(prefs.sharedPrefs.getString("VpnType", "xd_sh"))) {
            prefs.editor.putString("VpnType", prefs.sharedPrefs.getString("default_protocol", "xd_tunnel")).apply(); // Fall back to the default protocol
        }

        if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_sh"))
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        else if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_ray"))
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        else vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);

        // With one enabled type there is nothing to choose, so the radios hide but that type stays
        // selected.
        if (visibleTypes.size() <= 1) {
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        }
        // Reads the type back from preferences after any fallback above, so vpnType matches what
        // is stored.
        vpnType = prefs.sharedPrefs.getString("VpnType", "xd_tunnel");


        // With no protocol enabled, the type is stored as openvpn and every radio is unchecked.
        if (!((prefs.sharedPrefs.getBoolean("global_enable_xd_sh", false) ||
                prefs.sharedPrefs.getBoolean("global_enable_xd_tunnel", false)) ||
                prefs.sharedPrefs.getBoolean("global_enable_xd_ray", false))) {
            this.vpnType = "openvpn";
            prefs.editor.putString("VpnType", "openvpn").apply();
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_RAY_RadioBtn)).setChecked(false);
        }
    }

    /**
     * Asks Android for VPN permission with request code 70 for OpenVPN or 71 for ray; "rayvpn" and
     * "ray_vpn" both choose 71.
     */
    private void prepareVpn(String whichVpn) {

        int requestCode = 70;
        if (whichVpn.equals("rayvpn") || whichVpn.equals("ray_vpn")) {
            requestCode = 71;
        }

        Intent intent = VpnService.prepare(this);

        // A non-null intent means the user hasn't granted this app VPN rights yet; OpenVPN's
        // status is set to waiting for user input while the system prompt is open.
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // With permission already granted, onActivityResult is called directly with RESULT_OK
            // and null data, so both cases start the VPN through the same switch there.
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    /**
     * Compares the installed versionCode with the server's last_version; a forced update makes the
     * sheet non-cancelable.
     */
    private void checkForceUpdate(int latestVersion, Boolean isForce, String url) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionCode < latestVersion)
                showUpdateDialogOnUi(!isForce, url);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click target for the custom native ad card.
     */
    private void openUrl(String url, View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Recreates the screen by finishing and starting a fresh instance, which runs onCreate and the
     * server handshake again.
     */
    private void onRetryVpnClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Opens the system VPN settings screen in a new task.
     */
    private void openVpnSettings(View v) {
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The connected icon shows alone and the spinner stops; the status line shows the translated
     * connectionState.
     */
    private void showConnectedUi() {
        disconnectIcon.setVisibility(View.INVISIBLE);
        connectIcon.setVisibility(View.VISIBLE);
        spinAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);

        pingDetailsText.setText(prefs.translate(connectionState));
    }

    /**
     * The disconnected icon stays visible under the spinning connecting icon.
     */
    private void showConnectingUi() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        connectingIcon.setVisibility(View.VISIBLE);
        connectingIcon.startAnimation(spinAnimation);
        pingDetailsText.setText(prefs.translate(connectionState));
    }

    /**
     * Same as connected but with the disconnected icon shown.
     */
    private void showDisconnectedUi() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        spinAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);
        pingDetailsText.setText(prefs.translate(connectionState));
    }

    /**
     * Runs 2 s after the first back press.
     */
    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Retry from the no-network sheet: recreates the activity to check the network again.
     */
    private void onWifiRetryClick(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Tapping the toast slides it out before its timer runs out.
     */
    private void onToastClick(View v) {
        hideToast();
    }

    /**
     * Handles the connect button: a tap while connecting cancels, a tap while connected opens the
     * disconnect dialog with ads, and otherwise it gets VPN permission and searches for a server.
     * The button is dimmed at once, and a dimmed button ignores taps, which stops double taps.
     */
    private void onConnectClick(View v) {
        if (findViewById(R.id.Connection_VPN_Manager).getAlpha() < 1) return;
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        // Cancel path: ConnectCancelResetTask is posted for 3 s later, then both stacks stop.
        if (connectionState.equals("connecting")) {
            new Handler().postDelayed(new ConnectCancelResetTask(this), 3000);
            connectionState = "disconnected";
            vibrateOnUi();
            disconnectVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception ignored) {
            }
            setDisconnectedState();
        } else {
            if (isVpnConnected()) {
                // DisconnectResetTask is posted for 3 s from now; interstitials are tried at 0 and
                // 2 s while the disconnect dialog opens.
                new Handler().postDelayed(new DisconnectResetTask(this), 3000);
                showInterstitialOnUi(0);
                showInterstitialOnUi(2000);
                showDisconnectDialogOnUi();
            } else {
                Intent intent = VpnService.prepare(this);

                // While the system permission prompt is open the button is enabled again, since
                // the search starts only after the user returns.
                if (intent != null) {
                    findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
                    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                    try {
                        startActivityForResult(intent, 85);
                    } catch (ActivityNotFoundException ane) {
                        VpnStatus.logError(R.string.no_vpn_support_image);
                    }
                } else findServerAndConnect();
            }
        }
    }

    /**
     * Close button of the custom native ad card.
     */
    private void hideCustomAds(View v) {
        findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
    }

    private void openLanguageDialog(View v) {
        prefs.showLanguageDialog();
    }

    private void openOptionsMenu(View v) {
        showOptionsMenu();
    }

    /**
     * Called on the UI thread when the server's CheckPing is false. If the activity was paused
     * during the check, it stops everything instead of connecting.
     */
    private void onNoPingNeeded(JSONObject vpnConfig) {
        pingDetailsText.setText(prefs.translate(connectionState));
        // A paused activity gets the button re-enabled, both stacks stopped and the connection
        // dialog closed; no connect happens.
        if (!lifecycleState.equals("resume")) { //  close after ping
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            disconnectVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception ignored) {
            }
            try {
                connectionDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
        } else {
            connectWithConfig(vpnConfig);
        }
    }

    /**
     * Asks Play for update info; a result goes to onUpdateResult and a failure is only logged.
     */
    private void registerUpdateListener() {
        inAppUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(this::onUpdateResult)
                .addOnFailureListener(MainActivity::logError);
    }

    /**
     * Same decision as onNoPingNeeded, run after a ping that answered.
     */
    private void onPingSuccess(JSONObject vpnConfig) {
        pingDetailsText.setText(prefs.translate(connectionState));
        if (!lifecycleState.equals("resume")) { //  close after ping
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            disconnectVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception ignored) {
            }
            try {
                connectionDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
        } else {
            connectWithConfig(vpnConfig);
        }
    }

    /**
     * Moves the toast up 100 px in 300 ms, then down to 500 px in 200 ms, and then sets it GONE.
     */
    private void animateToastOut() {
        toastView.animate()
                .translationY(-100)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastView.animate()
                                .translationY(500)
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        toastView.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
    }

    /**
     * A failed ping counts one try and draws another server.
     */
    private void onPingError() {
        Log.e("===========>", "Error Ping - Getting new Config");
        pingRetries++;
        fetchConfig();
    }

    /**
     * Runs on the worker thread from startPingThread and passes every result back to the UI
     * thread. Without a ping it connects at once and resets pingRetries. Otherwise it runs the
     * system ping on the server's host_ping.
     */
    private void pingHost(boolean needPing, JSONObject config, JSONObject dataTunnel) {
        try {
            if (!needPing) { // no ping needed
                pingRetries = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
            this.runOnUiThread(() -> onNoPingNeeded(config));
            return;
        }
        String host;
            try {
                // A missing host_ping for this protocol restarts the app instead of retrying.
                host = dataTunnel.getJSONObject(getTunnelVpnType()).getString("host_ping");
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            // Sends two echo requests and waits up to 2 s for each reply.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", host});
            // ping exits with 0 when at least one reply arrives; any other value is a failure.
            int returnVal = process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (reader.readLine() != null) {
                // Drain the ping output
            }
            // Also closes the process's streams.
            process.destroy();

            // A success resets pingRetries, so the next connect starts with the full ten tries.
            if (returnVal == 0) { // Success
                pingRetries = 0;
                Log.e("===========>", "Success Ping");
                this.runOnUiThread(() -> onPingSuccess(config));
            } else { // Fail
                this.runOnUiThread(this::onPingError);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // An error starting or waiting for ping counts as a failed ping.
            this.runOnUiThread(this::onPingError);
        }
    }

    /**
     * Ticks every 2.5 s while connectionState is "connecting". The first tick stamps
     * connectStartTime, and a later tick at least 20 s after it stops both stacks, shows a 5 s
     * warning, resets domainIndex and reports err_ip. Each startVpnService call starts its own
     * loop.
     */
    private void startConnectTimeoutCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionState.equals("connecting")) {
                    // Example: stamped on the first tick at 2.5 s, the tick at 22.5 s measures 20
                    // s and aborts.
                    if (connectStartTime == null) {
                        connectStartTime = new Date();
                    } else if (secondsBetween(connectStartTime, new Date()) >= 20) {
                        disconnectVpn();
                        try {
                            XD_TUNNEL.getInstance().stop();
                        } catch (Exception ignored) {
                        }
                        setDisconnectedState();
                        showToast("warning", 5000, prefs.translate("ERROR"), prefs.translate("Try Again Click Connect"));
                        connectStartTime = null;
                        // The error report starts again from the first domain of the current list.
                        domainIndex = 0;
                    // send err_ip ---------------------------------------------
                        try {
                            // The report's response is ignored, and any exception from building
                            // it, such as a null domain, is swallowed.
                            AndroidNetworking.post(nextFallbackDomain())
                                    .addBodyParameter("auth", generateAuthToken())
                                    .addBodyParameter("command", "err_ip")
                                    .addBodyParameter("package", getPackageName())
                                    .addBodyParameter("version", String.valueOf(versionCode))
                                    .addBodyParameter("username", getAndroidId())
                                    .addBodyParameter("ip", publicIp)
                                    .setPriority(Priority.LOW)
                                    .build()
                                    .getAsString(new StringRequestListener() {
                                        @Override
                                        public void onError(ANError anError) {

                                        }

                                        @Override
                                        public void onResponse(String response) {

                                        }
                                    });
                        } catch (Exception ignored){
                        }
                    }
                    // Runs after an abort too, but setDisconnectedState has already left
                    // "connecting", so the next tick ends the loop.
                    startConnectTimeoutCheck();
                }
            }
        }, 2500);
    }

    /**
     * Runs 15 s after the connection dialog opens, letting the user close it and trying an ad.
     */
    private void showCloseButton() {
        connectionDialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
        showInterstitialOnUi(0);
    }

    /**
     * When enabled, shows the server's image card, which opens url on tap; otherwise it hides the
     * card and loads an AdMob native ad with unitId.
     */
    private void showCustomAds(boolean enabled, String url, String imgUrl, String unitId) {
        CardView customAdsLayout = findViewById(R.id.custom_native_ads);
        if (enabled) {
            customAdsLayout.setVisibility(View.VISIBLE);
            customAdsLayout.setOnClickListener(v -> openUrl(url, v));
            ImageView customAdsImage = findViewById(R.id.custom_native_ads_image);
            Picasso.get().load(imgUrl).into(customAdsImage);
        } else {
            customAdsLayout.setVisibility(View.GONE);
            loadNativeAdOnUi(unitId);
        }
    }

    /**
     * Runs 17 s after the dialog opens; the success toast appears only if the VPN connected in
     * that time.
     */
    private void onConnectedDialog() {
        connectionDialog.dismiss();

        if (isVpnConnected()) {
            showToast("success", 5000, prefs.translate("CONNECTED"), prefs.translate("Connected WorldWide"));
        }
        showInterstitialOnUi(0);
    }

    /**
     * Builds the request auth token as SHA-256 over the first key, the UTC time down to the hour,
     * and the second key, written as 64 lower-case hex digits. The token changes on each UTC hour.
     * If hashing fails, it finishes the activity and returns "xxxx".
     */
    public String generateAuthToken() {
        // Pattern: year-month-day, a literal T, the hour, and a literal Z; minutes are left out,
        // so every call within one UTC hour gives the same token.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date());
        String input = prefs.keys.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + utcTime + prefs.keys.get4b01a51dee9e3a205824aea188bb4a02(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="));
        try {
            MessageDigest cryptProvider = MessageDigest.getInstance("SHA-256");
            cryptProvider.reset();
            cryptProvider.update(input.getBytes());
            byte[] digest = cryptProvider.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                String hexString = Integer.toHexString(0xFF & b);
                // Each byte becomes two hex digits; 0x0A gives "a", padded here to "0a".
                if (hexString.length() == 1) stringBuilder.append('0');
                stringBuilder.append(hexString);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            finish();
            return "xxxx";
        }
    }

    /**
     * Only on Android 13 and later, and only while fewer than two denials are counted;
     * onRequestPermissionsResult keeps that count under request code 112.
     */
    public void requestNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && prefs.sharedPrefs.getInt("deny_POST_NOTIFICATIONS", 0) < 2)
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 112);
        } catch (Exception ignored) {
        }
    }

    /**
     * True when OpenVPN reports connected, or when the ray service is running and connectionState
     * isn't "running"; none of the setters here write "running", so a running ray service counts
     * as connected.
     */
    public boolean isVpnConnected() {
        boolean isRunning = Boolean.TRUE.equals(mainViewModel.isRunning().getValue());
        return VpnStatus.isConnected() || (isRunning && !connectionState.equals("running"));
    }

    /**
     * Counts OpenVPN's connecting and waiting states and a running ray service as active.
     */
    public boolean isVpnActive() {
        boolean isRunning = Boolean.TRUE.equals(mainViewModel.isRunning().getValue());
        return VpnStatus.isConnecting() || isRunning || VpnStatus.isWaiting();
    }

    /**
     * The field changes at once on the calling thread, while the views update later on the UI
     * thread; the same holds for the other two setters.
     */
    public void setConnectedState() {
        connectionState = "connected";
        runOnUiThread(this::showConnectedUi);
    }

    /**
     * Decrypts a server config with a key and IV built from the prefs key holder plus fixed text;
     * fetchConfig and importServerConfig use it as the second decrypt layer.
     */
    @Override
    public String decryptConfig(String value) {
        return CryptoUtil.decrypt(prefs.keys.get6cf9409a3d91e55057d28a9114b6747a(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "openvpnMainActivity", value, "thisToast" + prefs.keys.getb65b9f0ca59ce4652474c1aa7e0f15ba(CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")));
    }

    /**
     * Shown at most once per install, and only when another VPN network is up while this app's
     * tunnel is idle. Returns true when the dialog was shown.
     */
    public boolean showVpnEnabledDialog(boolean notCancelable) {
        // onCreate calls this with true; when it shows, onCreate skips the network setup and the
        // server handshake, so Retry or the VPN settings are the only ways on.
        if (hasVpnTransport() && !isVpnActive() && !prefs.sharedPrefs.getBoolean("vpn_dialog_once_showed", false)) {
            prefs.editor.putBoolean("vpn_dialog_once_showed", true).apply();
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            bottomSheetDialog.setContentView(R.layout.dialog_vpn_is_enabled);
            bottomSheetDialog.setCancelable(!notCancelable);

            Button retryVpnButton = bottomSheetDialog.findViewById(R.id.XD_BTN_RetryVpn);
            Button openSettingsButton = bottomSheetDialog.findViewById(R.id.XD_BTN_SettingsVpn);
            retryVpnButton.setOnClickListener(v -> onRetryVpnClick(bottomSheetDialog, v));
            openSettingsButton.setOnClickListener(this::openVpnSettings);
            prefs.translateViews(bottomSheetDialog.findViewById(R.id.parent));
            bottomSheetDialog.show();
            return true;
        }

        return false;
    }

    /**
     * Also called by the state listener when OpenVPN reports connecting, unless the state is
     * already "connecting".
     */
    public void setConnectingState() {
        connectionState = "connecting";
        runOnUiThread(this::showConnectingUi);
    }

    /**
     * Intent that reopens this activity with SINGLE_TOP, so an existing top instance is reused
     * instead of stacked.
     */
    @Override
    public Intent getLaunchIntent() {
        Intent intent = new Intent();
        intent.setClassName(this.getPackageName(), MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public void setDisconnectedState() {
        connectionState = "disconnected";
        runOnUiThread(this::showDisconnectedUi);
    }

    /**
     * Called when OpenVPN reports connected. It clears the timeout stamp, and while the activity
     * is resumed it shows the connected dialog, tries ads, enables the button and sets
     * "connected". Otherwise the state stays "connecting" until onResume reads the real status.
     */
    public void onVpnConnected() {
        connectStartTime = null;
        Log.e("========>", "CONNECTED");

        if (!resumed) {
            Log.e("========>", "returned");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // override=true always requests a new interstitial for the connected dialog.
                loadInterstitialOnUi(true);
                vibrateOnUi();
                MainActivity.getInstance().showConnectedDialogOnUi();
                showInterstitialOnUi(0);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
                MainActivity.getInstance().setConnectedState();
            }
        });
    }

    /**
     * Shared handler for unknown, auth-failed and close events: stops both stacks, and
     * disconnectVpn also sets the disconnected state.
     */
    public void onVpnClosed() {
        Log.e("----->", "onConnectClose");
        disconnectVpn();
        try {
            XD_TUNNEL.getInstance().stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Skipped before the first onResume and after onDestroy.
     */
    public void loadInterstitialOnUi(boolean override) {
        if (!resumed) {
            Log.e("========>", "returned");
        } else {
            runOnUiThread(() -> loadInterstitial(override));
        }
    }

    /**
     * Each call starts a new plain thread, because pingHost blocks on the ping process.
     */
    public void startPingThread(final JSONObject config, final JSONObject dataTunnel, boolean needPing) {
        new Thread(() -> pingHost(needPing, config, dataTunnel)).start();
    }

    /**
     * time is the delay in milliseconds before the show attempt.
     */
    public void showInterstitialOnUi(int time) {
        if (!resumed) {
            Log.e("========>", "returned");
        } else {
            runOnUiThread(() -> showInterstitialAfter(time));
        }
    }

    /**
     * Starts a fresh activity in a new task, finishes this one, then ends the process with status
     * 0; code after a call to this never runs.
     */
    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Runs the native ad load on the UI thread.
     */
    public void loadNativeAdOnUi(String unitId) {
        runOnUiThread(() -> loadNativeAd(unitId));
    }

    /**
     * The finishing check runs on the calling thread before the dialog is posted.
     */
    public void showConnectedDialogOnUi() {
        if (isFinishing()) return;
        runOnUiThread(this::showConnectionDialog);
    }

    /**
     * Sets the layout visible before fading alpha to 1 over 500 ms; the null listener drops any
     * end action left from an earlier animation.
     */
    public void fadeInLayout(final LinearLayout linearLayout) {
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.animate().alpha(1f).setDuration(500).setListener(null);
    }

    /**
     * True when any network of type "VPN" is connected, this app's own tunnel included; any
     * exception from the system query gives false.
     */
    public boolean hasVpnTransport() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            for (NetworkInfo info : cm.getAllNetworkInfo()) {
                if ("VPN".equalsIgnoreCase(info.getTypeName()) && info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("--->", "vpn check");
            return false;
        }
        return false;
    }

    /**
     * Shows "finding server", dims the button, and after 1 s resets pingRetries so the search gets
     * all ten tries.
     */
    public void findServerAndConnect() {
        pingDetailsText.setText(prefs.translate("finding server"));
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pingRetries = 0;
                fetchConfig();
            }
        }, 1000);
    }

    /**
     * Stops both stacks: it sets the disconnected state, stops the ray service, calls
     * VpnController.stop, and tells a running OpenVPN service's management to stop. The first two
     * steps swallow their errors, and the OpenVPN step is skipped when no service or management is
     * present.
     */
    public void disconnectVpn() {
        try {
            MainActivity.getInstance().setDisconnectedState();
        } catch (Exception ignored) {
        }
        try {
            Utils.INSTANCE.stopVService(this);
        } catch (Exception ignored) {
        }
        VpnController.stop(this);
        OpenVPNService service = BaseVpnActivity.vpnService;
        if (service != null && service.getManagement() != null)
            BaseVpnActivity.vpnService.getManagement().stopVPN(false);
    }

    /**
     * Posts the vibration to the UI thread, so callers on any thread can use it.
     */
    public void vibrateOnUi() {
        runOnUiThread(this::vibrate);
    }

    /**
     * Handles the Play update result under request code 124, then starts the VPN that prepareVpn
     * requested when the result is OK: code 70 starts OpenVPN with the loaded profile and 71
     * starts the ray service.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled update asks Play again only when the version gap set updateRequested; any
        // result other than OK or cancelled always asks again.
        if (request == 124) {
            Context context = getApplicationContext();
            if (result == RESULT_CANCELED) {
                Toast.makeText(context, "Please Update to latest version", Toast.LENGTH_LONG).show();
                if (updateRequested) registerUpdateListener();
            } else if (result == RESULT_OK)
                Toast.makeText(context, "Update success! Result Code: " + result, Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(context, "Update Failed! Result Code: " + result, Toast.LENGTH_LONG).show();
                registerUpdateListener();
            }
        }

        // Also reached straight from prepareVpn, where data is null.
        if (result == RESULT_OK) {
            switch (request) {
                case 70:
                    VPNLaunchHelper.startOpenVpn(getVpnProfile(), this);
                    break;
                case 71:
                    Utils.INSTANCE.startVServiceFromToggle(this);
                    break;
            }
        }
    }

    /**
     * A second back press within 2 s of the first finishes the activity; otherwise it only shows a
     * hint.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(this::resetBackPressed, 2000);
    }

    /**
     * Created in onCreate from the application context and used for the update queries and the
     * update flow.
     */
    private AppUpdateManager inAppUpdateManager;
    private final int timeoutMs = 500;
    /**
     * Number of failed server draws, pings or errors before fetchConfig restarts the whole
     * process.
     */
    private int maxPingRetries = 10;
    /**
     * Reset to 0 by findServerAndConnect, by a successful ping and by a skipped ping.
     */
    private int pingRetries = 0;
    /**
     * Index into domainList; startConnectTimeoutCheck resets it to 0 after a timeout.
     */
    private int domainIndex = 0;
    private int vpnDomainIndex = 0;

    /**
     * Upper limit on calls to nextFallbackDomain, counted over both lists together.
     */
    private int maxDomainAttempts = 6;
    private int domainAttempts = 0;
    /**
     * Set by startUpdateFlow when the gap is 10 versions or more; a cancelled update prompt then
     * asks again.
     */
    private boolean updateRequested = false;

    /**
     * Sets up the screen. It creates prefs before anything reads them, stops any VPN left over,
     * counts the launch and loads the domain lists and translations. With no network it shows a
     * retry sheet and stops. Otherwise it wires the protocol radios, toast, buttons and VPN state
     * listener, starts the server handshake 1.5 s later, and sets up ads and the update check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        prefs = new AppPrefs(this);
        ServiceHelper.register(this);

        mainViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(MainViewModel.class);
        mainViewModel.startListenBroadcast();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        packageName = getApplicationContext().getPackageName();
        // A VPN still active when the activity is created is stopped, so every session starts
        // disconnected.
        if (VpnStatus.isVPNActive()) {
            disconnectVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception ignored) {
            }
        }
        disconnectPending = false;
        // The launch counter drives the every-third-launch open_message and the onPause rule for
        // launches after the second.
        prefs.editor.putInt("open_main_app", prefs.sharedPrefs.getInt("open_main_app", 0) + 1).apply();

        // Encrypted API domains
        this.domainList = new String[]{
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ", "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD", "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ", "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "UzoYzCcVUpxTBVs7uejW6ym/NzOTZCQHOmwTjdt9SoSB/0FDJR4BXZzxcFAsL7aul9QfcfEts0FUjpMleR8WqA=="
        };
        this.vpnDomainList = new String[]{
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD", "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ", "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD", "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "UzoYzCcVUpxTBVs7uejW6ym/NzOTZCQHOmwTjdt9SoSB/0FDJR4BXZzxcFAsL7aul9QfcfEts0FUjpMleR8WqA=="
        };
        // A comma-separated api_domains setting, each entry encrypted like the lists above,
        // replaces both lists.
        String apiDomains = prefs.sharedPrefs.getString("api_domains", "");
        // Example: "a,b,c" gives three entries, and both fields point at the same array.
        if (!apiDomains.isEmpty()) domainList = vpnDomainList = apiDomains.split(",");
        //Init Translate
        if (!prefs.sharedPrefs.getString("lang_content", "").equals("")) {
            try {
                prefs.loadTranslations(new JSONObject(prefs.sharedPrefs.getString("lang_content", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.translateViews(findViewById(R.id.parent));
        }

        splashLayout = findViewById(R.id.linear_splash);
        mainLayout = findViewById(R.id.linear_main);
        pingDetailsText = findViewById(R.id.TXT_ping_details);
        disconnectIcon = findViewById(R.id.IMG_BT_N_disconnect_vpn);
        connectIcon = findViewById(R.id.IMG_BT_N_connect_vpn);
        connectingIcon = findViewById(R.id.IMG_BT_N_connecting_vpn);

        spinAnimation.setDuration(1000);
        spinAnimation.setRepeatCount(Animation.INFINITE);

        // Returns before the radios, toast and listeners are wired, so from here only the retry
        // button, which recreates the activity, leads on.
        if (!isNetworkAvailable()) {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            bottomSheetDialog.setContentView(R.layout.dialog_wifi_not_found);
            bottomSheetDialog.setCancelable(false);

            Button wifiRetryButton = bottomSheetDialog.findViewById(R.id.BTN_RetryVpn);
            wifiRetryButton.setOnClickListener(v -> onWifiRetryClick(bottomSheetDialog, v));
            prefs.translateViews(bottomSheetDialog.findViewById(R.id.parent));
            bottomSheetDialog.show();
            return;
        }

        vpnTypeGroup = findViewById(R.id.Choose_VpnType);
        if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_sh"))
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        else if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_ray"))
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        else vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        vpnType = prefs.sharedPrefs.getString("VpnType", "xd_sh");
        // A change while a VPN is active, connecting or authenticating is reverted to the stored
        // type with a toast; otherwise the new choice is stored and copied to vpnType.
        vpnTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (isVpnActive() || isVpnConnected() || VpnStatus.isAuthenticating()) {
                    Toast.makeText(getApplicationContext(),
                            prefs.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                    if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_sh"))
                        vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                    else if (prefs.sharedPrefs.getString("VpnType", "xd_sh").equals("xd_ray"))
                        vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                    else vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                } else {
                    // getSelectedVpnType already returns lower-case names, so the stored value is
                    // one of the three protocol keys.
                    prefs.editor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                    vpnType = prefs.sharedPrefs.getString("VpnType", "xd_sh");
                }
            }
        });

        toastView = findViewById(R.id.xd_toast);
        toastView.setOnClickListener(this::onToastClick);
        findViewById(R.id.Connection_VPN_Manager).setOnClickListener(this::onConnectClick);

        // Connects OpenVPN state events to this screen: unknown, auth failure and close stop
        // everything, connecting sets the state only when it isn't set yet, and connected goes to
        // onVpnConnected.
        setStateListener(new StateListener() {
            @Override
            public void onUnknown() {
                Log.e("----->", "onUnknown");
                onVpnClosed();
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onReconnecting() {
            }

            @Override
            public void onAuthFailed() {
                Log.e("----->", "onAuthFailed");
                onVpnClosed();
            }

            @Override
            public void onConnecting() {
                if (!connectionState.equals("connecting")) setConnectingState();
            }

            @Override
            public void onConnected() {
                onVpnConnected();
            }

            @Override
            public void onConnectClose() {
                Log.e("----->", "onConnectClose");
                onVpnClosed();
            }
        });

        findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(this::hideCustomAds);
        findViewById(R.id.linearLayoutLanguage).setOnClickListener(this::openLanguageDialog);
        findViewById(R.id.linearMenu).setOnClickListener(this::openOptionsMenu);
        // The 1.5 s delay lets the splash show before the VPN check and the first network request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(()-> {
                    // When the other-VPN sheet shows, initialization stops here.
                    if (showVpnEnabledDialog(true)) return;
                    // 5 s connect, read and write timeouts for all AndroidNetworking calls.
                    OkHttpClient httpClient = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).build();
                    // These 5 s timeouts apply to all AndroidNetworking calls, so each failing
                    // domain is given up quickly.
                    AndroidNetworking.initialize(MainActivity.this, httpClient);
                    // Starts the handshake chain with the first domain from the list that matches
                    // the current VPN state.
                    initServer(nextFallbackDomain());
                });
            }
        }, 1500);
        // Works only when an earlier launch stored AppUnitId; otherwise the first successful
        // initialize does it.
        if (!metaDataPatched) patchAdMetaData();

        inAppUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        // Checks once per launch for a flexible Play update.
        registerUpdateListener();
    }

    /**
     * Clears resumed and marks the screen paused, so later ad calls and ping callbacks won't act.
     * It unregisters the helpers and the state listener, and closes any open dialog so its window
     * doesn't outlive the activity.
     */
    @Override
    protected void onDestroy() {
        resumed = false;
        lifecycleState = "pause";
        Log.e("========>", "onDestroy");
        ServiceHelper.unregister(this);
        removeStateListener();
        try {
            if (connectionDialog != null && connectionDialog.isShowing()) {
                connectionDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        try {
            if (disconnectDialog != null && disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Marks the screen paused. Leaving while the connection dialog is open and no interstitial was
     * shown cancels the connection, and an interstitial that covers the screen keeps it running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = "pause";
        if (connectionDialog != null && connectionDialog.isShowing()) { // loading
            Log.e("------>", adShown + "::::");
            if (!adShown) {
                disconnectVpn();
                try {
                    XD_TUNNEL.getInstance().stop();
                } catch (Exception ignored) {
                }
                try {
                    connectionDialog.dismiss();
                } catch (Exception ignored) {
                }
                hideToast();
            }
        }
        // A connection still being set up is also dropped on pause once the launch count
        // (open_main_app) is above 2.
        if (connectionState.equals("connecting") && prefs.sharedPrefs.getInt("open_main_app", 0) > 2) {
            disconnectVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counts notification permission denials under request code 112; a grant resets the count to
     * 0, and an empty or denied result adds one.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                prefs.editor.putInt("deny_POST_NOTIFICATIONS", 0).apply();
            else
                prefs.editor.putInt("deny_POST_NOTIFICATIONS", prefs.sharedPrefs.getInt("deny_POST_NOTIFICATIONS", 0) + 1).apply();
        }
    }

    /**
     * Marks the screen resumed, finishes a deferred disconnect, styles the status bar and sets the
     * UI state from the real VPN status. It restarts the app on the tenth resume and asks for
     * notification permission where it is missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        Log.e("========>", "onResume");
        lifecycleState = "resume";

        // Finishes the disconnect that disconnectIfResumed put off while the screen was paused.
        if (disconnectPending) {
            disconnectPending = false;
            disconnectVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception ignored) {
            }
            setDisconnectedState();
                disconnectDialog.dismiss();
            showInterstitialOnUi(0);
        }
        int currentApiVersion = Build.VERSION.SDK_INT;
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // From API 23 the light-status-bar flag is added so the icons stay readable on the
        // transparent bar.
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Recomputed on every resume because onVpnConnected skips its UI work while the screen
        // isn't resumed.
        if (isVpnConnected()) {
            setConnectedState();
        } else if (isVpnActive()) {
            setConnectingState();
        } else {
            setDisconnectedState();
        }
        resumeCount++;
        // Example: with maxResumeCount 10, the tenth onResume restarts the app, which resets the
        // counter.
        if (resumeCount >= maxResumeCount) this.restartApp();
        if (currentApiVersion >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestNotificationPermission();
    }

    /**
     * The device's Android ID, sent as username in the initialize and err_ip requests.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fills and shows the custom toast. It slides in from 500 px below, overshoots to -100 px in
     * 300 ms, settles at 0 in 200 ms, and slides out after time ms. Types other than "success" and
     * "warning" keep the previous background image.
     */
    public void showToast(String type, final int time, String title, String body) {
        toastView.setEnabled(true);
        toastView.setVisibility(View.VISIBLE);
        ImageView img = toastView.findViewById(R.id.IMG_bg);
        if (type.equals("success"))
            img.setImageResource(R.drawable.toast_success);
        else if (type.equals("warning"))
            img.setImageResource(R.drawable.toast_warning);
        ((TextView) toastView.findViewById(R.id.TXT_title)).setText(prefs.translate(title));
        ((TextView) toastView.findViewById(R.id.TXT_body)).setText(prefs.translate(body));

        // The starting offset is reset each time, so a toast that was slid out enters from the
        // same place.
        toastView.setTranslationY(500);

        toastView.animate().translationY(-100).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toastView.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
            }
        });
        // Each call posts its own exit timer; an earlier toast's timer can slide out a newer toast
        // early.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateToastOut();
            }
        }, time);
    }

    /**
     * Posts prepareVpn to the UI thread, because it may open the system permission activity.
     */
    public void prepareVpnOnUi(String whichVpn) {
        runOnUiThread(() -> prepareVpn(whichVpn));

    }

}
