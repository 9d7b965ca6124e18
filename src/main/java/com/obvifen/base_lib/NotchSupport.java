/*
 * Adjusts a window so it draws into the display cutout area and reports a cutout length in pixels
 * through NotchSupportCallback.cutoutLengthAndroidP. notchsupport is the entry point. On API 28
 * and later it sets the cutout mode and full-screen flags, then getCutoutLengthAndroidP posts a
 * task to the decor view that reads the first cutout rectangle through invokeMethod and reports
 * its height later, on the UI thread. Below API 28 it picks a vendor-specific probe by
 * Build.BRAND, each reached by reflection, and reports the result at once, giving 0 when the brand
 * is not matched or no notch is found. The class keeps no state, so the single shared instance can
 * be called repeatedly.
 */
package com.obvifen.base_lib;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class NotchSupport {

    private static final String TAG = "[Base]NotchSupport";

    /**
     * Holder idiom: the instance is built when getInstance first touches NotchSupportHolder, and
     * JVM class initialization builds it only once.
     */
    private static class NotchSupportHolder {
        private static NotchSupport instance = new NotchSupport();
    }
    public static NotchSupport getInstance() {
        return NotchSupportHolder.instance;
    }

    /**
     * Below API 28 the callback runs synchronously on the calling thread. On API 28 and later it
     * runs later from a posted task, and only when a cutout rectangle is found.
     */
    public void notchsupport(Context context, Window window, NotchSupportCallback notchSupportCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            QLog.Log(TAG, "build version >= 28");
            try {
                // The field is reached by reflection, so a failure here is caught below and skips
                // only the cutout mode and the system UI flags; the window flags after the try
                // block are still applied.
                Class mLayoutParamsCls =  Class.forName("android.view.WindowManager$LayoutParams");
                // 刘海屏延伸到刘海里面
                Field layoutInDisplayCutoutMode = mLayoutParamsCls.getField("layoutInDisplayCutoutMode");
                WindowManager.LayoutParams mLayoutParams = window.getAttributes();
                // The field is changed on the window's own attributes object, which must be passed
                // back through setAttributes for the window to apply it.
                layoutInDisplayCutoutMode.set(mLayoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                window.setAttributes(mLayoutParams);
                // The hide-navigation and full-screen visibility flags hide both system bars, and
                // the two layout flags let content lay out as if the bars were absent, starting at
                // the top edge under the cutout.
                window
                        .getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException classNotFoundException) {
                classNotFoundException.printStackTrace();
            }

            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Measurement is deferred to the decor view's message queue because root window insets
            // are only available once the view is attached.
            getCutoutLengthAndroidP(context, window, notchSupportCallback);
        }else{
            QLog.Log(TAG, "build version < 28");
            float notchLength = 0.0f;
            // Lowercasing makes the match independent of case in the BRAND value. Each case leaves
            // notchLength at 0 unless its probe reports a notch, so an unknown brand or a failed
            // probe reports 0.
            switch (Build.BRAND.toLowerCase()) {
                case "xiaomi": {
                    // getNotchMIUI returns its default of 0 when the property is absent or cannot
                    // be read, so only an explicit value of 1 counts as a notch.
                    if (getNotchMIUI("ro.miui.notch", 0) == 1) {
                        // The dimension is looked up by name in the framework ("android") package;
                        // an identifier of 0 means it does not exist, and the length stays 0.
                        int mi_resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
                        if (mi_resourceId > 0) {
                            notchLength = context.getResources().getDimensionPixelSize(mi_resourceId);
                        }
                    }
                    break;
                }
                case "huawei": {
                    boolean notch = hasNotchInScreenEMUI(context);
                    if (notch) {
                        // getNotchSizeEMUI returns {0, 0} on any failure. Only the first element
                        // is used here, which that method's own comment gives as the width in
                        // pixels.
                        int[] array = getNotchSizeEMUI(context);
                        notchLength = array[0];
                        // notchsize[1] 缺口高度
                    }
                    break;
                }
                case "oppo": {
                    if (context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                        // A fixed pixel value, not scaled by density, unlike the dp-based value in
                        // the next case.
                        notchLength = 324.0f;
                    }
                    break;
                }
                case "vivo": {
                    if (hasNotchAtVivo(context)) {
                        // 100 dp is converted to pixels through dp2px, e.g. 275 px at density
                        // 2.75.
                        notchLength = dp2px(context, 100);
                    }
                    break;
                }
                default: {

                }
            }
            // Runs synchronously for every branch, including when notchLength is still 0.
            notchSupportCallback.cutoutLengthAndroidP(notchLength);
        }
    }

    /**
     * Looks up a public method by name and parameter types and invokes it on obj. Every reflective
     * failure is printed and mapped to a null return, so callers must treat null as "not
     * available". Passing null as value invokes a method that takes no parameters.
     */
    public Object invokeMethod(String className, String methodName, Object obj, Class[] para, Object[] value) {
        try {
            Class mCls = Class.forName(className);
            Method method; // 获取方法
            method = mCls.getMethod(methodName, para);
            return method.invoke(obj, value);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断EMUI版本是否有刘海屏。
     *
     * @return {true} 有刘海屏
     * {false} 无刘海屏
     */
    public boolean hasNotchInScreenEMUI(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // Loaded through the app's class loader; on devices without this class, the
            // ClassNotFoundException branch logs and the method returns false.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static, so Method.invoke ignores the receiver argument. The final
            // Throwable catch silently absorbs errors too, keeping false as the result.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            QLog.Log(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            QLog.Log(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            QLog.Log(TAG, "hasNotchInScreen Exception");
        } catch (Throwable e) {
        }
        return ret;
    }


    /**
     * 获取EMUI版本设备的刘海尺寸。
     *
     * @return int[0]：刘海的宽度（px）；
     * int[1]：刘海的高度（px）。
     */
    public int[] getNotchSizeEMUI(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // Same static call pattern as hasNotchInScreenEMUI; any failure leaves the preset {0,
            // 0}.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            QLog.Log(TAG, "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            QLog.Log(TAG, "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            QLog.Log(TAG, "getNotchSize Exception");
        } catch (Throwable e) {
        }
        return ret;
    }


    /**
     * Reads an integer system property through the hidden android.os.SystemProperties class. Every
     * exception is logged and yields defaultValue, so a missing property and an unreadable one
     * look the same.
     */
    public int getNotchMIUI(String key, int defaultValue) {
        int ret = defaultValue;
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("getInt", String.class, int.class);
            ret = (int) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            QLog.Log(TAG, "Platform error: " + e.toString());
        }
        return ret;
    }

    public boolean hasNotchAtVivo(Context context) {
        boolean hasNotch = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Static call with a fixed feature argument; any failure, including a missing class,
            // returns false.
            hasNotch = (boolean) get.invoke(FtFeature, 0x00000020);
        } catch (ClassNotFoundException e) {
            QLog.Log(TAG, "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            QLog.Log(TAG, "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            QLog.Log(TAG, "hasNotchAtVivo Exception");
        } catch (Throwable e) {
        }
        return hasNotch;
    }

    /**
     * Converts dp to pixels by scaling with the display density and adding 0.5 before truncating,
     * which rounds half up for positive values: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
     */
    private int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void getCutoutLengthAndroidP(Context context, Window window, NotchSupportCallback notchSupportCallback) {
        final View decorView = window.getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                // Each step goes through invokeMethod and stops silently on null. With no insets,
                // no cutout or an empty rectangle list, the callback is never called.
                Object rootWindowInsets = invokeMethod("android.view.View", "getRootWindowInsets", decorView, new Class[]{}, null);
                if (rootWindowInsets != null) {
                    Object displayCutout = invokeMethod("android.view.WindowInsets", "getDisplayCutout", rootWindowInsets, new Class[]{}, null);
                    if (displayCutout != null) {
                        // Unchecked cast that relies on getBoundingRects returning a list of Rect.
                        List<Rect> rectList = (List<Rect>) invokeMethod("android.view.DisplayCutout",
                                "getBoundingRects", displayCutout, new Class[]{}, null);
                        if (rectList != null && rectList.size() > 0) {
                            QLog.Log(TAG, "notchoffcialdc" + rectList);
                            // 只取第一个刘海区域
                            Iterator<Rect> iterator = rectList.iterator();
                            // Only the first rectangle is used, and its height in pixels is
                            // reported.
                            if (iterator.hasNext()) {
                                Rect r = iterator.next();
                                notchSupportCallback.cutoutLengthAndroidP(r.height());
                            }
                        }
                    }
                }
            }
        });
    }
}
