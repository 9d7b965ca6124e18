/*
 * Checks the two ways of leaving the game, the back key and the ExitDialog script call, and the
 * lifecycle events passed both to the game and to the SDK. With the exit flag off, either way
 * shows a quit dialog whose OK sends "QuitGame quit" to the game object; once SetExitFlag sets it
 * true, either way skips the dialog and calls the script function exit_game with empty data.
 * Robolectric keeps the latest AlertDialog, which the tests read back and click. The lifecycle
 * test drives one activity through its states with an ActivityController and records both sides in
 * order.
 */
package com.obvifen.x3dgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.obvifen.platform.PlatformSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Leaving the game (back key and the game's ExitDialog) and the lifecycle reports to the game.
 */
public class ExitAndLifecycleTest extends GameTestBase {

    /**
     * onKeyDown's return tells whether the activity consumed the back key; idle then runs whatever
     * it posted, such as showing the dialog.
     */
    private boolean back() {
        boolean consumed = activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return consumed;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void backShowsQuitDialogAndOkQuits() {
        start();
        assertTrue(back());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Message, title and both button labels all come from the app's string resources.
        assertEquals(activity.getString(R.string.x3dgameactivity_ifsurequit), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.x3dgameactivity_tips), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.x3dgameactivity_sure),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.x3dgameactivity_cancel),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // OK closes the dialog and sends QuitGame with the argument quit to GameMain.
        assertTrue(gameMessages().contains("QuitGame quit"));
    }

    @Test
    public void cancelOnlyClosesTheQuitDialog() {
        start();
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(gameMessages().contains("QuitGame quit"));
    }

    @Test
    public void exitFlagHandsBackToTheScript() throws Exception {
        start();
        call("SetExitFlag", "{\"flag\":true}", "");

        assertTrue(back());
        // No dialog was shown in this test, so the latest AlertDialog is null; the script gets one
        // exit_game call with empty data instead.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(""), scriptCalls("exit_game"));
    }

    @Test
    public void exitDialogFromTheGameFollowsTheSameChain() throws Exception {
        start();
        call("ExitDialog", "", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.x3dgameactivity_ifsurequit), shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(gameMessages().contains("QuitGame quit"));

        call("SetExitFlag", "{\"flag\":true}", "");
        call("ExitDialog", "", "");
        assertEquals(Arrays.asList(""), scriptCalls("exit_game"));
        // The latest AlertDialog is still the one from the first ExitDialog call, so the second
        // call showed none.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lifecycleReachesTheGameAndTheSdk() {
        // Built directly rather than through start(), so the controller is kept for driving the
        // lifecycle.
        setSettingFlag("OpenSplashDialog", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        final List<String> sdkSeen = new ArrayList<>();
        // The anonymous PlatformSdk records each lifecycle hook it receives; init hands it to
        // PlatformHelper with the activity, so the steps below reach it.
        PlatformHelper.init(new PlatformSdk(activity) {
            @Override
            public void _QdonStart() {
                sdkSeen.add("start");
            }

            @Override
            public void _QdonStop() {
                sdkSeen.add("stop");
            }

            @Override
            public void _QdonRestart() {
                sdkSeen.add("restart");
            }

            @Override
            public void _QdonResume() {
                sdkSeen.add("resume");
            }

            @Override
            public void _QdonPause() {
                sdkSeen.add("pause");
            }
        }, activity);
        // Clearing the log drops the messages from setup, so only the steps below are counted.
        ShadowLog.clear();

        // restart runs onRestart, then onStart
        controller.pause().resume().pause().stop().restart().resume();

        List<String> lifecycle = new ArrayList<>();
        for (String message : gameMessages()) {
            // Only messages starting with "On" are lifecycle reports; each is trimmed before
            // comparing.
            if (message.startsWith("On")) {
                lifecycle.add(message.trim());
            }
        }
        assertEquals(Arrays.asList("OnPause", "OnResume", "OnPause", "OnStop", "OnRestart", "OnStart", "OnResume"),
                lifecycle);
        // The SDK hooks get the same seven steps in the same order as the game.
        assertEquals(Arrays.asList("pause", "resume", "pause", "stop", "restart", "start", "resume"), sdkSeen);
    }
}
