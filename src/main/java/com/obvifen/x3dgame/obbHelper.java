package com.obvifen.x3dgame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Where the game's expansion (OBB) file lives and whether the game uses one.
 */
public class obbHelper {
    private static final String TAG = "obbHelper";

    /**
     * The boolean application meta-data "OpenObb"; false when it is missing.
     */
    public static boolean IsOpenObb(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData != null && appInfo.metaData.getBoolean("OpenObb");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The standard main expansion file path, "<obb dir>/main.<versionCode>.<packageName>.obb";
     * null when there is no obb dir (shared storage missing) or the package cannot be read.
     */
    public static String GetObbPath(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            File obbDir = context.getObbDir();
            if (obbDir == null) {
                Log.e(TAG, "GetObbPath: no shared storage, so no obb dir");
                return null;
            }
            String path = obbDir.getAbsolutePath() + "/main." + versionCode + "." + context.getPackageName() + ".obb";
            Log.d(TAG, "GetObbPath: " + path);
            return path;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
