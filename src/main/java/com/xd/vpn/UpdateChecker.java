/*
 * Asks Play's update manager for update information asynchronously. In the success listener it
 * starts a flexible update flow on the activity with request code 124, which the activity's result
 * handling can match.
 */
package com.xd.vpn;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Starts the in-app update flow (request 124) when the store has an update that may be applied.
 */
public class UpdateChecker {
    public void check(MainActivity activity) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(activity.getApplicationContext());
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Returns early unless an update is available and the flexible type is allowed; a
            // failed info query never reaches this listener, so in that case nothing happens.
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || !info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) return;
            try {
                manager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, 124);
            } catch (IntentSender.SendIntentException e) {
                Log.e("=====>", String.valueOf(e));
            }
        });
    }
}
