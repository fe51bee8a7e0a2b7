/*
 * Stand-in for the Tapsell native banner loader (Tapsell SDK, not served): there is no ad
 * network behind it; every load is filled at once with a plain banner, the content template
 * inflated (no ad content), whose state bundle names the zone.
 */
package ir.tapsell.sdk.nativeads;

import android.content.Context;
import android.os.Bundle;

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
            Bundle state = new Bundle();
            state.putString("zone_id", zoneId);
            listener.onRequestFilled(TapsellNativeBannerAd.createFromStateBundle(context, state,
                    contentViewTemplate, appInstallationViewTemplate));
        }
    }
}
