// Stand-in for the ads SDK's ad request (plain, no network).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** A unit id of "null" or empty fails to load; any other loads a placeholder ad. */
    public static boolean loads(String unitId) {
        return unitId != null && !unitId.isEmpty() && !unitId.equals("null");
    }
}
