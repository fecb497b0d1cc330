package com.xd.vpn;

import android.content.IntentSender;
import android.util.Log;

import appupdate.UpdateManager;
import appupdate.UpdateManagerFactory;

/**
 * Starts the in-app update flow (request 124) when the store has an update that may be applied.
 */
public class UpdateChecker {
    public void check(MainActivity activity) {
        UpdateManager manager = UpdateManagerFactory.create(activity.getApplicationContext());
        manager.getUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() != 2 || !info.isUpdateTypeAllowed(0)) return;
            try {
                manager.startUpdateFlowForResult(info, 0, activity, 124);
            } catch (IntentSender.SendIntentException e) {
                Log.e("=====>", String.valueOf(e));
            }
        });
    }
}
