// Stand-in for the ads SDK's ad request (plain, no network).
package ads;

public class AdLoadRequest {
    private AdLoadRequest() {
    }

    public static class Builder {
        public AdLoadRequest build() {
            return new AdLoadRequest();
        }
    }

    /** A unit id of "null" or empty fails to load; any other loads a placeholder ad. */
    public static boolean loads(String unitId) {
        return unitId != null && !unitId.isEmpty() && !unitId.equals("null");
    }
}
