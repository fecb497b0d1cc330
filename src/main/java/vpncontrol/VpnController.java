/*
 * Stops the VPN by starting OpenVPNService with its disconnect action rather than binding to it,
 * so the request is handled asynchronously.
 */
package vpncontrol;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;

public class VpnController {
    /**
     * Tells the OpenVPN service to disconnect.
     */
    public static void stop(Context context) {
        context.startService(new Intent(context, OpenVPNService.class).setAction(OpenVPNService.DISCONNECT_VPN));
    }
}
