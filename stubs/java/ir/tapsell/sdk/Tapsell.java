/*
 * Stand-in for the Tapsell ad SDK (not served): there is no ad network behind it, so every ad
 * request reports that no ad is available.
 */
package ir.tapsell.sdk;

import android.content.Context;

public class Tapsell {

    public static void requestAd(Context context, String zoneId, TapsellAdRequestOptions options,
            TapsellAdRequestListener listener) {
        listener.onNoAdAvailable();
    }
}
