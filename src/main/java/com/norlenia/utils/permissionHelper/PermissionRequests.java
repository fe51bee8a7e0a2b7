package com.norlenia.utils.permissionHelper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * The checks and the answer that ActivityManagePermission and FragmentManagePermission share.
 */
final class PermissionRequests {

    private PermissionRequests() {
    }

    /**
     * The permissions of the list that the app does not hold yet.
     */
    static String[] missing(Activity activity, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Calls exactly one method of the result for the outcome of a request.
     */
    static void answer(Activity activity, PermissionResult permissionResult, String[] permissions,
                       int[] grantResults) {
        boolean denied = grantResults.length == 0;
        boolean foreverDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // After a refusal the system stops offering the rationale only when the user
                // chose "don't ask again".
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    foreverDenied = true;
                }
            }
        }
        if (foreverDenied) {
            permissionResult.permissionForeverDenied();
        } else if (denied) {
            permissionResult.permissionDenied();
        } else {
            permissionResult.permissionGranted();
        }
    }
}
