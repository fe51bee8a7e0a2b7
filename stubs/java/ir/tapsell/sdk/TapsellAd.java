/*
 * Stand-in for a Tapsell interstitial or video ad (Tapsell SDK, not served). The stand-in SDK's
 * ads have no content, so showing one shows nothing.
 */
package ir.tapsell.sdk;

import android.content.Context;

public class TapsellAd {

    public void show(Context context, TapsellShowOptions showOptions) {
    }
}
