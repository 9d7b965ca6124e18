// Stand-in for the Eskyfun channel SDK (sign-in, billing, chat filter), which this machine lacks.
package com.eskyfun.sdk.util.permission;

/**
 * Answer to a permission request made through EskyfunSDK.
 */
public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
