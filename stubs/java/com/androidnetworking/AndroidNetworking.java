// Stand-in for the outside networking library's entry point: the OkHttp client that carries the
// requests, and form POSTs.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.util.Objects;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    /**
     * The context is not used here; only the client is kept for every later request.
     */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(Objects.requireNonNull(url, "url"));
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
