// Stand-in for the outside networking library: a real form POST on a worker thread, the answer
// delivered on the main thread.
package netrequest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import httpclient.HttpClient;
import neterror.ApiError;
import netlistener.ResponseCallback;
import netpriority.RequestPriority;

public class ApiRequest {
    private static HttpClient client = new HttpClient();
    private final String url;
    private final String form;
    private final RequestPriority priority;

    private ApiRequest(String url, String form, RequestPriority priority) {
        this.url = url;
        this.form = form;
        this.priority = priority;
    }

    public static void initialize(Context context, HttpClient httpClient) {
        client = httpClient;
    }

    public static Builder post(String url) {
        return new Builder(Objects.requireNonNull(url, "url"));
    }

    public static class Builder {
        private final String url;
        private final StringBuilder form = new StringBuilder();
        private RequestPriority priority = RequestPriority.LOW;

        Builder(String url) {
            this.url = url;
        }

        public Builder addBodyParameter(String key, String value) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
            return this;
        }

        public Builder setPriority(RequestPriority priority) {
            this.priority = priority;
            return this;
        }

        public ApiRequest build() {
            return new ApiRequest(url, form.toString(), priority);
        }
    }

    public void getAsString(ResponseCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(client.connectTimeoutMs);
                connection.setReadTimeout(client.readTimeoutMs);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                String body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                if (code / 100 == 2) main.post(() -> callback.onResponse(body));
                else main.post(() -> callback.onError(new ApiError("responseFromServerError " + code, body)));
            } catch (IOException | RuntimeException e) {
                main.post(() -> callback.onError(new ApiError("connectionError", String.valueOf(e))));
            }
        });
        worker.setPriority(priority == RequestPriority.HIGH ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
        worker.start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
