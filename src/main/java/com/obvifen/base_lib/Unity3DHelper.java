package com.obvifen.base_lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Static device, storage, network and UI helpers for the game's platform functions.
 * {@link #init(Activity)} must run first: every member works on the activity handed in there.
 */
public class Unity3DHelper {
    private static final String TAG = "[Base]Unity3DHelper";

    /** Version number of this base library, reported next to the game layer's own. */
    private static final int BASE_LIB_VERSION = 1;

    private static final String PREFS_NAME = "Unity3DHelper";
    private static final String KEY_LANGUAGE = "language";

    private static Activity mActivity;
    private static ProgressDialog mProgressDialog;

    public static void init(Activity activity) {
        mActivity = activity;
    }

    public static int getBaseLibVersion() {
        return BASE_LIB_VERSION;
    }

    // ---------------------------------------------------------------- language

    /**
     * Switches the activity's resources to language, given as "fr", "fr_FR" or "fr-FR".
     */
    public static void setLanguage(String language) {
        String[] parts = language.split("[_-]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Resources res = mActivity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        QLog.Log(TAG, "setLanguage: " + locale);
    }

    /**
     * Remembers language for the next start; getLocalLanguage answers it from then on.
     */
    public static void saveLanguage(String language) {
        getPrefs().edit().putString(KEY_LANGUAGE, language).apply();
    }

    /**
     * The saved language, or the system's when none was saved.
     */
    public static String getLocalLanguage() {
        String language = getPrefs().getString(KEY_LANGUAGE, "");
        if (TextUtils.isEmpty(language)) {
            language = getSystemLanguage();
        }
        return language;
    }

    /**
     * The system's first locale, for example "en_US" ("en" when it names no country).
     */
    public static String getSystemLanguage() {
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    private static SharedPreferences getPrefs() {
        return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- network

    /**
     * "WIFI", "2G", "3G", "4G" or "5G" for the active network, "UNKNOWN" for another kind or a
     * mobile generation that cannot be read, "NONE" without a network.
     */
    public static String GetNetWorkType() {
        NetworkCapabilities caps = getActiveCapabilities();
        if (caps == null) {
            return "NONE";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WIFI";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return getMobileGeneration();
        }
        return "UNKNOWN";
    }

    public static boolean isWifiConnected() {
        return "WIFI".equals(GetNetWorkType());
    }

    public static boolean is2GConnected() {
        return "2G".equals(GetNetWorkType());
    }

    public static boolean is3GConnected() {
        return "3G".equals(GetNetWorkType());
    }

    public static boolean is4GConnected() {
        return "4G".equals(GetNetWorkType());
    }

    /**
     * True when the active network offers internet access.
     */
    public static boolean isInternetConnected() {
        NetworkCapabilities caps = getActiveCapabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static NetworkCapabilities getActiveCapabilities() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    /**
     * The generation of the mobile data network. Reading it needs READ_PHONE_STATE from Android
     * 11 on; without it the answer is "UNKNOWN".
     */
    private static String getMobileGeneration() {
        int type;
        try {
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            type = tm.getDataNetworkType();
        } catch (SecurityException e) {
            QLog.Log(TAG, "getDataNetworkType: " + e.getMessage());
            return "UNKNOWN";
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    // ---------------------------------------------------------------- device

    /**
     * The id kept in DeviceHelper's file; on first use a random one is made and kept there.
     */
    public static String GetSingalDeviceid() {
        String deviceId = DeviceHelper.getDeviceid();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            DeviceHelper.updateDeviceid(deviceId);
            QLog.Log(TAG, "GetSingalDeviceid new id: " + deviceId);
        }
        return deviceId;
    }

    public static String getDeviceModelWithManu() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getNumberOfCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest cpuinfo_max_freq of all cores in kHz, -1 when no core reports one.
     */
    public static int getCPUMaxFreqKHz() {
        int maxFreq = -1;
        for (int i = 0; i < getNumberOfCPUCores(); i++) {
            File file = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!file.exists()) {
                continue;
            }
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line = reader.readLine();
                reader.close();
                if (line != null) {
                    maxFreq = Math.max(maxFreq, Integer.parseInt(line.trim()));
                }
            } catch (IOException | NumberFormatException e) {
                QLog.Log(TAG, "getCPUMaxFreqKHz " + file + ": " + e);
            }
        }
        return maxFreq;
    }

    /** Bytes allocated in the native heap. */
    public static long getNativeHeapAllocateSize() {
        return Debug.getNativeHeapAllocatedSize();
    }

    /** Size of the native heap in bytes. */
    public static long getNativeHeapSize() {
        return Debug.getNativeHeapSize();
    }

    /** Free bytes in the native heap. */
    public static long getNativeHeapFreeSize() {
        return Debug.getNativeHeapFreeSize();
    }

    /** Memory available to apps on the device, in bytes. */
    public static long getVailMemory() {
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    // ---------------------------------------------------------------- battery

    /** Charge in percent from the last battery broadcast, -1 before one arrived. */
    public static int getLevel() {
        return BatteryReceiver.getLevel();
    }

    /** Remaining capacity in percent, as the battery service reports it. */
    public static int getBatteryCapacity() {
        BatteryManager bm = (BatteryManager) mActivity.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** Instantaneous battery current in microamperes (negative while discharging). */
    public static int getBatteryElectricity() {
        BatteryManager bm = (BatteryManager) mActivity.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
    }

    /** Voltage in millivolts from the last battery broadcast, -1 before one arrived. */
    public static int getBatteryVoltage() {
        return BatteryReceiver.getVoltage();
    }

    // ---------------------------------------------------------------- storage

    /**
     * The app's external files dir, or its internal files dir when external storage is not
     * mounted; always ending in "/".
     */
    public static String getSdcardRootPath() {
        String state = Environment.getExternalStorageState();
        File folder;
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            folder = mActivity.getExternalFilesDir(null);
        } else {
            folder = mActivity.getFilesDir();
        }
        String path = folder.getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    /** Bytes available to the app under getSdcardRootPath. */
    public static long getSDCardAvailaleSize() {
        StatFs statFs = new StatFs(getSdcardRootPath());
        return statFs.getAvailableBytes();
    }

    /** True when external storage is mounted read-write. */
    public static boolean checkSDCardUsable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies the asset filename to the same relative path under getSdcardRootPath. With
     * overwrite false an existing file is kept (and counts as success). False when the asset is
     * missing or the copy fails.
     */
    public static boolean exportResourceFile(String filename, boolean overwrite) {
        return copyAsset(filename, new File(getSdcardRootPath() + filename), overwrite);
    }

    /**
     * Copies the asset sourceFileName to the file path desFileName, same rules as
     * exportResourceFile.
     */
    public static boolean exportResourceFile2OtherPath(String sourceFileName, String desFileName, boolean overwrite) {
        return copyAsset(sourceFileName, new File(desFileName), overwrite);
    }

    /**
     * Copies the asset folder directoryName with everything below it to the same relative path
     * under getSdcardRootPath. False when the folder holds nothing or any file fails.
     */
    public static boolean exportResourceDirectory(String directoryName, boolean overwrite) {
        AssetManager am = mActivity.getAssets();
        String[] names;
        try {
            names = am.list(directoryName);
        } catch (IOException e) {
            QLog.Log(TAG, "exportResourceDirectory " + directoryName + ": " + e);
            return false;
        }
        if (names == null || names.length == 0) {
            QLog.Log(TAG, "exportResourceDirectory " + directoryName + " is empty or missing");
            return false;
        }
        boolean ok = true;
        for (String name : names) {
            String child = directoryName + "/" + name;
            // The asset manager lists files as empty folders, so only a non-empty list is a folder.
            String[] grandChildren;
            try {
                grandChildren = am.list(child);
            } catch (IOException e) {
                grandChildren = null;
            }
            if (grandChildren != null && grandChildren.length > 0) {
                ok &= exportResourceDirectory(child, overwrite);
            } else {
                ok &= exportResourceFile(child, overwrite);
            }
        }
        return ok;
    }

    private static boolean copyAsset(String assetName, File dest, boolean overwrite) {
        if (dest.exists() && !overwrite) {
            QLog.Log(TAG, "copyAsset keeps existing " + dest);
            return true;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            InputStream in = mActivity.getAssets().open(assetName);
            OutputStream out = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyAsset " + assetName + " -> " + dest + " failed: " + e);
            return false;
        }
    }

    /**
     * The whole asset at filePath, or null when it is missing.
     */
    public static byte[] readBytesFromAssets(String filePath) {
        return readBytesFromAssets4K(filePath);
    }

    /**
     * The whole asset at filePath read in 4 KB chunks, so its length need not be known ahead; null
     * when it is missing.
     */
    public static byte[] readBytesFromAssets4K(String filePath) {
        try {
            InputStream is = mActivity.getAssets().open(filePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer, 0, 4096)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            return baos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "readBytesFromAssets4K " + filePath + ": " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- screen

    /** Full display width in pixels, system bars included. */
    public static int getScreenWidth() {
        return getRealMetrics().widthPixels;
    }

    /** Full display height in pixels, system bars included. */
    public static int getScreenHeight() {
        return getRealMetrics().heightPixels;
    }

    /** Width in pixels of the area the app's resources are laid out for. */
    public static int getScreenMetricsWidth() {
        return mActivity.getResources().getDisplayMetrics().widthPixels;
    }

    /** Height in pixels of the area the app's resources are laid out for. */
    public static int getScreenMetricsHeight() {
        return mActivity.getResources().getDisplayMetrics().heightPixels;
    }

    /** Diagonal of the display in inches. */
    public static double getScreenInches() {
        DisplayMetrics dm = getRealMetrics();
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static int getDPI() {
        return mActivity.getResources().getDisplayMetrics().densityDpi;
    }

    private static DisplayMetrics getRealMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    // ---------------------------------------------------------------- app and UI

    /** Opens url with whatever app views it, normally the browser. */
    public static void openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(intent);
    }

    /**
     * Starts the app again from its launcher activity and closes this one. The process keeps
     * running.
     */
    public static void restartApp() {
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /**
     * Shows a modal spinner with msg, or changes the message of the one already up. Any thread.
     */
    public static void showProgress(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(msg);
                mProgressDialog.show();
            }
        });
    }

    /** Closes the spinner of showProgress, if one is up. Any thread. */
    public static void closeProgress() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * An update prompt: the ok button opens url, the cancel button only closes it. UI thread.
     */
    public static void popUpdateAlertView(String title, String message, String ok, String cancel, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openLink(url);
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
