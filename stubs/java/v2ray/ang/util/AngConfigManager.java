// Stand-in for the V2Ray library's config manager: parses share links, one a line
// (scheme://id@host:port...#name, or vmess:// with base64 JSON), into the server store.
package v2ray.ang.util;

import android.net.Uri;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();
    /** The imported servers, which the view model and the ray VPN service read. */
    public static final MMKV serverStore = MMKV.mmkvWithID("SERVER_CONFIG", 2);

    /** Returns how many servers were imported; lines that are no share link are skipped. */
    public int importBatchConfig(String servers, String subscriptionId, boolean append) {
        if (servers == null) return 0;
        int count = 0;
        for (String line : servers.split("\n")) {
            JSONObject server = parse(line.trim());
            if (server == null) continue;
            try {
                server.put("subscriptionId", subscriptionId);
            } catch (JSONException e) {
                continue;
            }
            serverStore.encode(UUID.randomUUID().toString(), server.toString());
            count++;
        }
        return count;
    }

    private static JSONObject parse(String link) {
        try {
            int schemeEnd = link.indexOf("://");
            if (schemeEnd <= 0) return null;
            String scheme = link.substring(0, schemeEnd);
            JSONObject server = new JSONObject().put("protocol", scheme);
            if (scheme.equals("vmess")) {
                JSONObject vmess = new JSONObject(Utils.INSTANCE.decode(link.substring(schemeEnd + 3)));
                return server.put("address", vmess.getString("add")).put("port", vmess.getInt("port"))
                        .put("remarks", vmess.optString("ps"));
            }
            // Only address, port and name are kept, while the library stores each protocol's full
            // settings.
            Uri uri = Uri.parse(link);
            if (uri.getHost() == null || uri.getPort() <= 0) return null;
            return server.put("address", uri.getHost()).put("port", uri.getPort())
                    .put("remarks", uri.getFragment() == null ? "" : uri.getFragment());
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }
}
