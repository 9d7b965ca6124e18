package com.obvifen.x3dgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts MainActivity as the launcher does and talks to it as the game's scripts do: calls go in
 * through CallPlatformFunc, and what reached the game is read from the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected MainActivity activity;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void resetGameState() {
        // the activity installs a crash handler; the next test must not chain to this one
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        PlatformInterfaceDelegation.exit_flag = false;
        PlatformHelper.mOpenLoginCallback = null;
        // a storage volume, so getObbDir() is not null (onCreate's OBB check needs a real dir)
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** MainActivity up and resumed, without the splash dialog. */
    protected MainActivity start() {
        setSettingFlag("OpenSplashDialog", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Sets a boolean meta-data of the app's manifest, as GetSettingFlag reads it. */
    protected static void setSettingFlag(String key, boolean value) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(key, value);
    }

    /** A script call, then the UI thread runs what it posted. */
    protected String call(String func, String data, String callbackId) {
        String ret = activity.CallPlatformFunc(func, data, callbackId);
        idle();
        return ret;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each message that reached the game object "GameMain", as "method message". */
    protected static List<String> gameMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("GameMain ")) {
                out.add(item.msg.substring("GameMain ".length()));
            }
        }
        return out;
    }

    /** The data that the script function or callback id received through CallScriptFunc, in order. */
    protected static List<String> scriptCalls(String callback) throws JSONException {
        List<String> out = new ArrayList<>();
        for (String message : gameMessages()) {
            if (message.startsWith("CallScriptFunc ")) {
                JSONObject json = new JSONObject(message.substring("CallScriptFunc ".length()));
                if (callback.equals(json.optString("callback"))) {
                    out.add(json.has("data") ? json.getString("data") : null);
                }
            }
        }
        return out;
    }
}
