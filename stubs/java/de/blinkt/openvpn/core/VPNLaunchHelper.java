// Stand-in for the OpenVPN engine's launcher: starts the VPN service stand-in for the profile's remote.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        context.startService(new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_HOST, profile.remoteHost)
                .putExtra(OpenVPNService.EXTRA_PORT, profile.remotePort));
    }
}
