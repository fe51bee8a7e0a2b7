package com.norlenia.utils.permissionHelper;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Fragment that asks runtime permissions and reports the outcome to a PermissionResult, like
 * ActivityManagePermission. The fragment must be attached.
 */
public class FragmentManagePermission extends Fragment {

    private static final int PERMISSION_REQUEST_CODE = 4682;

    private PermissionResult mPermissionResult;

    /**
     * Answers at once when every permission is already granted, otherwise asks for the missing
     * ones and answers from onRequestPermissionsResult.
     */
    public void askCompactPermissions(String[] permissions, PermissionResult permissionResult) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionResult.permissionGranted();
            return;
        }
        mPermissionResult = permissionResult;
        requestPermissions(missing.toArray(new String[missing.size()]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || mPermissionResult == null) {
            return;
        }
        PermissionResult permissionResult = mPermissionResult;
        mPermissionResult = null;
        boolean denied = grantResults.length == 0;
        boolean foreverDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // After a refusal the system stops offering the rationale only when the user
                // chose "don't ask again".
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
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
