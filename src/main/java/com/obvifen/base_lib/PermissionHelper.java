/*
 * Asks the user for Android runtime permissions behind an explanatory confirm dialog, keeping
 * per-permission state as strings in the private "PermissionDialog" shared preferences. The check
 * methods compare the current grant state with a stored "YES"/"NO" flag keyed by an id such as
 * "permission.CAMERA". When the permission is missing and the flag allows, they open a confirm
 * dialog whose callback either requests the permission or shows a dialog leading to the app's
 * system settings page. Otherwise they report a granted result to
 * PermissionCallback.getPermissions. The same id prefixes the string resources for the dialog
 * texts (".title", ".desc", ".denied") and the preference keys ("_counts", ".NeverEver").
 */
package com.obvifen.base_lib;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public class PermissionHelper  {
    private static final String TAG = "Permissions";
    /**
     * Appended to a permission id to form the key whose "YES" value sends a confirmed dialog to
     * the settings dialog instead of a new system request.
     */
    public static final String NeverRequestSuffix = ".NeverEver";
    /**
     * Only init sets and reads this; every other method uses the Context passed to it.
     */
    private static Context mContext = null;

    /**
     * Counts calls down in "count_items": a missing value is seeded with "3", and any other
     * non-zero value is decremented, so successive calls store "2", "1", then "0". At "0" it only
     * reads the "all_items" flag, which seeds that flag to "YES" if it is absent, and logs when it
     * is off. A non-numeric value makes Integer.valueOf throw; the exception is caught and logged,
     * and the stored value stays as it was.
     */
    public static void init(Context context){
        mContext = context;
        String stateCount = PermissionHelper.readPreferences(mContext, "count_items");
        if(stateCount==null || stateCount.equals("")){
            PermissionHelper.writePreferences(mContext,"count_items", "3");
        }
        else if(stateCount.equals("0"))
        {
            boolean bstate = PermissionHelper.getPreferenceStatus(mContext, "all_items");
            if(!bstate){
                Log.d(TAG,"The switch status for batch-permission-dialog has been set to OFF");
            }
        }
        else{
            try {
                PermissionHelper.writePreferences(mContext,"count_items", ""+(Integer.valueOf(stateCount)-1));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"Write preference error");
            }
        }
    }


    /**
     * Returns "" instead of null for a missing key, so callers can call equals on the result
     * directly.
     */
    public static String  readPreferences(Context mContext,String key){
        // Every helper opens the same "PermissionDialog" file through the application context, so
        // values are shared whatever Context a caller passes.
        SharedPreferences setting = mContext.getApplicationContext().getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE);
        return setting.getString(key, "");
    }
    public static void writePreferences(Context mContext,String key,String nextId){
        SharedPreferences.Editor editor = mContext.getApplicationContext().getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE).edit();//获取编辑器
        editor.putString(key,nextId );
        // apply writes to disk asynchronously, but the in-memory value is visible to the next read
        // at once.
        editor.apply();
    }


    /**
     * Treats an unknown key as allowed: when the value is absent or empty it stores "YES" and
     * returns true. Otherwise it returns true only for "YES" after trimming, so "NO" or any other
     * text yields false.
     */
    public static boolean getPreferenceStatus(Context mContext,String key){
        SharedPreferences setting = mContext.getApplicationContext().getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE);
        boolean mState = false;
        String bAllow = setting.getString(key, "");
        if(bAllow==null || bAllow.equals("")){
            mState = true;
            SharedPreferences.Editor edit = setting.edit();
            edit.putString(key, "YES");
            edit.apply();
        }else{
            mState = bAllow.trim().equals("YES");
        }
        return mState;
    }

    /**
     * Writes the flag that getPreferenceStatus reads; "NO" goes through commit, which writes
     * synchronously, while "YES" uses apply.
     */
    public static void setPreferenceStatus(Context mContext,String key,boolean bValue){
        SharedPreferences setting = mContext.getApplicationContext().getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = setting.edit();
        if(bValue) {
            edit.putString(key, "YES");
            edit.apply();
        }
        else {
            edit.putString(key, "NO");
            edit.commit();
        }
    }


    //以下函数为封装好的逐项请求函数
    //--------------------------------------start---------------------------------------------------
    public static void checkStoragePermission(Context mActivity, int requestCode){
        // Dispatches on requestCode: CAMERA and CAMERA_STORAGE ask only for the camera through the
        // counted path, PHOTO_STORAGE asks for all missing photo permissions at once, and any
        // other code asks for write storage.
        if(requestCode == PermissionCallback.CAMERA || requestCode == PermissionCallback.CAMERA_STORAGE){
            PermissionHelper.checkCameraStoragePermission(mActivity);
        }
        else if(requestCode == PermissionCallback.PHOTO_STORAGE){
            // photoMissingPermission returns an empty array when everything is already held, and
            // checkPermissionsMulteCanAsk then reports success without a dialog.
            PermissionHelper.checkPermissionsMulteCanAsk(mActivity, PermissionHelper.photoMissingPermission(mActivity),
                    mActivity.getString(ResUtil.getString(mActivity, "permission.WRITE_EXTERNAL_STORAGE.title")),
                    mActivity.getString(ResUtil.getString(mActivity, "permission.WRITE_EXTERNAL_STORAGE.desc")),
                    requestCode, "permission.WRITE_EXTERNAL_STORAGE");
        }
        else{
            PermissionHelper.checkStoragePermission(mActivity);
        }
    }

    public static void checkStoragePermission(Context mContext){
        // Counted path: after two requests, the third confirmed prompt leads to the settings
        // dialog instead of another request.
        checkPermissions(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                mContext.getString(ResUtil.getString(mContext, "permission.WRITE_EXTERNAL_STORAGE.title")),
                mContext.getString(ResUtil.getString(mContext, "permission.WRITE_EXTERNAL_STORAGE.desc")),
                PermissionCallback.WRITE_EXTERNAL_STORAGE, "permission.WRITE_EXTERNAL_STORAGE");
    }


    public static void checkMediaImages(Context mContext){
        // Same counted path; the id "permission.READ_MEDIA_IMAGES" selects both the dialog strings
        // and the "_counts" and ".NeverEver" keys.
        checkPermissions(mContext,
                Manifest.permission.READ_MEDIA_IMAGES,
                mContext.getString(ResUtil.getString(mContext, "permission.READ_MEDIA_IMAGES.title")),
                mContext.getString(ResUtil.getString(mContext, "permission.READ_MEDIA_IMAGES.desc")),
                PermissionCallback.READ_MEDIA_IMAGES, "permission.READ_MEDIA_IMAGES");
    }

    public static void checkReadStoragePermission(Context mContext){
        checkPermissions(mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                mContext.getString(ResUtil.getString(mContext, "permission.READ_EXTERNAL_STORAGE.title")),
                mContext.getString(ResUtil.getString(mContext, "permission.READ_EXTERNAL_STORAGE.desc")),
                PermissionCallback.READ_EXTERNAL_STORAGE, "permission.READ_EXTERNAL_STORAGE");
    }


    public static void checkCameraStoragePermission(Context mContext){
        // Camera through the counted path, under CAMERA_STORAGE; checkCameraPermission asks for
        // the same permission uncounted under CAMERA.
        checkPermissions(mContext,
                Manifest.permission.CAMERA,
                mContext.getString(ResUtil.getString(mContext, "permission.CAMERA.title")),
                mContext.getString(ResUtil.getString(mContext, "permission.CAMERA.desc")),
                PermissionCallback.CAMERA_STORAGE, "permission.CAMERA");
    }



    public static void checkRecordPermission(Context mActivity) {
        checkPermissions(mActivity,
                Manifest.permission.RECORD_AUDIO,
                mActivity.getString(ResUtil.getString(mActivity, "permission.RECORD_AUDIO.title")),
                mActivity.getString(ResUtil.getString(mActivity, "permission.RECORD_AUDIO.desc")),
                PermissionCallback.RECORD_AUDIO, "permission.RECORD_AUDIO");
    }


    public static void checkCameraPermission(Context mActivity) {
        // Uncounted path: only the stored flag and the ".NeverEver" value keep the system request
        // from being made.
        checkPermissionsCanAsk(mActivity,
                Manifest.permission.CAMERA,
                mActivity.getString(ResUtil.getString(mActivity, "permission.CAMERA.title")),
                mActivity.getString(ResUtil.getString(mActivity, "permission.CAMERA.desc")),
                PermissionCallback.CAMERA, "permission.CAMERA");
    }



    public static void checkPhonePermission(Context mActivity) {
        checkPermissionsCanAsk(mActivity,
                Manifest.permission.READ_PHONE_STATE,
                mActivity.getString(ResUtil.getString(mActivity, "permission.READ_PHONE_STATE.title")),
                mActivity.getString(ResUtil.getString(mActivity, "permission.READ_PHONE_STATE.desc")),
                PermissionCallback.READ_PHONE_STATE, "permission.READ_PHONE_STATE");
    }

    /**
     * Prompts without counting. When the permission is missing and the id flag allows,
     * getPermissions shows the confirm dialog. Both the granted case and the flag-off case fall
     * into the else branch and report PERMISSION_GRANTED for requestCode with a null permission
     * array.
     */
    public static void checkPermissionsCanAsk(Context mContext, String permission, String title, String desc, int requestCode, String id) {
        int result = mContext.checkSelfPermission(permission);
        Log.e("wutest1","checkPermissionsCanAsk Check " + permission + " result: " + result);
        Log.e(TAG,"Check " + permission + " result: " + result);
        // Besides reading the flag, this seeds it to "YES" the first time an id is seen.
        boolean canAsk = PermissionHelper.getPreferenceStatus(mContext, id);
        if ( PackageManager.PERMISSION_GRANTED != result && canAsk) {
            Log.d(TAG,permission + " is not granted: start requiring");
            Log.e("wutest1","checkPermissionsCanAsk "+permission + " is not granted: start requiring");
            PermissionHelper.getPermissions(mContext ,permission, title, desc, requestCode, id);
        } else {
            Log.e("wutest1","getPermissions "+requestCode);
            PermissionCallback.getPermissions(mContext, requestCode, null, new int[]{PackageManager.PERMISSION_GRANTED, 0});
        }
    }

    //检测权限，如重复次数少于x次则可以检测
    public static void checkPermissions(Context mContext, String permission, String title, String desc, int requestCode, String id) {
        int result = mContext.checkSelfPermission(permission);
        Log.e(TAG, "wutest Check " + permission + " result: " + result);
        boolean canAsk = getPreferenceStatus(mContext, id);
        Log.e(TAG, "wutest canAsk " + canAsk);
        // "<id>_counts" holds how many times this permission was prompted; an empty value means
        // zero, while a non-numeric one makes parseInt throw out of this method.
        String curCounts = PermissionHelper.readPreferences(mContext, id+"_counts");
        int count = 0;
        if(!curCounts.equals("")){
            count = Integer.parseInt(curCounts);
        }
        if ( PackageManager.PERMISSION_GRANTED != result && canAsk) {
            Log.d(TAG, permission + " is not granted: start requiring");
            Log.d(TAG, permission + " count " + curCounts);
            // The count rises before the dialog opens, so the callback sees this prompt included.
            // The first prompt stores 1 and the second 2, and both request. The third stores 3,
            // and since 2 < 3 the callback shows the settings dialog. The count also rises when
            // the user never confirms.
            PermissionHelper.writePreferences(mContext,id+"_counts", ++count+"");
            PermissionHelper.getPermissionsWithCount(mContext, permission, title, desc, requestCode, id);
        } else {
            // Unlike the other report paths, this one passes the permission name in the array.
            PermissionCallback.getPermissions(mContext, requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED,0});
        }
    }

    /**
     * Grant state comes only from the array length: an empty array, meaning nothing is missing,
     * counts as granted. Any non-empty array keeps result at -1, so the dialog opens whenever the
     * flag allows.
     */
    private static void checkPermissionsMulteCanAsk(Context mContext, String[] permission, String title, String desc, int requestCode, String id) {
        int result = -1;
        if(permission.length < 1){
            result = PERMISSION_GRANTED;
        }
        Log.e(TAG,"Check " + permission + " result: " + result);
        boolean canAsk = PermissionHelper.getPreferenceStatus(mContext, id);
        if ( PackageManager.PERMISSION_GRANTED != result && canAsk) {
            Log.d(TAG,permission + " is not granted: start requiring");
            PermissionHelper.getPermissionsMulte(mContext ,permission, title, desc, requestCode, id);
        } else {
            PermissionCallback.getPermissions(mContext, requestCode, null, new int[]{PackageManager.PERMISSION_GRANTED, 0});
        }
    }

    /**
     * On confirm, a "<id>.NeverEver" value of "YES" shows the settings dialog with the
     * "<id>.denied" text instead of asking. The context must be an Activity because of the cast,
     * and the result comes back to it under requestCode.
     */
    public static void getPermissions(Context mContext, String permissionName,String title,String desc,int requestCode,String id){
        Log.e("wutest1","getPermissions get "+permissionName + " dialog begins");
        Log.d(TAG,"get "+permissionName + " dialog begins");
        ConfirmDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                Log.d(TAG,"will start requiring "+permissionName);
                Log.e("wutest1","getPermissions will start requiring "+permissionName);
                // readPreferences returns "" for a missing key, so only a stored "YES" takes the
                // settings branch.
                String isNeverRequest = readPreferences(mContext,id+NeverRequestSuffix);
                Log.e("wutest1","getPermissions readPreferences "+id+NeverRequestSuffix);
                if(isNeverRequest!=null && isNeverRequest.equals("YES")){
                    Log.e("wutest1","getPermissions isNeverRequest.equals(\"YES\")"+permissionName);
                    permissionDenied(mContext,
                            mContext.getString(ResUtil.getString(mContext, "permission.SetingNotice.title")),
                            mContext.getString(ResUtil.getString(mContext, id+".denied")),
                            "x3dgame_choice_setting", null,false);
                }else{
                    Log.e("wutest1",String.format("PermissionHelper --> getPermissions --> x3dCallback2: isNeverRequest: %s", isNeverRequest));
                    ((Activity) mContext).requestPermissions(new String[]{permissionName}, requestCode);
                    Log.i(TAG, String.format("PermissionHelper --> getPermissions --> x3dCallback2: isNeverRequest: %s", isNeverRequest));
                }
            }
        }, title, desc);
    }

    /**
     * Works like getPermissions, but the request goes through PermissionActivityBaselib. The
     * callback also switches to the settings dialog once the stored count exceeds 2. The count is
     * read at confirm time, so it already includes the increment checkPermissions made before
     * opening the dialog.
     */
    public static void getPermissionsWithCount(Context mContext, String permissionName,String title,String desc,int requestCode,String id){
        Log.d(TAG,"get "+permissionName + " dialog begins");
        ConfirmDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                Log.d(TAG,"will start requiring "+permissionName);
                String isNeverRequest = readPreferences(mContext,id+NeverRequestSuffix);
                String curCounts = readPreferences(mContext,id+"_counts");
                // Reads a missing count as 0, so parseInt never receives an empty string.
                if(curCounts.equals("")){
                    curCounts = "0";
                }
                if((isNeverRequest!=null && isNeverRequest.equals("YES")) ||
                        2 < Integer.parseInt(curCounts) ){
                    Log.e("wutest1","getPermissions isNeverRequest.equals(\"YES\")"+permissionName);
                    permissionDenied(mContext,
                            mContext.getString(ResUtil.getString(mContext, "permission.SetingNotice.title")),
                            mContext.getString(ResUtil.getString(mContext, id+".denied")),
                            "x3dgame_choice_setting", null,false);
                }else{
                    PermissionActivityBaselib.requestPermission((Activity) mContext, new String[]{permissionName}, requestCode);
                }
            }
        }, title, desc);
    }

    /**
     * Requests all names together in one call. Indexing permissionName[0] throws on an empty
     * array, a case checkPermissionsMulteCanAsk never passes on because it treats an empty array
     * as granted.
     */
    public static void getPermissionsMulte(Context mActivity, String[] permissionName,String title,String desc,int requestCode, String id){
        Log.d(TAG,"get permissionNameArr0:"+permissionName[0] +" dialog begins");
        ConfirmDialog.start(mActivity, new X3DListener() {
            @Override
            public void x3dCallback() {
                String isNeverRequest = PermissionHelper.readPreferences(mActivity,id+NeverRequestSuffix);
                if(isNeverRequest!=null && isNeverRequest.equals("YES")){
                    permissionDenied(mActivity, mActivity.getString(ResUtil.getString(mActivity, "permission.SetingNotice.title")),
                            mActivity.getString(ResUtil.getString(mActivity, id + ".denied")),
                            "x3dgame_choice_setting", null,false);
                }else {
                    Log.i(TAG, String.format("PermissionHelper --> getPermissions --> x3dCallback2: isNeverRequest: %s", isNeverRequest));
                    PermissionActivityBaselib.requestPermission(mActivity, permissionName, requestCode);
                }
            }
        }, title, desc);
    }

    /**
     * Requests without a confirm dialog, and only when the system says a rationale should be
     * shown, which is after an earlier denial without "don't ask again". Before the first request,
     * after a permanent denial, and when already granted, it reports a granted result instead.
     */
    public static void checkPermissionsMute(Context mContext, String permission, final int requestCode) {
        int result = mContext.checkSelfPermission(permission);
        Log.e(TAG,"Check " + permission + " result: " + result);
        if (PackageManager.PERMISSION_GRANTED != result) {
            Log.d(TAG,permission + " is not granted: start requiring");
            if (((Activity) mContext).shouldShowRequestPermissionRationale(permission)) {
                Log.d(TAG, "will start requiring " + permission);
                PermissionActivityBaselib.requestPermission(mContext, new String[]{permission}, requestCode);
            }
            else{
                PermissionCallback.getPermissions(mContext, requestCode, null, new int[]{PackageManager.PERMISSION_GRANTED,0});
            }
        } else {
            PermissionCallback.getPermissions(mContext, requestCode, null, new int[]{PackageManager.PERMISSION_GRANTED,0});
        }
    }

    /**
     * Returns the checkSelfPermission value taken before any prompt, so a request started here
     * never changes the return value. Prompting needs bCanStart, a missing permission and a set
     * rationale flag.
     */
    public static int getPermissionStatus(Context mContext, String permissionName,boolean bCanStart){
        int result = mContext.checkSelfPermission(permissionName);
        Log.d(TAG,"Check " + permissionName + " result: " + result);
        if(result != PackageManager.PERMISSION_GRANTED && bCanStart )
        {
            Log.d(TAG,permissionName + " is negative");
            if (((Activity) mContext).shouldShowRequestPermissionRationale(permissionName)){
                Log.d(TAG,"will start requiring "+permissionName);
                int requestCode = PermissionCallback.permissionMap(permissionName);
                // strip the "android." prefix to get the resource key
                String cur = permissionName.substring(8);
                String title = mContext.getString(ResUtil.getString(mContext, cur + ".title"));
                String desc = mContext.getString(ResUtil.getString(mContext, cur + ".desc"));
                PermissionHelper.checkPermissionsCanAsk(mContext, permissionName, title, desc, requestCode, cur);
            }
            else{
                Log.e(TAG,"will not start requiring "+permissionName+" since system said no");
            }
        }
        return result;
    }

    /**
     * The dialog's confirm action opens this app's page in system settings through
     * ACTION_APPLICATION_DETAILS_SETTINGS and a "package:" URI, where permissions can be granted
     * by hand.
     */
    public static void permissionDenied(final Context context, String title, String desc, String ok, String cancel, boolean bcancelable) {
        X3DListener listener = new X3DListener() {
            public void x3dCallback() {
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                context.startActivity(intent);
            }
        };

        Log.e("wutest1","permissionDenied");
        ChoiceDialog.start(context,listener,title, desc, ok, cancel,bcancelable);
    }
    //---------------------------------------end---------------------------------------------------


    public static void permissionDenied(final Context context, String title, String desc,boolean bCancelable) {
        // Same settings shortcut, but passes null for both button labels and lets the caller
        // choose whether the dialog is cancelable.
        X3DListener listener = new X3DListener() {
            public void x3dCallback() {
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                context.startActivity(intent);
            }
        };

        ChoiceDialog.start(context,listener,title, desc, null, null,bCancelable);
    }

    public static boolean hasPermissions(Context context, String permission) {
        return context.checkSelfPermission(permission) == PERMISSION_GRANTED;
    }


    /**
     * Lists only the permissions not yet granted, write storage before camera, so an empty array
     * means both are held.
     */
    public static String[] cameraMissingPermission(Context activity) {
        ArrayList<String> permissions = new ArrayList<String>();
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    public static String[] photoMissingPermission(Context activity) {
        ArrayList<String> permissions = new ArrayList<String>();
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // READ_MEDIA_IMAGES exists only from API 33 (TIRAMISU), so older devices can list write
        // storage alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                != PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        return permissions.toArray(new String[permissions.size()]);
    }


}
