/*
 * Reads two stored flags and opens MainActivity's rating dialog only when show_rate_dialog is true
 * and rate is still false; both default to false, so with neither stored nothing is shown.
 */
package com.xd.vpn;

import android.content.DialogInterface;

/**
 * When the connection dialog closes, asks for a rating if the server wants one and none was given.
 */
public class ConnectionDialogDismissListener implements DialogInterface.OnDismissListener {
    private final MainActivity activity;

    public ConnectionDialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.prefs.sharedPrefs.getBoolean("show_rate_dialog", false)
                && !activity.prefs.sharedPrefs.getBoolean("rate", false))
            activity.showRateDialog();
    }
}
