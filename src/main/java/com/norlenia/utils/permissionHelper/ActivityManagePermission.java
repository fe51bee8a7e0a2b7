package com.norlenia.utils.permissionHelper;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;


/**
 * Activity that asks runtime permissions and reports the outcome to a PermissionResult.
 */
public class ActivityManagePermission extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 4681;

    private PermissionResult mPermissionResult;

    /**
     * Answers at once when every permission is already granted, otherwise asks for the missing
     * ones and answers from onRequestPermissionsResult. A newer request replaces the listener of
     * one still waiting.
     */
    public void askCompactPermissions(String[] permissions, PermissionResult permissionResult) {
        String[] missing = PermissionRequests.missing(this, permissions);
        if (missing.length == 0) {
            permissionResult.permissionGranted();
            return;
        }
        mPermissionResult = permissionResult;
        ActivityCompat.requestPermissions(this, missing, PERMISSION_REQUEST_CODE);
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
        PermissionRequests.answer(this, permissionResult, permissions, grantResults);
    }
}
