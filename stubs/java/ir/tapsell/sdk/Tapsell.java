/*
 * Stand-in for the Tapsell ad SDK (not served): there is no ad network behind it; every ad
 * request is answered at once with a plain ad (TapsellAd) that has no content to show.
 */
package ir.tapsell.sdk;

import android.content.Context;

public class Tapsell {

    public static void requestAd(Context context, String zoneId, TapsellAdRequestOptions options,
            TapsellAdRequestListener listener) {
        listener.onAdAvailable(new TapsellAd());
    }
}
