/*
 * Checks that a display cutout's height reaches GetNotchLength. Also checks that switching the
 * window to short-edges cutout mode leaves its other attributes alone. The notch length is a
 * static field on X3DGameActivity, so it is reset to 0 after each test; otherwise later tests in
 * the same process would still see 90.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.obvifen.x3dgame.GameTestBase;
import com.obvifen.x3dgame.MainActivity;
import com.obvifen.x3dgame.X3DGameActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class NotchSupportTest extends GameTestBase {

    @After
    public void forgetNotchLength() {
        ReflectionHelpers.setStaticField(X3DGameActivity.class, "sNotchLengthFloat", 0f);
    }

    @Test
    public void cutoutHeightReachesGetNotchLength() {
        setSettingFlag("OpenSplashDialog", false);
        // Only create runs here, so the listener below is in place before the first layout.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).create();
        View decor = game.get().getWindow().getDecorView();
        // Robolectric's window session gives no cutout: hand one to the window after its first
        // layout, before the lookup NotchSupport posted from onCreate runs
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewRootImpl root = decor.getViewRootImpl();
                InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
                // A cutout with a 90-pixel top safe inset and a top bounding box from x 400 to
                // 680, 90 pixels tall. GetNotchLength should report it as "90.0".
                state.setDisplayCutout(new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(400, 0, 680, 90), null, null));
                root.getInsetsController().onStateChanged(state);
                // Asking the view root for its insets again makes it take up the new cutout before
                // the posted lookup reads it.
                ReflectionHelpers.callInstanceMethod(root, "getWindowInsets", ClassParameter.from(boolean.class, true));
            }
        });
        activity = game.start().postCreate(null).resume().visible().get();
        // Idling runs the lookup posted from onCreate.
        idle();
        assertEquals("90.0", call("GetNotchLength", "", ""));
    }

    @Test
    public void cutoutModeKeepsTheWindowsOtherAttributes() {
        start();
        call("SetLight", "", ""); // the window dimmed to 0.15
        // The length callback is left empty because only the window attributes matter here.
        NotchSupport.getInstance().notchsupport(activity, activity.getWindow(), length -> { });
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Short-edges mode must be set while the 0.15 brightness from SetLight survives, so the
        // attributes have to be changed in place rather than replaced.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        assertEquals(0.15f, attributes.screenBrightness, 0.001f);
    }
}
