/*
 * Plays a video through the game's OpenVideo call and the splash setting, then shows the splash
 * dialog. Robolectric plays no media, so each test fires the video's completion listener by hand
 * and then checks the dialog again after idle(). The splash dialog test is different: its image
 * loop runs on a real Timer, so that test polls the log instead.
 */
package com.obvifen.x3dgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obvifen.base_lib.VideoSystemPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Videos the game plays (OpenVideo, the splash video) and the splash dialog. */
public class VideoAndSplashTest extends GameTestBase {

    /** The view the dialog was given as content. */
    private static View contentOf(Dialog dialog) {
        // android.R.id.content is the frame that holds a dialog's content, and child 0 is the view
        // that was set as that content.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openVideoPlaysInItsDialogAndGetVideoStateFollows() {
        start();
        String path = activity.getCacheDir() + "/intro.mp4";
        call("OpenVideo", path, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VideoSystemPlayer);
        assertTrue(dialog.isShowing());
        // The OpenVideo dialog wraps its VideoView in a ViewGroup, so the VideoView is one level
        // further down.
        VideoView video = (VideoView) ((ViewGroup) contentOf(dialog)).getChildAt(0);
        assertEquals(path, shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // GetVideoState answers "1" while the video plays and "2" once it has completed.
        assertEquals("1", call("GetVideoState", "", null));

        // Completion is simulated by calling the listener the player registered, passing a null
        // MediaPlayer.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("2", call("GetVideoState", "", null));
    }

    @Test
    public void theSplashVideoPlaysFullScreenUntilItCompletes() {
        setSettingFlag("OpenSplashVideo", true);
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        FullScreenVideoView video = (FullScreenVideoView) contentOf(dialog);
        // The splash video is the raw resource videosplash, addressed as an android.resource URI
        // built from the package name and the resource id.
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.videosplash, shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        assertFalse(dialog.isShowing());
    }

    /** Waits, at most 10 s, for the splash loop's real Timer to finish. */
    private static void awaitSplashLoop() throws InterruptedException {
        // 200 tries of 50 ms give the 10 s limit. The Timer thread is outside the Robolectric
        // looper, so the test waits in real time for the "OnSplashFinished" log line.
        for (int i = 0; i < 200 && !ShadowLog.getLogsForTag("BackDialog").stream()
                .anyMatch(item -> item.msg.equals("OnSplashFinished")); i++) {
            Thread.sleep(50);
        }
        idle();
    }

    @Test
    public void theSplashDialogClosesOnceItsLoopIsDoneAndTheGameAllows() throws Exception {
        // Clears the static instance so that a dialog from an earlier test is not reused.
        ReflectionHelpers.setStaticField(BackDialog.class, "instance", null);
        setSettingFlag("OpenSplashDialog", true);
        // setup() takes MainActivity through its lifecycle with the splash flag already set, so
        // the dialog fragment gets added under the tag "BackgroundDialog".
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        BackDialog splash = (BackDialog) activity.getFragmentManager().findFragmentByTag("BackgroundDialog");
        Dialog dialog = splash.getDialog();
        assertTrue(dialog.isShowing());

        awaitSplashLoop();
        ImageView image = dialog.findViewById(R.id.qd_iv_splash);
        assertNotNull(image.getBackground());
        // Finishing the loop alone leaves the dialog up; it waits for the game's CloseSplashDialog
        // call.
        assertTrue("loop done, game not ready yet", dialog.isShowing());

        call("CloseSplashDialog", "", null);
        assertFalse(dialog.isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag("BackgroundDialog"));
        // Closing removes the fragment and also resets the static instance, which the test reads
        // by reflection.
        assertNull(ReflectionHelpers.getStaticField(BackDialog.class, "instance"));
    }
}
