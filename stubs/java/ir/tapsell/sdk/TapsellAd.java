/*
 * Stand-in for a Tapsell interstitial ad (Tapsell SDK, not served). The stand-in SDK never
 * fills a request, so no ad exists to show.
 */
package ir.tapsell.sdk;

import android.content.Context;

public class TapsellAd {

    public void show(Context context, TapsellShowOptions showOptions) {
    }
}
