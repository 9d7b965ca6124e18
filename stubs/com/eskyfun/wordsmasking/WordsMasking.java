// Stand-in for the Eskyfun channel SDK's chat filter, which this machine lacks.
package com.eskyfun.wordsmasking;

import android.util.Log;

/**
 * Chat filter. No word list is here: every message passes unchanged through the filter callback.
 */
public class WordsMasking {
    private static final String TAG = "EskyfunSDK";

    private static ChatMaskingFilterCallback mFilterCallback;

    public static void setChatMessageMaskingCallback(ChatMaskingFilterCallback filterCallback,
            ChatMaskingShieldCallback shieldCallback) {
        // nothing is ever shielded here, so only the filter callback is kept
        mFilterCallback = filterCallback;
    }

    public static void chatMessageMasking(String msg) {
        Log.d(TAG, "chatMessageMasking(" + msg + ")");
        if (mFilterCallback != null) {
            mFilterCallback.OnFiltered(msg);
        }
    }
}
