/*
 * Decides whether the device's active network counts as fast: isConnectedFast reads the active
 * NetworkInfo through the system ConnectivityManager and, when it is connected, hands its type and
 * subtype to isConnectionFast, which accepts wifi and the listed 3G, 4G and 5G mobile subtypes.
 */
package com.norlenia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.norlenia.App;

/**
 * Kind and speed of the current network connection.
 */
public class Connectivity {

    /**
     * True when connected through wifi or a 3G-or-faster mobile network.
     */
    public static boolean isConnectedFast() {
        // Uses the application context of App's singleton, so callers need no context of their
        // own.
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network gives null here, and so false below.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
    }

    private static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return true;
                default:
                    // GPRS, EDGE, CDMA, 1xRTT, iDEN and unknown types
                    return false;
            }
        }
        // Any other connection type, such as ethernet or bluetooth, counts as not fast.
        return false;
    }
}
