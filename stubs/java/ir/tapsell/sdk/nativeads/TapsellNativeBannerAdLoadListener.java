/*
 * Stand-in for the Tapsell native banner callbacks (Tapsell SDK, not served).
 */
package ir.tapsell.sdk.nativeads;

public interface TapsellNativeBannerAdLoadListener {

    void onError(String error);

    void onNoAdAvailable();

    void onNoNetwork();

    void onRequestFilled(TapsellNativeBannerAd ad);
}
