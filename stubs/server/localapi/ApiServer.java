// Stand-in for the app's API server (it can't be had here), for the tests and the start command.
// On 127.0.0.1 it answers command=initialize (auth checked as the app makes it; lang_content of the
// asked lang; each server's config, ray_config and data_tunnel encrypted as the app decrypts them)
// and command=err_ip (the reported ip is recorded), from its own data file, and serves the
// placeholder images that its data names. Its servers point at its own address.
package localapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xd.vpn.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import openvpn.security.traffic.Secrets;

public class ApiServer implements AutoCloseable {
    static final File DATA = new File("stubs/server/data");
    private static final Secrets k = new Secrets();
    /** The argument that MainActivity passes to the Secrets getters. */
    private static final String SECRETS_ARGUMENT = CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=");
    private final HttpServer http;
    /** The initialize answer before its per-request parts; a test may change it. */
    public final JSONObject answer;
    /** Every initialize request's form, in order. */
    public final List<Map<String, String>> initializeRequests = new CopyOnWriteArrayList<>();
    /** The ips that err_ip reported, in order. */
    public final List<String> errIps = new CopyOnWriteArrayList<>();
    private List<String> onlyServers;

    public ApiServer() throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        String port = String.valueOf(http.getAddress().getPort());
        answer = new JSONObject(Files.readString(new File(DATA, "initialize.json").toPath())
                .replace("{base}", "http://" + host + ":" + port).replace("{host}", host).replace("{port}", port));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The API address, for the app's api_domains setting. */
    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/api";
    }

    /** Answers only the servers of these names from now on. */
    public ApiServer only(String... names) {
        onlyServers = Arrays.asList(names);
        return this;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                File image = new File(DATA, new File(path).getName());
                if (!image.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(image.toPath()));
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            JSONObject reply;
            if (!authToken().equals(form.get("auth"))) {
                reply = new JSONObject().put("result", "error").put("body", "Authentication failed");
            } else if ("initialize".equals(form.get("command"))) {
                initializeRequests.add(form);
                reply = initialize(form.getOrDefault("lang", "en"));
            } else if ("err_ip".equals(form.get("command"))) {
                errIps.add(form.get("ip"));
                reply = new JSONObject().put("result", "success");
            } else {
                reply = new JSONObject().put("result", "error").put("body", "Unknown command");
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject initialize(String lang) throws Exception {
        JSONObject reply = new JSONObject(answer.toString());
        JSONObject languages = reply.getJSONObject("lang_content");
        reply.put("lang_content", languages.optJSONObject(lang) != null ? languages.getJSONObject(lang) : languages.getJSONObject("en"));
        JSONArray servers = new JSONArray();
        JSONArray all = reply.getJSONArray("server_list");
        for (int i = 0; i < all.length(); i++) {
            JSONObject server = all.getJSONObject(i);
            if (onlyServers != null && !onlyServers.contains(server.getString("name"))) continue;
            server.put("config", encryptConfig(server.getString("config")));
            server.put("ray_config", encrypt(k.getc5c3b6f1606c45e7462a4fb4babec5f1(SECRETS_ARGUMENT) + "." + k.getfc96fdf7c6c6fa130dfdbc406b26e68a(SECRETS_ARGUMENT) + "." + k.get294ef20e05970de0c3cecab7e7456f65(SECRETS_ARGUMENT),
                    encryptConfig(server.getString("ray_config")),
                    k.getfb39e04e45558c0481b428be4277f04c(SECRETS_ARGUMENT) + "." + k.getf592b0b72720d22def62f7f174831e74(SECRETS_ARGUMENT) + "." + k.get0907a9e8d3d05cafbb0ed6e92b26a932(SECRETS_ARGUMENT)));
            server.put("data_tunnel", encrypt(k.get4c0a51c7cda8932593d21e274efd1dff(SECRETS_ARGUMENT) + "." + k.get0cd0ec5955f325c7587f7bda4554bcd6(SECRETS_ARGUMENT) + "." + k.get16498eb79686a2dc2c552b15c2c1f7a0(SECRETS_ARGUMENT),
                    encryptConfig(server.getJSONObject("data_tunnel").toString()),
                    k.get5c61c34891ec5879f6d658a16cf14e99(SECRETS_ARGUMENT) + "." + k.get92a03cf1fe62000e7ec664610003135c(SECRETS_ARGUMENT) + "." + k.getfe85113606297a309881305f512359e7(SECRETS_ARGUMENT)));
            servers.put(server);
        }
        return reply.put("server_list", servers);
    }

    /** The token that the app's generateAuthToken makes in this UTC hour. */
    static String authToken() throws Exception {
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((k.getc5c3b6f1606c45e7462a4fb4babec5f1(SECRETS_ARGUMENT)
                + hour.format(new Date()) + k.get4b01a51dee9e3a205824aea188bb4a02(SECRETS_ARGUMENT)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** As the app's decryptConfig decrypts. */
    static String encryptConfig(String plain) throws Exception {
        return encrypt(k.get6cf9409a3d91e55057d28a9114b6747a(SECRETS_ARGUMENT) + "openvpnMainActivity", plain, "thisToast" + k.getb65b9f0ca59ce4652474c1aa7e0f15ba(SECRETS_ARGUMENT));
    }

    /** An entry of the api_domains setting, encrypted like the app's built-in domain lists. */
    public static String encryptDomain(String url) throws Exception {
        return encrypt(k.get6bc7738a0c8132416105ddef25ae2a62(SECRETS_ARGUMENT), url, k.get16498eb79686a2dc2c552b15c2c1f7a0(SECRETS_ARGUMENT));
    }

    /** The cipher of the protocol: AES/CBC, key SHA-256 of the key text, IV MD5 of the IV text. */
    static String encrypt(String key, String plain, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
