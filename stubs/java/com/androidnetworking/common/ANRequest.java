// Stand-in for the outside networking library's request: a form POST through OkHttp, the answer
// delivered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds an OkHttp form POST and, in getAsString, enqueues it on AndroidNetworking's client; the
 * body goes to onResponse on the main thread, and a failed call or non-2xx status goes to onError.
 */
public class ANRequest {
    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value == null ? "" : value);
            return this;
        }

        /** OkHttp's dispatcher has no priorities: requests run in the order they are made. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url).post(form.build()).build());
        }
    }

    public void getAsString(StringRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError("connectionError", String.valueOf(e))));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (response) {
                    String body = response.body().string();
                    if (response.isSuccessful()) main.post(() -> listener.onResponse(body));
                    else main.post(() -> listener.onError(new ANError("responseFromServerError " + response.code(), body)));
                }
            }
        });
    }
}
