/*
 * Drives the game activity's permission requests under Robolectric and checks what the player sees
 * at each step: the system request, the explanation dialog, the settings choice and the denial
 * toast. A test calls a game function such as OpenCamera and then follows the started intents one
 * by one. With overseas mode on, the first of these is a ConfirmDialog, and then a
 * PermissionActivityBaselib whose last request is compared by request code and permission list.
 * The helpers started, confirm and asked each consume the next started intent, so they must be
 * called in the order the game starts its activities. The static
 * ChoiceDialog.resumeFromChoiceDialog outlives a test and is reset before each one.
 */
package com.obvifen.base_lib;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.obvifen.x3dgame.GameTestBase;
import com.obvifen.x3dgame.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

public class PermissionFlowTest extends GameTestBase {
    private static final String CAMERA_DESC = "The game takes photos for your avatar.";
    private static final String CAMERA_DENIED = "Camera access was denied. Allow it in Settings.";
    /**
     * Preference key that marks read-storage as never to be asked again; it reads empty until the
     * mark is written.
     */
    private static final String NEVER = "permission.READ_EXTERNAL_STORAGE.NeverEver";

    @Before
    public void noReturnPending() {
        // A test that leaves this static set would make the next test's resume look like a return
        // from settings.
        ChoiceDialog.resumeFromChoiceDialog = false;
    }

    @Test
    public void domesticPathAsksTheSystemAndReportsTheResult() {
        start();
        // Without overseas mode no explanation dialog comes first, so the next started activity is
        // the asker itself.
        call("OpenCamera", "", "cb");
        PermissionActivityBaselib asker = asked(4206, CAMERA, READ_MEDIA_IMAGES);
        // -1 is PackageManager.PERMISSION_DENIED for both permissions, which yields the camera
        // denial toast.
        asker.onRequestPermissionsResult(4206, new String[]{CAMERA, READ_MEDIA_IMAGES}, new int[]{-1, -1});
        assertEquals(CAMERA_DENIED, ShadowToast.getTextOfLatestToast());
        assertTrue(asker.isFinishing());
        // VoiceSetPath requests record-audio from the game activity itself rather than through an
        // asker, so the request is read from the activity's shadow.
        call("VoiceSetPath", activity.getFilesDir().getPath(), "");
        assertRequest(shadowOf(activity).getLastRequestedPermission(), 4221, RECORD_AUDIO);
    }

    @Test
    public void anEarlierAskerStillAnswersAfterALaterRequest() {
        start();
        call("OpenCamera", "", "cb");
        // The first asker is kept so it can answer after a second request has started another
        // asker.
        PermissionActivityBaselib camera = asked(4206, CAMERA, READ_MEDIA_IMAGES);
        call("OpenPhotoLibrary", "", "cb");
        asked(4207, READ_MEDIA_IMAGES);
        // The camera asker still reports its own denial and finishes, even though the
        // photo-library asker was started after it.
        camera.onRequestPermissionsResult(4206, new String[]{CAMERA, READ_MEDIA_IMAGES}, new int[]{-1, -1});
        assertEquals(CAMERA_DENIED, ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void overseasPathExplainsThenAsks() {
        start();
        // Overseas mode puts an explanation dialog before each request and changes the lists:
        // camera is asked alone, and storage asks write-external-storage plus media images.
        activity.setOverSea(true);
        call("OpenCamera", "", "cb");
        confirm("Camera", CAMERA_DESC);
        asked(4206, CAMERA);
        call("OpenPhotoLibrary", "", "cb");
        confirm("Storage", "The game saves resources and pictures on this device.");
        asked(4207, WRITE_EXTERNAL_STORAGE, READ_MEDIA_IMAGES);
    }

    @Test
    public void overseasCameraHeldStillNeedsPhotoAccess() {
        start();
        // Camera is granted but media images is not, so OpenCamera still ends in the camera denial
        // toast.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.setOverSea(true);
        call("OpenCamera", "", "cb");
        assertEquals(CAMERA_DENIED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thirdRequestOffersSettingsAndReturnRerunsInit() {
        // With the splash dialog off, setup runs straight into the game's init, which sets
        // count_items.
        setSettingFlag("OpenSplashDialog", false);
        // The activity is built here rather than through start() so the controller is kept for the
        // pause and resume calls below.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        activity = game.get();
        idle();
        assertEquals("3", PermissionHelper.readPreferences(activity, "count_items"));
        activity.setOverSea(true);
        // The first two camera requests each go through the explanation dialog to an asker with
        // code 4206.
        for (int i = 0; i < 2; i++) {
            call("OpenCamera", "", "cb");
            confirm("Camera", CAMERA_DESC);
            asked(4206, CAMERA);
        }
        call("OpenCamera", "", "cb");
        confirm("Camera", CAMERA_DESC);
        // On the third request the confirm leads to a ChoiceDialog instead of an asker, offering
        // Settings with the denial text.
        ChoiceDialog choice = Robolectric.buildActivity(ChoiceDialog.class, started(ChoiceDialog.class)).setup().get();
        assertEquals("Permission needed", text(choice, "x3d_textbox_title"));
        assertEquals(CAMERA_DENIED, text(choice, "x3d_textbox_content"));
        assertEquals("Settings", text(choice, "x3d_agree_btn"));
        // Clicking Settings starts the app-details screen for this package, which the next two
        // asserts read back.
        clickAndBounce(choice, "x3d_agree_btn");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // The loop's first resume follows the Settings click. Each resume that finds the flag set
        // clears it and lowers count_items by one, without going below 0: 3 to 2, 1, 0, then 0
        // again.
        for (String left : new String[]{"2", "1", "0", "0"}) {
            game.pause().resume();
            idle();
            assertFalse(ChoiceDialog.resumeFromChoiceDialog);
            assertEquals(left, PermissionHelper.readPreferences(activity, "count_items"));
            ChoiceDialog.resumeFromChoiceDialog = true; // back from settings once more
        }
    }

    @Test
    public void denialWithoutRationaleMarksNeverEver() {
        start();
        // The stored count and the rationale flag together decide the mark. Count 1 without
        // rationale leaves it unset, count 2 with rationale leaves it unset, and only count 2
        // without rationale writes YES.
        denyReadStorage("1", false);
        assertEquals("", PermissionHelper.readPreferences(activity, NEVER));
        denyReadStorage("2", true);
        assertEquals("", PermissionHelper.readPreferences(activity, NEVER));
        denyReadStorage("2", false);
        assertEquals("YES", PermissionHelper.readPreferences(activity, NEVER));
    }

    private void denyReadStorage(String count, boolean rationale) {
        // Seeds the stored number of earlier denials, sets whether the system would show a
        // rationale, then delivers one denial with code 4205 to the game activity.
        PermissionHelper.writePreferences(activity, "permission.READ_EXTERNAL_STORAGE_counts", count);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, rationale);
        activity.onRequestPermissionsResult(4205, new String[]{READ_EXTERNAL_STORAGE}, new int[]{-1});
    }

    private Intent started(Class<? extends Activity> expected) {
        // Pops the next started intent, so each started activity can be checked only once and in
        // start order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void confirm(String title, String desc) {
        // Builds the dialog from its real intent, checks its texts, presses confirm and expects
        // the dialog to close.
        ConfirmDialog dialog = Robolectric.buildActivity(ConfirmDialog.class, started(ConfirmDialog.class)).setup().get();
        assertEquals(title, text(dialog, "x3d_textbox_title"));
        assertEquals(desc, text(dialog, "x3d_textbox_content"));
        clickAndBounce(dialog, "x3d_confirm_btn");
        assertTrue(dialog.isFinishing());
    }

    private PermissionActivityBaselib asked(int requestCode, String... permissions) {
        // Builds the asker from the intent the game started, so its request comes from its own
        // onCreate path.
        PermissionActivityBaselib asker = Robolectric.buildActivity(PermissionActivityBaselib.class,
                started(PermissionActivityBaselib.class)).setup().get();
        assertRequest(shadowOf(asker).getLastRequestedPermission(), requestCode, permissions);
        return asker;
    }

    private static void assertRequest(PermissionsRequest request, int requestCode, String... permissions) {
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    private static void clickAndBounce(Activity dialog, String id) {
        dialog.findViewById(ResUtil.getId(dialog, id)).performClick();
        // After the click, the main looper is advanced one second so posted or delayed work, such
        // as starting the next activity, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity dialog, String id) {
        // Views are looked up by resource name through ResUtil, so the test needs no generated R
        // ids.
        return ((TextView) dialog.findViewById(ResUtil.getId(dialog, id))).getText().toString();
    }
}
