package com.obvifen.base_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Camera and gallery picks for the game, answered in the activity's onActivityResult through
 * onPickFinishNew, and JPEG resize / crop. Photos are saved under the app's external Pictures
 * folder; a file name handed back is the saved file's absolute path.
 */
public class ImagePickerHelper {
    private static final String TAG = "ImagePickerHelper";

    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_PHOTO_LIBRARY = 1002;

    private static Activity mActivity;
    /** The file the camera was last asked to write. */
    private static File mCameraFile;

    public static void init(Activity activity) {
        mActivity = activity;
    }

    /** Starts the camera app writing into a new file; the result comes with request code 1001. */
    public static void openCamera() {
        mCameraFile = newPhotoFile(mActivity);
        Log.i(TAG, "openCamera -> " + mCameraFile);
        mActivity.startActivityForResult(cameraIntent(mCameraFile), REQUEST_CAMERA);
    }

    /** Starts a gallery pick; the result comes with request code 1002. */
    public static void openPhotoLibrary() {
        Log.i(TAG, "openPhotoLibrary");
        mActivity.startActivityForResult(galleryIntent(), REQUEST_PHOTO_LIBRARY);
    }

    /**
     * The saved photo's path for a camera (1001) or gallery (1002) result; "" when the pick was
     * cancelled or nothing could be saved.
     */
    public static String onPickFinishNew(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onPickFinishNew requestCode: " + requestCode + " resultCode: " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            return "";
        }
        if (requestCode == REQUEST_CAMERA) {
            return cameraResult(mCameraFile);
        }
        if (requestCode == REQUEST_PHOTO_LIBRARY && data != null) {
            return savePicked(mActivity, data.getData());
        }
        return "";
    }

    /** Scales the JPEG at src to width x height and writes it to dest. */
    public static boolean resizeJpegImage(String src, String dest, int width, int height, int quality) {
        Bitmap bitmap = decode(src);
        if (bitmap == null) {
            return false;
        }
        return writeJpeg(Bitmap.createScaledBitmap(bitmap, width, height, true), dest, quality);
    }

    /** Cuts the centred square out of the JPEG at src, scales it to width x width, writes it to dest. */
    public static boolean cropJpegImage(String src, String dest, int width, int quality) {
        Bitmap bitmap = decode(src);
        if (bitmap == null) {
            return false;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        return writeJpeg(Bitmap.createScaledBitmap(square, width, width, true), dest, quality);
    }

    static File newPhotoFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /** ACTION_IMAGE_CAPTURE writing into file (a file:// Uri; the game turns off the exposure check). */
    static Intent cameraIntent(File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    static Intent galleryIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** The camera's file path if the camera wrote it, else "". */
    static String cameraResult(File file) {
        if (file != null && file.length() > 0) {
            return file.getAbsolutePath();
        }
        Log.e(TAG, "camera wrote no photo: " + file);
        return "";
    }

    /** Copies the picked image into a new file; its path, or "" when it cannot be read. */
    static String savePicked(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        File file = newPhotoFile(context);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "save picked image failed: " + e.getMessage());
            file.delete();
            return "";
        }
    }

    private static Bitmap decode(String path) {
        if (!new File(path).exists()) {
            Log.e(TAG, "image not found: " + path);
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    private static boolean writeJpeg(Bitmap bitmap, String dest, int quality) {
        try (OutputStream out = new FileOutputStream(dest)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "write " + dest + " failed: " + e.getMessage());
            return false;
        }
    }
}
