/*
 * Adds no behaviour of its own; running it does exactly what ConnectCancelResetTask does.
 */
package com.xd.vpn;

/**
 * Releases the connect button 3 s after a tap opened the disconnect dialog.
 */
public class DisconnectResetTask extends ConnectCancelResetTask {
    public DisconnectResetTask(MainActivity activity) {
        super(activity);
    }
}
