/*
 * Reports device facts through static, stateless methods that can be called in any order: SIM
 * readiness from the telephony service, reached through the App singleton's context; camera
 * presence through the caller's package manager; and the running SDK level.
 */
package com.norlenia.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.norlenia.App;

/**
 * This class contains methods to verify the SDK and other platform related specific information.
 *
 */
public class PlatformUtilities {

    /**
     * Returns whether a usable SIM card is present in the device.
     */
    public static boolean IsSIMAvailable() {
        TelephonyManager simManager = (TelephonyManager) App.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        switch (simManager.getSimState()) {
            // A ready SIM and a network-locked SIM both count as available.
            case (TelephonyManager.SIM_STATE_READY):
                return true;
            case (TelephonyManager.SIM_STATE_NETWORK_LOCKED):
                return true;

            // Absent, PUK-locked and unknown states are all grouped as unavailable.
            case (TelephonyManager.SIM_STATE_ABSENT):
            case (TelephonyManager.SIM_STATE_PUK_REQUIRED):
            case (TelephonyManager.SIM_STATE_UNKNOWN):
                return false;

        }
        // Any unlisted state, such as PIN required, falls through to false.
        return false;
    }

    public static boolean isCameraFeatureAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Either a rear or a front camera is enough to return true.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isVersion19OrAbove19() {
        // KITKAT is API level 19.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? true : false;
    }

    public static boolean isVersion21orAbove21() {
        // LOLLIPOP is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? true : false;
    }
}
