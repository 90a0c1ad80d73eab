/*
 * Implemented by the activity given to GramitHelper.getInstance, which calls these methods from
 * request, onActivityForResult and onRequestPermissionsResult as each step resolves.
 */
package com.calteto.gramit.callbacks;

import androidx.annotation.NonNull;

/**
 * What GramitHelper reports back to the activity it serves.
 */
public interface OnPermissionCallback {

    void onPermissionGranted(@NonNull String[] permissionList);

    void onPermissionDenied(@NonNull String[] permissionNames);

    void onPermissionPreGranted(@NonNull String permissionName);

    void onPermissionNeedExplanation(@NonNull String permissionName);

    void onPermissionReallyDeclined(@NonNull String[] permissionNames);

    void onNoPermissionNeeded();
}
