// Stand-in for the outside networking library's error: what failed and the body that came back.
package neterror;

public class ApiError {
    private final String detail;
    private final String body;

    public ApiError(String detail, String body) {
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
