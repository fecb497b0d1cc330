// Stand-in for the outside HTTP client: only the timeouts that ApiRequest applies.
package httpclient;

import java.util.concurrent.TimeUnit;

public class HttpClient {
    public final int connectTimeoutMs;
    public final int readTimeoutMs;

    public HttpClient() {
        this(10000, 10000);
    }

    private HttpClient(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private int connectTimeoutMs;
        private int readTimeoutMs;

        Builder(HttpClient from) {
            connectTimeoutMs = from.connectTimeoutMs;
            readTimeoutMs = from.readTimeoutMs;
        }

        public Builder connectTimeout(long value, TimeUnit unit) {
            connectTimeoutMs = (int) unit.toMillis(value);
            return this;
        }

        public Builder readTimeout(long value, TimeUnit unit) {
            readTimeoutMs = (int) unit.toMillis(value);
            return this;
        }

        /** HttpURLConnection has no write timeout; the connect and read timeouts bound a POST. */
        public Builder writeTimeout(long value, TimeUnit unit) {
            return this;
        }

        public HttpClient build() {
            return new HttpClient(connectTimeoutMs, readTimeoutMs);
        }
    }
}
