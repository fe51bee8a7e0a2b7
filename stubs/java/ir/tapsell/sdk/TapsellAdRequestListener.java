/*
 * Stand-in for the Tapsell ad request callbacks (Tapsell SDK, not served).
 */
package ir.tapsell.sdk;

public interface TapsellAdRequestListener {

    void onAdAvailable(TapsellAd ad);

    void onNoAdAvailable();

    void onError(String error);

    void onNoNetwork();

    void onExpiring(TapsellAd ad);
}
