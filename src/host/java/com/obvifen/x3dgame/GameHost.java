package com.obvifen.x3dgame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: boots MainActivity under Robolectric, its host here, and does the engine's
 * part. It reads the game script's calls from a file, one a line as function, data and callback
 * id separated by tabs ('#' starts a comment), hands each to X3DGameActivity.CallPlatformFunc on
 * the UI thread, lets the main looper run, and prints the return value and every message that
 * reached "GameMain".
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    private int seen = 0;

    public static void main(String[] args) {
        // the run itself happens in Robolectric's sandbox, which has classes of its own
        System.setProperty("x3dgame.calls", args.length > 0 ? args[0] : "examples/calls.tsv");
        Result result = new JUnitCore().run(GameHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("x3dgame.calls")), StandardCharsets.UTF_8);
        // the device's shared storage, where the app's OBB folder lies
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        System.out.println("MainActivity started");
        printGameMessages();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t", -1);
            String func = parts[0];
            String data = parts.length > 1 ? parts[1] : "";
            String callbackId = parts.length > 2 ? parts[2] : "";
            System.out.println("> " + func + " " + data + (callbackId.isEmpty() ? "" : " (callback " + callbackId + ")"));
            try {
                String ret = activity.CallPlatformFunc(func, data, callbackId);
                idle();
                System.out.println("< " + ret);
            } catch (RuntimeException e) {
                // the engine hands the exception to the script, and the game goes on
                System.out.println("< threw " + e);
            }
            printGameMessages();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printGameMessages() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (; seen < items.size(); seen++) {
            String msg = items.get(seen).msg;
            if (msg.startsWith("GameMain ")) {
                System.out.println("  to game: " + msg.substring("GameMain ".length()));
            }
        }
    }
}
