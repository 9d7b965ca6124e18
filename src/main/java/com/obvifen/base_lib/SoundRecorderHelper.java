package com.obvifen.base_lib;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Voice messages: records AMR-NB with MediaRecorder into "<dir>/record/local" and plays a
 * recording back with MediaPlayer. One recording and one playback at a time.
 */
public class SoundRecorderHelper {

    private static final String TAG = "[Base]SoundRecorder";
    /** How often the volume is read while recording. */
    private static final long VOLUME_INTERVAL_MS = 100;

    public interface SoundRecorderVolumeChangedInterface {
        /** volume: the loudness since the last report in dB (0 when silent), as a decimal string. */
        void VolumeChangedCallBack(String volume);
    }

    public interface SoundRecorderStopRecordInterface {
        /** result: "file@lengthMs", where file is the name inside record/local, or "error@0". */
        void StopRecordCallBack(String result);
    }

    private static Handler mHandler;
    private static MediaRecorder mRecorder;
    private static RandomAccessFile mOutput;
    private static String mRecordName;
    private static long mStartTime;
    private static Runnable mVolumeTask;
    private static MediaPlayer mPlayer;

    public static void init(Activity activity) {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts recording into "<dir>/record/local/<time>.amr" (the caller has made the folder) and
     * reports the volume every VOLUME_INTERVAL_MS until stopRecord.
     */
    public static void startRecord(String dir, final SoundRecorderVolumeChangedInterface callback) {
        stopVolume();
        releaseRecorder();
        mRecordName = System.currentTimeMillis() + ".amr";
        File file = new File(dir + File.separator + "record" + File.separator + "local", mRecordName);
        Log.i(TAG, "startRecord " + file);
        try {
            // The file is opened here and handed over as a descriptor, as prepare() does for a path.
            mOutput = new RandomAccessFile(file, "rw");
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mOutput.getFD());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Without a recorder, stopRecord answers "error@0".
            Log.e(TAG, "startRecord failed: " + e);
            releaseRecorder();
            return;
        }
        mStartTime = SystemClock.elapsedRealtime();
        mVolumeTask = new Runnable() {
            @Override
            public void run() {
                int amplitude = mRecorder.getMaxAmplitude();
                int volume = amplitude > 1 ? (int) (20 * Math.log10(amplitude)) : 0;
                callback.VolumeChangedCallBack(String.valueOf(volume));
                mHandler.postDelayed(this, VOLUME_INTERVAL_MS);
            }
        };
        mHandler.postDelayed(mVolumeTask, VOLUME_INTERVAL_MS);
    }

    /** Ends the recording and answers its name and length, or "error@0" when there is none. */
    public static void stopRecord(SoundRecorderStopRecordInterface callback) {
        stopVolume();
        if (mRecorder == null) {
            Log.i(TAG, "stopRecord: not recording");
            callback.StopRecordCallBack("error@0");
            return;
        }
        String result;
        try {
            mRecorder.stop();
            result = mRecordName + "@" + (SystemClock.elapsedRealtime() - mStartTime);
        } catch (RuntimeException e) {
            // stop() throws when nothing valid was recorded.
            Log.e(TAG, "stopRecord failed: " + e);
            result = "error@0";
        }
        releaseRecorder();
        Log.i(TAG, "stopRecord " + result);
        callback.StopRecordCallBack(result);
    }

    /** Plays "<path>/<recordName>", ending any playback still running. */
    public static void playRecord(String recordName, String path) {
        endRecord();
        String file = path + File.separator + recordName;
        Log.i(TAG, "playRecord " + file);
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                endRecord();
            }
        });
        try {
            mPlayer.setDataSource(file);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "playRecord failed: " + e);
            endRecord();
        }
    }

    /** Ends the playback, if any. */
    public static void endRecord() {
        if (mPlayer == null) {
            return;
        }
        Log.i(TAG, "endRecord");
        // release() also stops a playback that is running.
        mPlayer.release();
        mPlayer = null;
    }

    private static void stopVolume() {
        if (mVolumeTask != null) {
            mHandler.removeCallbacks(mVolumeTask);
            mVolumeTask = null;
        }
    }

    private static void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e);
            }
            mOutput = null;
        }
    }
}
