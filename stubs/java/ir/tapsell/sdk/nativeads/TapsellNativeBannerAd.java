/*
 * Stand-in for a filled Tapsell native banner (Tapsell SDK, not served). Built from a state
 * bundle (the stand-in loader's fill), the banner is the given content layout, inflated, which
 * can be added to a parent view.
 */
package ir.tapsell.sdk.nativeads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TapsellNativeBannerAd {

    private final Bundle stateBundle;
    private final View view;

    private TapsellNativeBannerAd(Bundle stateBundle, View view) {
        this.stateBundle = stateBundle;
        this.view = view;
    }

    public static TapsellNativeBannerAd createFromStateBundle(Context context, Bundle stateBundle,
            int contentLayoutId, int appInstallationLayoutId) {
        return new TapsellNativeBannerAd(stateBundle, LayoutInflater.from(context).inflate(contentLayoutId, null));
    }

    public Bundle getStateBundle() {
        return stateBundle;
    }

    public void addToParentView(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        parent.addView(view, layoutParams);
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }
}
