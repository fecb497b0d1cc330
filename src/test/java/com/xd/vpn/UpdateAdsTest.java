/*
 * Robolectric tests of the in-app update flow and of ad loading. Updates are offered through the
 * test store, and every update flow it starts is queued in StoreFlows with its request code (124
 * here), which nextUpdateFlow polls. The flow's result is then fed back through onActivityResult.
 * Ads come from the ads SDK classes under stubs: a unit id other than "null" or empty always
 * loads, and a shown interstitial reports its dismissal 1000 ms later. These tests read how the
 * activity's interstitialAd and adShown fields and its ad views follow that sequence.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;

import de.rabbit.vpn.R;

public class UpdateAdsTest extends AppTest {
    /** The store offers an update this many versions ahead of the installed one. */
    private static void offer(int ahead) {
        // The offered version is relative to MainActivity.versionCode, so tests set that first.
        // For example, a versionCode of 1 and offer(20) puts version 21 in the store.
        store.setUpdateAvailable(MainActivity.versionCode + ahead);
    }

    /** The request code of the next update flow started, or null. */
    private Integer nextUpdateFlow() throws InterruptedException {
        // The short run lets posted update work start its flow before the queue is read. poll
        // returns null when no flow was started.
        run(0.1);
        return StoreFlows.flows.poll();
    }

    @Test
    public void anAvailableUpdateStartsTheFlowAndACancelOrFailureAsksAgain() throws Exception {
        // Version 1 with 21 offered starts a flow. A cancel toasts and asks again, a failure
        // toasts its code and asks again, and a RESULT_OK ends the asking.
        MainActivity.versionCode = 1;
        offer(20);
        launch(api.url());
        assertEquals(Integer.valueOf(124), nextUpdateFlow());
        activity.onActivityResult(124, Activity.RESULT_CANCELED, null);
        assertEquals("Please Update to latest version", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(124), nextUpdateFlow());
        // RESULT_FIRST_USER is 1, which the failure toast shows as "Result Code: 1".
        activity.onActivityResult(124, Activity.RESULT_FIRST_USER, null);
        assertEquals("Update Failed! Result Code: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(124), nextUpdateFlow());
        activity.onActivityResult(124, Activity.RESULT_OK, null);
        // After RESULT_OK no further flow is queued.
        assertNull(nextUpdateFlow());
    }

    @Test
    public void theFlowStartsOnlyForAnAllowedUpdateOrOneInProgress() throws Exception {
        // An update that the store allows only as IMMEDIATE starts no flow at launch. Once such an
        // update is accepted and downloading, the next launch starts a flow with code 124.
        store.setUpdateAvailable(MainActivity.versionCode + 20, AppUpdateType.IMMEDIATE);
        launch(api.url());
        assertNull(nextUpdateFlow());
        // An immediate update that the user accepted is in progress.
        store.startUpdateFlow(store.getAppUpdateInfo().getResult(), activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
        store.userAcceptsUpdate();
        store.downloadStarts();
        // Launching again makes the activity check the store, which now reports the update in
        // progress.
        launch(api.url());
        assertEquals(Integer.valueOf(124), nextUpdateFlow());
    }

    @Test
    public void aCancelledUpdateLessThanTenVersionsAheadIsNotAskedAgain() throws Exception {
        MainActivity.versionCode = 1;
        // Only 5 versions ahead (6 against 1). After a cancel, no second flow comes, unlike the
        // 20-ahead case where a cancel asks again.
        offer(5);
        launch(api.url());
        assertEquals(Integer.valueOf(124), nextUpdateFlow());
        activity.onActivityResult(124, Activity.RESULT_CANCELED, null);
        assertNull(nextUpdateFlow());
    }

    @Test
    public void theUpdateCheckerRunsWithEachInterstitialLoad() throws Exception {
        start();
        // The update is offered only after start, and the flow then comes from the interstitial
        // load call.
        offer(20);
        activity.loadInterstitialOnUi(true);
        run(0.5);
        assertEquals(Integer.valueOf(124), nextUpdateFlow());
    }

    @Test
    public void afterTheFirstInitializeTheAdsLoadAndTheOpenAppInterstitialShowsAfterSixSeconds() throws Exception {
        launch(api.url());
        // The interstitial loads after the first initialize, and the native template shows the
        // headline built from the "local-native" unit id.
        runUntil(() -> activity.interstitialAd != null, 5);
        assertNotNull(activity.interstitialAd);
        assertEquals(View.VISIBLE, view(R.id.admobNativeAd).getVisibility());
        assertEquals("Ad local-native", ((TextView) view(R.id.admobNativeAd)).getText().toString());
        // The open-app interstitial is shown within 8 of the launch, which sets adShown.
        runUntil(() -> activity.adShown, 8);
        assertTrue(activity.adShown);
        // InterstitialAd.show posts the dismiss callback 1000 ms later, so after 1.1 the activity
        // has cleared the ad and adShown.
        run(1.1);
        assertNull(activity.interstitialAd);
        assertFalse(activity.adShown);
    }

    @Test
    public void aLoadedInterstitialIsShownInsteadOfLoadingAnother() throws Exception {
        launch(api.url());
        runUntil(() -> activity.interstitialAd != null, 5);
        InterstitialAd loaded = activity.interstitialAd;
        // With an ad already loaded, this call shows it.
        activity.loadInterstitialOnUi(false);
        run(0.1);
        assertTrue(activity.adShown);
        // The same ad object is still held because the dismiss is 1000 ms away and no new load
        // replaced it.
        assertSame(loaded, activity.interstitialAd);
    }

    @Test
    public void aFailedNativeLoadHidesTheTemplate() throws Exception {
        start();
        assertEquals(View.VISIBLE, view(R.id.admobNativeAd).getVisibility());
        // The unit id "null" is one AdRequest.loads refuses, so AdLoader reports onAdFailedToLoad
        // and the template is hidden.
        activity.loadNativeAdOnUi("null");
        run(0.1);
        assertEquals(View.GONE, view(R.id.admobNativeAd).getVisibility());
    }

    @Test
    public void theServersNativeAdShowsItsImageOpensItsPageAndCloses() throws Exception {
        api.answer.put("show_custom_ads_native", true);
        start();
        assertEquals(View.VISIBLE, view(R.id.custom_native_ads).getVisibility());
        assertEquals(View.GONE, view(R.id.admobNativeAd).getVisibility());
        // The custom ad's image is loaded in the background, so the test waits up to 5 for it.
        runUntil(() -> ((ImageView) view(R.id.custom_native_ads_image)).getDrawable() != null, 5);
        assertNotNull(((ImageView) view(R.id.custom_native_ads_image)).getDrawable());
        view(R.id.custom_native_ads).performClick();
        // A click on the custom ad opens the server's "/ad" page, the API address with "/api"
        // swapped.
        assertEquals(Uri.parse(api.url().replace("/api", "/ad")), nextStartedActivity().getData());
        view(R.id.linearLayout_close_ads_custom).performClick();
        assertEquals(View.GONE, view(R.id.custom_native_ads).getVisibility());
    }

    @Test
    public void adsAreSkippedWhileTheVpnIsOffWhenTheApiSaysSo() throws Exception {
        // With ShowAds_WhenVpnDisabled false, no interstitial loads and the native template stays
        // hidden while the VPN is off. Connecting through the RAY type brings the interstitial
        // load.
        api.answer.put("ShowAds_WhenVpnDisabled", false);
        api.only("Local A");
        start();
        assertNull(activity.interstitialAd);
        assertEquals(View.GONE, view(R.id.admobNativeAd).getVisibility());
        view(R.id.XD_RAY_RadioBtn).performClick();
        ShadowVpnService.setPrepareResult(null);
        view(R.id.Connection_VPN_Manager).performClick();
        // The interstitial appears once the connection is up, within 30.
        runUntil(() -> activity.interstitialAd != null, 30);
        assertNotNull(activity.interstitialAd);
    }
}
