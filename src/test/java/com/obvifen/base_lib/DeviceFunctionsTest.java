/*
 * Drives device-facing game functions through GameTestBase's call, which takes a function name and
 * two strings and returns the answer as a string. The answers are checked against values planted
 * in Robolectric shadows. Each test plants its shadow state around start(), then reads back
 * version, device, screen, language, battery, clipboard, dialog, process and crash-handler
 * results. The helper expect checks several name and answer pairs in one go, always calling with
 * empty data.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.obvifen.base_lib.log.logcat.QdLogcatCrashHandler;
import com.obvifen.x3dgame.GameTestBase;
import com.obvifen.x3dgame.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DeviceFunctionsTest extends GameTestBase {

    /** Each function, called without data, answers the value after it. */
    private void expect(String... funcAndAnswer) {
        // Steps through name and answer pairs two at a time, so an odd count throws on the last
        // index. The function name is the assertion message, so a failure names the function.
        for (int i = 0; i < funcAndAnswer.length; i += 2) {
            assertEquals(funcAndAnswer[i], funcAndAnswer[i + 1], call(funcAndAnswer[i], "", ""));
        }
    }

    private String locale() {
        // The first locale of the activity's current configuration, in Locale.toString form such
        // as "de_DE" or "ja".
        return activity.getResources().getConfiguration().getLocales().get(0).toString();
    }

    @Test
    public void versionAndPackage() {
        start();
        // The expected text joins a fixed game version with whatever Unity3DHelper reports for the
        // base library, so only the fixed part is pinned here.
        expect("BaseLibVersion", "x3dgame.V2.version: 123516, base_lib.version: " + Unity3DHelper.getBaseLibVersion(),
                "GetVersion", "1.0", "GetVersionCode", "1", "GetPkgName", "com.obvifen.x3dgame",
                "GetPackageVersion", "1.0", "IsApkDebugable", "false");
        assertEquals("true", call("GetSettingFlag", "OpenObb", ""));
    }

    @Test
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // where DeviceHelper keeps the id
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The Android id is written after start(), so GetDeviceId must read it at call time to
        // answer "a1b2c3".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        // none kept yet: a new id is made, kept and answered again
        String staticId = call("get_staticdeviceid", "", "");
        assertFalse(staticId.isEmpty());
        // A second get_staticdeviceid must equal the first. The model answer joins manufacturer
        // and model with one space, so "Acme" and "X1" give "Acme X1".
        expect("get_staticdeviceid", staticId, "GetDeviceId", "a1b2c3", "GetDeviceModel", "Acme X1",
                "GetManufacturer", "Acme", "GetHardwareCpuName", DeviceHelper.GetHardwareCpuName(),
                "GetNumberOfCPUCores", String.valueOf(Runtime.getRuntime().availableProcessors()),
                "GetVailMemory", "123456789", "GetAndroidVersion", Build.VERSION.RELEASE, "GetSdkVersion", "35");
        for (String f : List.of("GetCPUMaxFreqKHz", "GetNativeHeapAllocateSize", "GetNativeHeapSize",
                "GetNativeHeapFreeSize")) {
            // These readings depend on the host, so they are only checked to be numbers of at
            // least -1.
            assertTrue(f, Long.parseLong(call(f, "", "")) >= -1);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenAndLight() {
        start();
        // w360dp-h640dp at xxhdpi scales by 3: 360 × 3 = 1080 and 640 × 3 = 1920 pixels, at 480
        // dpi.
        expect("GetScreenWidth", "1080", "GetScreenHeight", "1920", "GetScreenMetricsWidth", "1080",
                "GetScreenMetricsHeight", "1920", "GetDPI", "480", "GetOrientation", "portrait",
                "GetNotchLength", "0.0");
        // The diagonal in inches: sqrt(1080² + 1920²) ≈ 2202.9 pixels, divided by 480 dpi, gives
        // about 4.589.
        assertEquals(4.589, Double.parseDouble(call("GetInches", "", "")), 0.001);

        // With a default of 255 stored, SetLight sets the window brightness to 0.3. ResetLight
        // then puts -1, the window value that leaves brightness to the system.
        assertEquals("yes", call("SetDefaultLigt", "{\"defaultl\":255}", ""));
        call("SetLight", "", "");
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        call("ResetLight", "", "");
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void savedLanguageWinsOverTheSystemOnNextStart() {
        start();
        expect("GetSystemLanguage", "fr_FR", "GetLocalLanguage", "fr_FR");
        // SetLanguage answers "true" and switches the activity's resources straight away, while
        // GetSystemLanguage keeps reporting the device locale fr_FR.
        assertEquals("true", call("SetLanguage", "de_DE", ""));
        assertEquals("de_DE", locale());
        expect("GetLocalLanguage", "de_DE");

        // After SaveLanguage, finishing the activity and starting it again must bring it up in
        // "ja". The system language still answers fr_FR.
        call("SaveLanguage", "ja", "");
        activity.finish();
        start();
        assertEquals("ja", locale());
        expect("GetLocalLanguage", "ja", "GetSystemLanguage", "fr_FR");
    }

    @Test
    public void batteryFromTheLastBroadcast() {
        start();
        // The sticky broadcast reports level 50 on a scale of 200, so GetBatteryLevel answers 50 ×
        // 100 / 200 = 25. Capacity and current are expected from the BatteryManager properties set
        // below.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_VOLTAGE, 3800));
        // Lets the main looper deliver the broadcast before the battery is read.
        idle();
        BatteryManager bm = activity.getSystemService(BatteryManager.class);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250000);
        expect("GetBatteryLevel", "25", "GetBatteryVoltage", "3800", "GetBatteryCapacity", "80",
                "GetBatteryElectricity", "-250000");
    }

    @Test
    public void clipboard() {
        start();
        // An empty clipboard answers null and shows the x3dgameactivity_clipboard toast.
        assertNull(call("GetTextFormClipBoard", "", ""));
        assertEquals(activity.getString(R.string.x3dgameactivity_clipboard), ShadowToast.getTextOfLatestToast());
        call("CopyToClipBoard", "invite-42", "");
        expect("GetTextFormClipBoard", "invite-42");
    }

    @Test
    public void progressAndUpdateDialogs() {
        start();
        call("ShowProgress", "Loading", "");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading", shadowOf(progress).getMessage().toString());
        call("CloseProgress", "", "");
        assertFalse(progress.isShowing());

        // The update alert takes its texts and link as JSON. Its positive button must open the url
        // with ACTION_VIEW.
        call("PopUpdateAlertView", "{\"title\":\"Update\",\"message\":\"New\",\"okString\":\"OK\","
                + "\"cancelString\":\"Later\",\"url\":\"http://u.invalid/app\"}", "");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://u.invalid/app", opened.getAction() + " " + opened.getData());
    }

    @Test
    public void appsAndRestart() throws Exception {
        start();
        assertEquals("true", call("IsAppInstalled", "com.obvifen.x3dgame", ""));

        ActivityManager.RunningAppProcessInfo cheat = new ActivityManager.RunningAppProcessInfo();
        cheat.processName = "org.cheat.speeder";
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(cheat));
        // The data is a '#'-separated list matched against running process names. "speeder"
        // matches "org.cheat.speeder" and "none" matches nothing, so CatchIllegalApp is reported
        // once, with the word found.
        assertEquals("true", call("IsRunningIllegalApp", "speeder#none", ""));
        assertEquals("false", call("IsRunningIllegalApp", "none", ""));
        assertEquals(List.of("speeder"), scriptCalls("CatchIllegalApp"));

        // RestartApp must launch MainActivity in a cleared task and finish the current activity.
        call("RestartApp", "", "");
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashHandlerAppendsSeparatorAndHandsOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // The handler installed before start() is the one the crash handler must pass crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        start();
        start(); // the game opened again in the same process, as after RestartApp
        RuntimeException crash = new RuntimeException("crash");
        // The crash goes to whatever default handler the game left installed. That handler must
        // append the logcat separator to x3dgame_logcat.log and pass the crash on exactly once,
        // even though start() ran twice.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        File log = new File(QdLogcatCrashHandler.getInstance().GetSdcardRootPath(activity) + "x3dgame_logcat.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("----- logcat -----"));
        assertEquals(List.of(crash), handedOn);
    }
}
