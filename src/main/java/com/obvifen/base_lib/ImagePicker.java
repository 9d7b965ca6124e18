package com.obvifen.base_lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * Takes or picks one photo for TakePhoto and saves it as a file. The extra "type" chooses how:
 * "camera" takes a new photo with the camera app; any other value, e.g. "gallery", picks one
 * from the gallery. It always finishes with an Intent whose extra "fileName" is the saved file's
 * absolute path, or "" when the user cancelled or nothing could be saved.
 */
public class ImagePicker extends Activity {
    private static final String TAG = "ImagePicker";
    private static final String TYPE_CAMERA = "camera";
    private static final int REQUEST_PICK = 1;

    /** The file the camera writes; null for a gallery pick. */
    private File mCameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        Log.i(TAG, "onCreate type: " + type);
        if (TYPE_CAMERA.equals(type)) {
            mCameraFile = ImagePickerHelper.newPhotoFile(this);
            startActivityForResult(ImagePickerHelper.cameraIntent(mCameraFile), REQUEST_PICK);
        } else {
            startActivityForResult(ImagePickerHelper.galleryIntent(), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String fileName = "";
        if (resultCode == RESULT_OK) {
            fileName = mCameraFile != null ? ImagePickerHelper.cameraResult(mCameraFile)
                    : ImagePickerHelper.savePicked(this, data == null ? null : data.getData());
        }
        Log.i(TAG, "fileName: " + fileName);
        Intent result = new Intent();
        result.putExtra("fileName", fileName);
        setResult(fileName.length() > 0 ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
