/*
 * Stand-in for Firebase Crash Reporting (not served): the messages go to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void log(String message) {
        Log.e("FirebaseCrash", String.valueOf(message));
    }
}
