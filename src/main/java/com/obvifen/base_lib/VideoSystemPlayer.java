package com.obvifen.base_lib;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays one video file full screen in a VideoView inside this dialog; the dialog closes when
 * playback ends or fails.
 */
public class VideoSystemPlayer extends Dialog {
    private static final String TAG = "VideoSystemPlayer";

    /**
     * Where playback is, as GetVideoState reports it to the script:
     * 0 = nothing played yet, 1 = playing, 2 = finished (played to the end or closed by the user),
     * 3 = the file could not be played.
     */
    public static int state = 0;

    private final String mPath;
    private VideoView mVideoView;

    public VideoSystemPlayer(Context context, int themeResId, String path) {
        super(context, themeResId);
        mPath = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(getContext());
        mVideoView = new VideoView(getContext());
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "completed " + mPath);
                state = 2;
                dismiss();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "cannot play " + mPath + " what: " + what + " extra: " + extra);
                state = 3;
                dismiss();
                // handled: no system error dialog
                return true;
            }
        });
        Log.i(TAG, "play " + mPath);
        mVideoView.setVideoPath(mPath);
        state = 1;
        mVideoView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // closed by the user while playing
        if (state == 1) {
            state = 2;
        }
        mVideoView.stopPlayback();
    }
}
