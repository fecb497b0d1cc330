// Stand-in for the ads SDK's ad listener: the native ad loader reports a failed load through it.
package ads;

public interface AdEventListener {
    void onAdFailedToLoad(String error);
}
