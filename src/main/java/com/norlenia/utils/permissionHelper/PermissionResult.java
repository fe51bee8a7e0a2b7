package com.norlenia.utils.permissionHelper;

/**
 * Answer to askCompactPermissions. Exactly one method is called per request.
 */
public interface PermissionResult {

    /**
     * Every asked permission is granted.
     */
    void permissionGranted();

    /**
     * At least one permission was refused, and it may be asked again.
     */
    void permissionDenied();

    /**
     * At least one permission was refused with "don't ask again"; only the app settings can grant
     * it now.
     */
    void permissionForeverDenied();
}
