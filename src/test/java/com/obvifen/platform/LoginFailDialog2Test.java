/*
 * Shows two dialogs on a plain Activity built by Robolectric and checks that each opens and
 * closes; ShadowDialog.getLatestDialog returns whichever dialog was shown last.
 */
package com.obvifen.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.obvifen.utils.LoadingDialog;
import com.obvifen.x3dgame.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's own dialogs, which the app does not call yet. */
@RunWith(RobolectricTestRunner.class)
public class LoginFailDialog2Test {

    @Test
    public void loginFailConfirmCallsListenerAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger confirmed = new AtomicInteger();
        // The listener is a counter, so the assertion below shows it ran exactly once for one
        // click.
        new LoginFailDialog2(activity).setOnConfirmListener(confirmed::incrementAndGet).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // One click on the confirm view both runs the listener and dismisses the dialog.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(1, confirmed.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogShowsAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog.getInstance(activity).onDestroy(); // static: drop one bound to an earlier test's activity
        LoadingDialog loading = LoadingDialog.getInstance(activity);
        loading.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        loading.dismiss();
        assertFalse(dialog.isShowing());
        // Shown again after dismiss so that onDestroy has an open dialog to close.
        loading.show();
        loading.onDestroy(); // as the activity goes
        assertFalse(dialog.isShowing());
    }
}
