/*
 * Finds the connect button in the activity's layout and restores full opacity and the enabled
 * state; it touches a view, so it must run on the UI thread.
 */
package com.xd.vpn;

import android.view.View;

import de.rabbit.vpn.R;

/**
 * Releases the connect button's busy lock (alpha 1, enabled).
 */
public class ConnectCancelResetTask implements Runnable {
    private final MainActivity activity;

    public ConnectCancelResetTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        View button = activity.findViewById(R.id.Connection_VPN_Manager);
        button.setAlpha(1.0F);
        button.setEnabled(true);
    }
}
