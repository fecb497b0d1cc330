// Stand-in for the outside networking library's string answer listener.
package netlistener;

import neterror.ApiError;

public interface ResponseCallback {
    void onResponse(String response);

    void onError(ApiError error);
}
