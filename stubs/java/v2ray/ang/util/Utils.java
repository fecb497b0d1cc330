// Stand-in for the V2Ray library's utilities: base64 decoding and the ray VPN service's start and stop.
package v2ray.ang.util;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import v2ray.ang.service.V2RayVpnService;

public class Utils {
    public static final Utils INSTANCE = new Utils();

    /** Base64 (standard or URL-safe) to text; "" when the text is no base64. */
    public String decode(String text) {
        try {
            return new String(Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | NullPointerException e) {
            return "";
        }
    }

    public void startVServiceFromToggle(Context context) {
        context.startService(new Intent(context, V2RayVpnService.class));
    }

    public void stopVService(Context context) {
        context.startService(new Intent(context, V2RayVpnService.class).setAction(V2RayVpnService.ACTION_STOP));
    }
}
