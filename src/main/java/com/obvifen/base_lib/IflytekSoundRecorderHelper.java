package com.obvifen.base_lib;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Voice input: records 16-bit mono PCM at 8 kHz with AudioRecord on a worker thread into
 * "<path>/record.pcm", and converts such a file to AMR-NB. There is no speech service here, so a
 * finished recording carries no text. Callbacks arrive on the UI thread, in order.
 */
public class IflytekSoundRecorderHelper {

    private static final String TAG = "[Base]IflytekSound";
    private static final String PCM_NAME = "record.pcm";
    /** 8 kHz, the only rate AMR-NB takes, so the file can be converted as it is. */
    private static final int SAMPLE_RATE = 8000;
    /** Samples per read: 100 ms, and one volume report each. */
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;
    private static final long JOIN_TIMEOUT_MS = 2000;
    private static final long CODEC_TIMEOUT_US = 10000;
    private static final int AMR_BIT_RATE = 12200;

    public enum CallBackState {
        IflytekVoiceHelper_OnVoiceFinish,
        IflytekVoiceHelper_OnVolumeChange,
        WXVoiceHelper_OnVoiceFinish,
        WXVoiceHelper_OnVolumeChange
    }

    public interface IflytekSoundCallBackInterface {
        /**
         * OnVolumeChange: result is the volume in dB (0 when silent) as a decimal integer.
         * OnVoiceFinish: result is "file@lengthMs", or "error@0" when nothing was recorded.
         */
        void VoiceCallBack(CallBackState state, String result);
    }

    /** Set by the game to ask for the opencore AMR codec; only the platform codec exists here. */
    public static boolean isUseOpencore = false;

    private static Handler mHandler;
    private static String mPath;
    private static IflytekSoundCallBackInterface mCallback;
    private static Thread mThread;
    private static volatile boolean mRecording;
    private static volatile long mSamples;

    public static void init(Activity activity) {
        mHandler = new Handler(activity.getMainLooper());
    }

    /** The folder that record.pcm is written to. */
    public static void SetPath(String path) {
        Log.i(TAG, "SetPath " + path);
        mPath = path;
    }

    /** Starts a recording, ending without a finish any that is still running. */
    public static void VoiceStart(IflytekSoundCallBackInterface callback) {
        VoiceCancel();
        mCallback = callback;
        File file = new File(mPath, PCM_NAME);
        Log.i(TAG, "VoiceStart " + file);
        final FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            Log.e(TAG, "VoiceStart cannot open " + file + ": " + e);
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 2;
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            // for example without the RECORD_AUDIO permission
            Log.e(TAG, "VoiceStart: AudioRecord not initialized");
            record.release();
            closeQuietly(out);
            return;
        }
        mSamples = 0;
        mRecording = true;
        record.startRecording();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, out);
            }
        }, "VoiceRecord");
        mThread.start();
    }

    /** Ends the recording and answers OnVoiceFinish with "record.pcm@lengthMs". */
    public static void VoiceStop() {
        Log.i(TAG, "VoiceStop");
        final String result = endRecording() ? PCM_NAME + "@" + (mSamples * 1000 / SAMPLE_RATE) : "error@0";
        final IflytekSoundCallBackInterface callback = mCallback;
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.VoiceCallBack(CallBackState.IflytekVoiceHelper_OnVoiceFinish, result);
            }
        });
    }

    /** Ends the recording without a finish. */
    public static void VoiceCancel() {
        if (endRecording()) {
            Log.i(TAG, "VoiceCancel");
        }
    }

    /**
     * Encodes 16-bit mono 8 kHz PCM to an AMR-NB file ("#!AMR\n" and the frames) with the
     * platform's encoder.
     */
    public static void PcmToAmr2(String pcm, String amr) throws IOException {
        Log.i(TAG, "PcmToAmr2 " + pcm + " -> " + amr + " isUseOpencore: " + isUseOpencore);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AMR_BIT_RATE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        try (FileInputStream in = new FileInputStream(pcm); FileOutputStream out = new FileOutputStream(amr)) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[CHUNK_SAMPLES * 2];
            long samples = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = codec.getInputBuffer(index);
                        int n = in.read(chunk, 0, Math.min(chunk.length, input.remaining()));
                        long timeUs = samples * 1000000 / SAMPLE_RATE;
                        if (n <= 0) {
                            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.put(chunk, 0, n);
                            codec.queueInputBuffer(index, 0, n, timeUs, 0);
                            samples += n / 2;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    byte[] frames = new byte[info.size];
                    output.get(frames);
                    out.write(frames);
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
        }
    }

    /** The worker: reads until mRecording is cleared, writing little-endian samples. */
    private static void record(AudioRecord record, FileOutputStream out) {
        short[] buffer = new short[CHUNK_SAMPLES];
        ByteBuffer bytes = ByteBuffer.allocate(CHUNK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (mRecording) {
                int n = record.read(buffer, 0, buffer.length);
                if (n < 0) {
                    Log.e(TAG, "AudioRecord read error " + n);
                    break;
                }
                bytes.clear();
                bytes.asShortBuffer().put(buffer, 0, n);
                out.write(bytes.array(), 0, n * 2);
                mSamples += n;
                postVolume(buffer, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e);
        } finally {
            record.stop();
            record.release();
            closeQuietly(out);
        }
    }

    private static void postVolume(short[] buffer, int n) {
        if (n == 0) {
            return;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double mean = sum / n;
        final int volume = mean > 1 ? (int) (10 * Math.log10(mean)) : 0;
        final IflytekSoundCallBackInterface callback = mCallback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.VoiceCallBack(CallBackState.IflytekVoiceHelper_OnVolumeChange, String.valueOf(volume));
            }
        });
    }

    /** Stops the worker and waits for it; false when nothing was recording. */
    private static boolean endRecording() {
        if (mThread == null) {
            return false;
        }
        mRecording = false;
        try {
            mThread.join(JOIN_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        return true;
    }

    private static void closeQuietly(FileOutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed: " + e);
        }
    }
}
