/*
 * Turns Android permission-request results into follow-up actions, keyed by request codes that
 * this class defines. getPermissions reads the request code and the first grant result, then
 * passes single-permission codes to dealWithSingleCallback and batch codes to
 * dealWithBatchCallback. The camera and photo codes start the image picker directly, or show a
 * toast. Both handlers save state through PermissionHelper preferences under keys built from the
 * permission name with its "android." prefix removed. A granted batch permission starts the
 * request for the next permission, whose result comes back here under that permission's own batch
 * code.
 */
package com.obvifen.base_lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * 用户权限请求回调方法
 */

public class PermissionCallback {

    private static final String TAG = "Permissions";

    /**
     * Request codes for one permission each; getPermissions and permissionMap use these values, so
     * every code must stay distinct for the switch to route results.
     */
    public static final int READ_PHONE_STATE        = 4202;
    public static final int CAMERA                  = 4201;
    public static final int RECORD_AUDIO            = 4203;
    public static final int WRITE_EXTERNAL_STORAGE  = 4204;
    public static final int READ_EXTERNAL_STORAGE   = 4205;
    public static final int CAMERA_STORAGE          = 4206;
    public static final int PHOTO_STORAGE           = 4207;

    /**
     * Batch codes name the links of a request chain: the result for each one decides which
     * permission and code are requested next.
     */
    public static final int BATCH_CAMERA                = 4211;
    public static final int BATCH_READ_PHONE_STATE      = 4212;
    public static final int BATCH_RECORD_AUDIO          = 4213;
    public static final int BATCH_WRITE_EXTERNAL_STORAGE= 4214;
    public static final int BATCH_READ_EXTERNAL_STORAGE = 4215;

    public static final int READ_MEDIA_IMAGES    = 4216;

    public static final int MICROPHONECODE = 4221;


    /**
     * The context must be an Activity, because the denial paths cast it to call
     * shouldShowRequestPermissionRationale. Only grantResults[0] is read, so each code stands for
     * one permission's result. Codes with no case here, such as READ_PHONE_STATE, are logged and
     * ignored.
     */
    public static void getPermissions(Context context, int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "getPermissionsResult requestCode = " + requestCode);
        // Returning here keeps the grantResults[0] reads below in bounds when an empty result
        // arrives.
        if (grantResults == null || grantResults.length == 0){
            Log.d(TAG, "grantResults == null");

            return;
        }

        switch (requestCode){
            case CAMERA:
                dealWithSingleCallback(context, Manifest.permission.CAMERA, grantResults[0]);
                break;
            case RECORD_AUDIO:
                dealWithSingleCallback(context, Manifest.permission.RECORD_AUDIO, grantResults[0]);
                break;
            case WRITE_EXTERNAL_STORAGE:
                dealWithSingleCallback(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, grantResults[0]);
                break;
            case READ_EXTERNAL_STORAGE:
                dealWithSingleCallback(context, Manifest.permission.READ_EXTERNAL_STORAGE, grantResults[0]);
                break;
            case BATCH_CAMERA:
                // A granted camera permission asks next for RECORD_AUDIO under BATCH_RECORD_AUDIO,
                // and that result comes back to the case below.
                dealWithBatchCallback(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, BATCH_CAMERA, BATCH_RECORD_AUDIO, grantResults[0], false);
                break;
            case BATCH_READ_PHONE_STATE:
                // Starts the chain READ_PHONE_STATE, then WRITE_EXTERNAL_STORAGE, then
                // READ_EXTERNAL_STORAGE.
                dealWithBatchCallback(context, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, BATCH_READ_PHONE_STATE, BATCH_WRITE_EXTERNAL_STORAGE, grantResults[0],false);
                break;
            case BATCH_RECORD_AUDIO:
                // A null extra permission ends the camera chain, because nothing further is
                // requested after RECORD_AUDIO.
                dealWithBatchCallback(context, Manifest.permission.RECORD_AUDIO, null, BATCH_RECORD_AUDIO, 0, grantResults[0], false);
                break;
            case BATCH_WRITE_EXTERNAL_STORAGE:
                // The last link asks for READ_EXTERNAL_STORAGE through the mute check, under extra
                // code 0, which has no case here, so its result is ignored.
                dealWithBatchCallback(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, BATCH_WRITE_EXTERNAL_STORAGE, 0, grantResults[0], true);
                break;
            case BATCH_READ_EXTERNAL_STORAGE:
                // Starts the chain READ_EXTERNAL_STORAGE, then CAMERA, then RECORD_AUDIO.
                dealWithBatchCallback(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, BATCH_READ_EXTERNAL_STORAGE, BATCH_CAMERA, grantResults[0], false);
                break;

            // These two picker cases check the current permission state through PermissionHelper
            // rather than trusting grantResults, so the picker opens only when every needed
            // permission is held. The log line reads permissions.length, so permissions must not
            // be null here.
            case CAMERA_STORAGE:
                Log.i(TAG, String.format("getPermissions.CAMERA_STORAGE--> requestCode = %s, permissions.Length= %s, grantResults0= %s", requestCode, permissions.length,grantResults[0]));
                boolean hasCamera = PermissionHelper.hasPermissions(context, Manifest.permission.CAMERA);
                // Below API 33 (TIRAMISU), storage access means WRITE_EXTERNAL_STORAGE; from 33 on
                // it means READ_MEDIA_IMAGES. The camera also needs CAMERA, joined with && so that
                // either denial shows the toast.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    boolean hasStorage = hasCamera && PermissionHelper.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasStorage) {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary has WRITE_EXTERNAL_STORAGE");
                        ImagePickerHelper.openCamera();
                    } else {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary WRITE_EXTERNAL_STORAGE Deny");
                        Toast.makeText(context, context.getString(ResUtil.getString(context,"permission.CAMERA.denied")), Toast.LENGTH_SHORT).show();
                    }

                } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    boolean hasStorage = hasCamera && PermissionHelper.hasPermissions(context, Manifest.permission.READ_MEDIA_IMAGES);
                    if (hasStorage) {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary has READ_MEDIA_IMAGES");
                        ImagePickerHelper.openCamera();
                    } else {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary READ_MEDIA_IMAGES Deny");
                        Toast.makeText(context, context.getString(ResUtil.getString(context,"permission.CAMERA.denied")), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case PHOTO_STORAGE:
                Log.i(TAG, String.format("getPermissions.PHOTO_STORAGE--> requestCode = %s, permissions.Length= %s, grantResults0= %s", requestCode, permissions.length,grantResults[0]));

                // Same API split as the camera case, but the photo library needs only the storage
                // or media permission, not CAMERA.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    boolean hasStorage = PermissionHelper.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasStorage) {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary has WRITE_EXTERNAL_STORAGE");
                        ImagePickerHelper.openPhotoLibrary();
                    } else {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary WRITE_EXTERNAL_STORAGE Deny");
                        Toast.makeText(context, context.getString(ResUtil.getString(context, "permission.WRITE_EXTERNAL_STORAGE.denied")), Toast.LENGTH_SHORT).show();
                    }
                } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    boolean hasStorage = PermissionHelper.hasPermissions(context, Manifest.permission.READ_MEDIA_IMAGES);
                    if (hasStorage) {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary has READ_MEDIA_IMAGES");
                        ImagePickerHelper.openPhotoLibrary();
                    } else {
                        Log.i(TAG, "ImagePickerHelper.openPhotoLibrary READ_MEDIA_IMAGES Deny");
                        Toast.makeText(context, context.getString(ResUtil.getString(context, "permission.WRITE_EXTERNAL_STORAGE.denied")), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case READ_MEDIA_IMAGES:
                dealWithSingleCallback(context, Manifest.permission.READ_MEDIA_IMAGES, grantResults[0]);
                break;

        }
    }

    /**
     * A grant clears the saved status flag. A denial is marked permanent only when the system
     * would no longer show a rationale and the stored count is above 1.
     */
    static void dealWithSingleCallback(Context context, String permission, int grantResult){
        Log.e("wutest1", "dealWithSingleCallback");
        // strip the "android." prefix, leaving e.g. "permission.CAMERA"
        String itemName = permission.substring("android.".length());
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            Log.e("wutest1", itemName + " granted or granted once");
            Log.d(TAG, itemName + " granted or granted once");
            // Resets the stored status for this item, e.g. the key "permission.CAMERA", to false
            // after any grant.
            PermissionHelper.setPreferenceStatus(context, itemName, false);
        } else {
            Log.e(TAG, itemName + " denied by dealWithSingleCallback");
            Log.e("wutest1", itemName + " denied by dealWithSingleCallback");
            // A false result after a denial is taken as the user's choice not to be asked again; a
            // true result leaves the preferences untouched.
            if(!((Activity)context).shouldShowRequestPermissionRationale(permission)){
                Log.d(TAG, "_1_ " + itemName + ".NeverEver");
                Log.e("wutest1", itemName + ".NeverEver 保存本地并不再提示");
                // An empty stored value counts as 0. A non-numeric value would make
                // Integer.parseInt throw.
                String count = PermissionHelper.readPreferences(context, itemName + "_counts");
                int countInt = 0;
                if (count.equals("")) {
                    countInt = 0;
                } else {
                    countInt = Integer.parseInt(count);
                }
                // The count must be at least 2: "2" sets "permission.CAMERA.NeverEver" to YES,
                // while "1" or "" does not.
                if (countInt > 1) {
                    PermissionHelper.writePreferences(context, itemName + ".NeverEver", "YES");
                }
            }

        }
    }

    /**
     * Unlike the single case, a batch denial writes the NeverEver flag at once with no count
     * check. requestCode is not read in the body.
     */
    private static void dealWithBatchCallback(Context context, String permission, String extraPermission, int requestCode, int extraRequestCode, int grantResult, boolean notShowRationaleDialog){
        String itemName = permission.substring("android.".length());
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, itemName + " granted or granted once");
            PermissionHelper.setPreferenceStatus(context, itemName, false);
            // The length check makes sure the substring below leaves a non-empty item name.
            if (extraPermission != null && extraPermission.length() > "android.".length()) {
                String extraItemName = extraPermission.substring("android.".length());

                // The mute path calls checkPermissionsMute without the title and description
                // strings. The other path looks up "<item>.title" and "<item>.desc", e.g.
                // "permission.RECORD_AUDIO.title", so those resources must exist for each chained
                // permission.
                if (notShowRationaleDialog) {

                    PermissionHelper.checkPermissionsMute(context, extraPermission, extraRequestCode);

                } else {
                    PermissionHelper.checkPermissions(
                            context,
                            extraPermission,
                            context.getString(ResUtil.getString(context, extraItemName + ".title")),
                            context.getString(ResUtil.getString(context, extraItemName + ".desc")),
                            extraRequestCode,
                            extraItemName
                    );
                }
            }
        } else {
            if(!((Activity)context).shouldShowRequestPermissionRationale(permission)){
                Log.e(TAG, itemName + " denied");
                PermissionHelper.writePreferences(context, itemName + ".NeverEver", "YES");
            }

        }
    }

    /**
     * Shows the shared "all_items" denial notice. Only the last flag changes: true when the stored
     * "count_items" value is exactly "0", false for any other value, including empty.
     */
    private static void showAlertDialog(Context context){
        String count = PermissionHelper.readPreferences(context, "count_items");
        Log.d(TAG, "count_items is " + count);
        if (count.equals("0")) {
            PermissionHelper.permissionDenied(
                    context,
                    "all_items",
                    context.getString(ResUtil.getString(context,"permission.denied.alert")),
                    "x3dgame_choice_setting",
                    null,
                    true
            );
        } else {
            PermissionHelper.permissionDenied(
                    context,
                    "all_items",
                    context.getString(ResUtil.getString(context,"permission.denied.alert")),
                    "x3dgame_choice_setting",
                    null,
                    false
            );
        }

    }

    /**
     * The reverse of the single request codes for five permissions; any other permission string
     * returns -1, and a null argument would throw on equals.
     */
    public static int permissionMap( String permission) {

        if(permission.equals(Manifest.permission.READ_PHONE_STATE)){
            return READ_PHONE_STATE;
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            return CAMERA;
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return RECORD_AUDIO;
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return WRITE_EXTERNAL_STORAGE;
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return READ_EXTERNAL_STORAGE;
        }

        return -1;
    }

}
