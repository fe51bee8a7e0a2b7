package com.norlenia.utils.permissionHelper;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;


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
        String[] missing = PermissionRequests.missing(getActivity(), permissions);
        if (missing.length == 0) {
            permissionResult.permissionGranted();
            return;
        }
        mPermissionResult = permissionResult;
        requestPermissions(missing, PERMISSION_REQUEST_CODE);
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
        PermissionRequests.answer(getActivity(), permissionResult, permissions, grantResults);
    }
}
