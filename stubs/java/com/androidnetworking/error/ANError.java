// Stand-in for the outside networking library's error: what failed and the body that came back.
package com.androidnetworking.error;

public class ANError {
    private final String detail;
    private final String body;

    public ANError(String detail, String body) {
        this.detail = detail;
        this.body = body;
    }

    public String getErrorDetail() {
        return detail;
    }

    public String getErrorBody() {
        return body;
    }
}
