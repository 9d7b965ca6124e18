/*
 * Requests runtime permissions from a short-lived activity and forwards the result to
 * PermissionCallback. requestPermission stores the code and application context in static fields,
 * then starts the activity with the permissions and request code as extras. onCreate passes these
 * to the system request. onRequestPermissionsResult logs a grant or denial message for the request
 * code, calls PermissionCallback.getPermissions and finishes.
 */
package com.obvifen.base_lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class PermissionActivityBaselib extends Activity {

    private static final String TAG = "PermissionActivity";
    public static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_REQUEST_CODE = "requestCode";
    /**
     * This field is static and is overwritten by every requestPermission call. Each activity
     * honors the code its own intent carries; this one only stands in for an intent without it.
     */
    private static int RC_REQUEST_PERMISSION = 1;
    /**
     * This is the application context of the most recent request. The result handling reads
     * strings from it rather than from this activity.
     */
    private static Context mContext;

    public static void requestPermission(Context context, String[] permissions, int permissionCode) {
        Log.i("BaseLib", "PermissionActivityBaselib.requestPermission.requestCode:" + permissionCode);
        RC_REQUEST_PERMISSION = permissionCode;
        mContext = context.getApplicationContext();
        Intent intent = new Intent(context, PermissionActivityBaselib.class);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        intent.putExtra(KEY_REQUEST_CODE, permissionCode);
        // NEW_TASK lets callers pass a non-activity context, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BaseLib", "PermissionActivityBaselib.onCreate");
        // An intent without the permissions extra finishes at once, so no request is made and no
        // callback fires.
        if (!getIntent().hasExtra(KEY_PERMISSIONS)) {
            finish();
            return;
        }
        // A process restored after being killed has lost the static context.
        if (mContext == null) mContext = getApplicationContext();
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        // Activity.requestPermissions is an API 23 method; its result comes back to
        // onRequestPermissionsResult on this same activity.
        requestPermissions(permissions, getIntent().getIntExtra(KEY_REQUEST_CODE, RC_REQUEST_PERMISSION));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("BaseLib", "PermissionActivityBaselib.onRequestPermissionsResult.requestCode:" + requestCode);
        if (permissions.length > 0) {
            for (String per : permissions
            ) {
                Log.d(TAG, "permissions[]: " + per);
            }
        }
        // A result carrying any other code than this activity's returns here, before the callback
        // and before finish().
        if (requestCode != getIntent().getIntExtra(KEY_REQUEST_CODE, RC_REQUEST_PERMISSION)) return;
        Log.d(TAG, "onRequestPermissionsResult requestCode: " + requestCode);
        // The switch only logs through handlePermissionResult; a code that is not listed goes
        // straight to the callback with no message.
        switch (requestCode) {
            case PermissionCallback.WRITE_EXTERNAL_STORAGE:
                handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.WRITE_EXTERNAL_STORAGE.denied")));
                break;
            case PermissionCallback.READ_EXTERNAL_STORAGE:
                handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.READ_EXTERNAL_STORAGE.denied")));
                break;
            case PermissionCallback.CAMERA:
                handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.CAMERA.denied")));
                break;
            // CAMERA_STORAGE reuses the camera denial text and, like the others, checks only the
            // first result.
            case PermissionCallback.CAMERA_STORAGE:
                handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.CAMERA.denied")));
                break;
            case PermissionCallback.RECORD_AUDIO:
                handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.RECORD_AUDIO.denied")));
                break;
            case PermissionCallback.READ_PHONE_STATE:
                handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.READ_PHONE_STATE.denied")));
                break;
            case PermissionCallback.READ_MEDIA_IMAGES:
                handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.READ_MEDIA_IMAGES.denied")));
                break;
            case PermissionCallback.PHOTO_STORAGE:
                // PHOTO_STORAGE checks the actual permission state instead of grantResults and
                // logs only while the permission is still missing: WRITE_EXTERNAL_STORAGE below
                // API 33, READ_MEDIA_IMAGES from API 33.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (!PermissionHelper.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary has WRITE_EXTERNAL_STORAGE");
                        handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.READ_EXTERNAL_STORAGE.denied")));
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!PermissionHelper.hasPermissions(mContext, Manifest.permission.READ_MEDIA_IMAGES)) {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary has READ_MEDIA_IMAGES");
                        handlePermissionResult(grantResults, mContext.getString(ResUtil.getString(mContext, "permission.READ_MEDIA_IMAGES.denied")));
                    }
                }
                break;
        }
        // The callback receives this activity and the raw arrays; finish() follows so the activity
        // closes.
        PermissionCallback.getPermissions(this, requestCode, permissions, grantResults);
        finish();
    }

    /**
     * Looks only at the first entry. An empty array, which the system sends when the request is
     * interrupted, or a first entry other than PERMISSION_GRANTED logs errorMessage. Nothing is
     * changed here.
     */
    private void handlePermissionResult(int[] grantResults, String errorMessage) {
        Log.d(TAG, "grantResults.length = " + grantResults.length);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "handlePermissionResult grantResults[0]: " + grantResults[0]);
        } else {
            Log.d(TAG, "handlePermissionResult deniedMessage: " + errorMessage);
        }
    }

}
