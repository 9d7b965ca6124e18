package com.uwa.uwascreen;

import android.util.Log;

/**
 * Stand-in for UWA's screen capture plugin, which reads frames from the Unity renderer. The
 * renderer is not here: ScreenCaptureInit only marks the capture ready, and ScreenCapture only
 * logs the path and quality it was asked for; no file is written.
 */
public class ScreenCaptureForUnity {
    private static final String TAG = "ScreenCaptureForUnity";
    private static boolean ready = false;

    public static void ScreenCaptureInit(int value) {
        Log.i(TAG, "ScreenCaptureInit " + value);
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void ScreenCapture(String path, int quality) {
        Log.i(TAG, "ScreenCapture " + path + " " + quality);
    }
}
