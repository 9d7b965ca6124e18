/*
 * Exercises the game's photo functions end to end under Robolectric, using real JPEG files in the
 * activity's cache dir. Camera apps and pickers are simulated: the test writes a JPEG to the
 * capture intent's EXTRA_OUTPUT path, or answers ACTION_PICK with a file Uri. The result is then
 * fed back with receiveResult, followed by an idle so the callbacks reach the game. Results are
 * checked from the JSON strings recorded for each callback name, from decoded image sizes and
 * pixels, and from the content resolver's recorded inserts. The screen-capture test resets a
 * static field of ScreenCaptureForUnity before starting, because that state lasts across tests.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvifen.x3dgame.GameTestBase;
import com.uwa.uwascreen.ScreenCaptureForUnity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Photos as the game asks for them: TakePhoto, OpenCamera, OpenPhotoLibrary, resize, crop, saving to the gallery. */
public class PhotoTest extends GameTestBase {

    /** A JPEG of w x h: left third red, middle green, right third blue. */
    private File jpeg(String name, int w, int h) throws IOException {
        // The file lands in the activity's cache dir, so it can be created before any permission
        // is granted.
        return jpeg(new File(activity.getCacheDir(), name), w, h);
    }

    private static File jpeg(File file, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Integer division sets the bands. For w = 60, columns 0–19 are red, 20–39 green
                // and 40–59 blue; for w = 8, columns 0–1 are red, 2–4 green and 5–7 blue.
                bitmap.setPixel(x, y, x < w / 3 ? Color.RED : x < 2 * w / 3 ? Color.GREEN : Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the bands close to pure colour, but JPEG is lossy, so pixel checks
            // elsewhere use ranges.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static File cameraOutput(Intent capture) {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // getPath gives a filesystem path only for a file: Uri; the test then writes the shot to
        // that path as a camera would.
        return new File(capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
    }

    /** TakePhoto of type; ImagePicker's pick is answered (a camera writes its shot) and its result handed back. */
    private void takePhoto(String type, int resultCode, Intent answer) throws IOException {
        // TakePhoto answers "true" at once and starts ImagePicker for result with request code 3;
        // the photo itself comes back later through the callback.
        assertEquals("true", call("TakePhoto", type, null));
        IntentForResult takePhoto = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, takePhoto.requestCode);
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, takePhoto.intent).setup().get();
        // ImagePicker starts the camera or the gallery picker itself, so the request read here is
        // the picker's own.
        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        if (type.equals("camera")) {
            // The camera path needs a real 8×8 JPEG at the output path, because the answer is
            // checked for a non-empty file.
            jpeg(cameraOutput(pick.intent), 8, 8);
        } else {
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        }
        // Answering the picker's request must make it finish with a result of its own.
        shadowOf(picker).receiveResult(pick.intent, resultCode, answer);
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent on to the game activity, as the system would
        // when the picker closes.
        shadowOf(activity).receiveResult(takePhoto.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The answer to the game is only seen after the main looper runs what the result handler
        // posted.
        idle();
    }

    @Test
    public void takePhotoSavesTheCameraShotOrTheGalleryPickAndACancelAnswersNoFile() throws Exception {
        start();
        takePhoto("camera", Activity.RESULT_OK, null);
        takePhoto("gallery", Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("picked.jpg", 8, 8))));
        // A cancel with no data must still produce a third answer, in call order after the two
        // successes.
        takePhoto("gallery", Activity.RESULT_CANCELED, null);

        List<String> answers = scriptCalls("TakePhoto");
        // Both the camera shot and the gallery pick answer with a file that exists and is not
        // empty.
        for (int i = 0; i < 2; i++) {
            JSONObject json = new JSONObject(answers.get(i));
            assertTrue(json.getBoolean("isFileNameExist"));
            assertTrue(new File(json.getString("file_name")).length() > 0);
        }
        assertEquals("{\"isFileNameExist\":false,\"file_name\":\"\"}", answers.get(2));
    }

    @Test
    public void openCameraAndPhotoLibraryAnswerTheirCallbacksOnceAllowed() throws Exception {
        start();
        // With no permissions granted, each call only starts the permission asker and opens no
        // camera or picker.
        for (String func : new String[]{"OpenCamera", "OpenPhotoLibrary"}) {
            call(func, "", "cb");
            assertEquals(PermissionActivityBaselib.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Once both permissions are held, the same calls go straight to the camera (request 1001)
        // and the picker (request 1002).
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        call("OpenCamera", "", "camCb");
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, camera.requestCode);
        File shot = jpeg(cameraOutput(camera.intent), 8, 8);
        // The camera result carries no data intent, so the shot must be read from the file the
        // test wrote at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        call("OpenPhotoLibrary", "", "libCb");
        IntentForResult library = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, library.requestCode);
        assertEquals(Intent.ACTION_PICK, library.intent.getAction());
        File picked = jpeg("picked.jpg", 8, 8);
        shadowOf(activity).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        // The JSON writer escapes each slash as \/, so the expected path is escaped the same way.
        assertEquals("{\"isSucceed\":true,\"file_name\":\"" + shot.getPath().replace("/", "\\/") + "\"}",
                scriptCalls("camCb").get(0));
        JSONObject fromLibrary = new JSONObject(scriptCalls("libCb").get(0));
        assertTrue(fromLibrary.getBoolean("isSucceed"));
        // Only the length is compared, so the answered file needs the picked file's content size,
        // not its name.
        assertEquals(picked.length(), new File(fromLibrary.getString("file_name")).length());
    }

    private String resizeOrCrop(String func, String src, String dest, int width) {
        // Height is fixed at 12 and quality at 80; only the width changes between the calls.
        return call(func, "{\"src_jpeg_file_path\":\"" + src + "\",\"dest_jpeg_file_path\":\"" + dest
                + "\",\"width\":" + width + ",\"height\":12,\"quality\":80}", "cb");
    }

    @Test
    public void resizeAndCropWriteJpegsOfTheAskedSize() throws Exception {
        start();
        // A 60×20 red|green|blue strip, so a centred crop lands in the green band of columns
        // 20–39.
        String src = jpeg("src.jpg", 60, 20).getPath();
        String resized = activity.getCacheDir() + "/resized.jpg";
        String cropped = activity.getCacheDir() + "/cropped.jpg";
        assertEquals("true", resizeOrCrop("ResizeJpegImage", src, resized, 30));
        // The crop is asked for width 10 and height 12, yet the result checked below is a 10×10
        // square.
        assertEquals("true", resizeOrCrop("CropJpegImage", src, cropped, 10));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, which is enough to check that the resize gave 30×12.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized, bounds);
        assertEquals(30, bounds.outWidth);
        assertEquals(12, bounds.outHeight);
        // the centred square of a red|green|blue strip is the green part
        Bitmap square = BitmapFactory.decodeFile(cropped);
        assertEquals(10, square.getWidth());
        assertEquals(10, square.getHeight());
        int centre = square.getPixel(5, 5);
        // Loose thresholds allow for JPEG colour drift while still telling green from red and
        // blue.
        assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60 && Color.blue(centre) < 60);

        String missing = activity.getCacheDir() + "/missing.jpg";
        String dest = activity.getCacheDir() + "/out.jpg";
        // A missing source makes both functions answer "false" without creating the destination
        // file.
        assertEquals("false", resizeOrCrop("ResizeJpegImage", missing, dest, 4));
        assertEquals("false", resizeOrCrop("CropJpegImage", missing, dest, 4));
        assertFalse(new File(dest).exists());
    }

    private List<ShadowContentResolver.InsertStatement> galleryInserts() {
        // The shadow resolver records each insert, so the count shows whether a gallery save
        // happened.
        return shadowOf(activity.getContentResolver()).getInsertStatements();
    }

    @Test
    public void updatePhotoSavesIntoTheGalleryOnceAllowed() throws Exception {
        start();
        File shot = jpeg("screen.jpg", 8, 8);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        call("UpdatePhoto", shot.getPath(), "upCb");
        // With the permission held, the save happens at once and the callback gets a single
        // "true".
        assertEquals(Arrays.asList("true"), scriptCalls("upCb"));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galleryInserts().get(0).getUri());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        call("UpdatePhoto", shot.getPath(), "upCb2");
        assertEquals(Arrays.asList("false"), scriptCalls("upCb2"));
        // When denied, the callback first gets "false", the activity requests with code 88889, and
        // no insert is made.
        assertEquals(88889, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, galleryInserts().size());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The grant result for 88889 replays the pending save, so upCb2 gets a second answer,
        // "true", and a second insert appears.
        activity.onRequestPermissionsResult(88889, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Arrays.asList("false", "true"), scriptCalls("upCb2"));
        assertEquals(2, galleryInserts().size());

        // With the grant in place, a fresh call answers "true" on the first try.
        call("UpdatePhoto", shot.getPath(), "upCb3");
        assertEquals(Arrays.asList("true"), scriptCalls("upCb3"));
    }

    @Test
    public void updatePhotoOldInsertsThroughMediaStore() throws Exception {
        start();
        File shot = jpeg("old.jpg", 8, 8);
        // UpdatePhoto_old inserts into MediaStore, shows the screenshot toast and removes the
        // source file.
        call("UpdatePhoto_old", shot.getPath(), null);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galleryInserts().get(0).getUri());
        assertEquals(activity.getString(ResUtil.getString(activity, "x3dgameactivity_screenshot")), ShadowToast.getTextOfLatestToast());
        assertFalse(shot.exists());
    }

    @Test
    public void screenCaptureOnlyLogsUntilInitialised() {
        // The flag may still be set by an earlier test in the same JVM, so it is cleared before
        // the game starts.
        ReflectionHelpers.setStaticField(ScreenCaptureForUnity.class, "ready", false);
        start();
        String capture = "{\"path\":\"Screenshot.png\",\"quality\":90}";
        call("ScreenCapture", capture, null);
        // Before ScreenCaptureInit, a capture call logs nothing under the ScreenCaptureForUnity
        // tag.
        assertTrue(ShadowLog.getLogsForTag("ScreenCaptureForUnity").isEmpty());

        call("ScreenCaptureInit", "", null);
        call("ScreenCapture", capture, null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ScreenCaptureForUnity");
        // After init, the last log line carries the capture's path and quality.
        assertEquals("ScreenCapture Screenshot.png 90", logs.get(logs.size() - 1).msg);
    }
}
