/*
 * Stand-in for the Tapsell native banner loader (Tapsell SDK, not served): there is no ad
 * network behind it, so every load reports that no ad is available.
 */
package ir.tapsell.sdk.nativeads;

import android.content.Context;

public class TapsellNativeBannerAdLoader {

    public static class Builder {

        private int contentViewTemplate;
        private int appInstallationViewTemplate;

        public Builder setContentViewTemplate(int layoutId) {
            contentViewTemplate = layoutId;
            return this;
        }

        public Builder setAppInstallationViewTemplate(int layoutId) {
            appInstallationViewTemplate = layoutId;
            return this;
        }

        public void loadAd(Context context, String zoneId, TapsellNativeBannerAdLoadListener listener) {
            listener.onNoAdAvailable();
        }
    }
}
