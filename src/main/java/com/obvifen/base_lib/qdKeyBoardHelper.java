package com.obvifen.base_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * The game's text input: opens a SoftInputDialog, which raises the soft keyboard, and keeps the
 * text the dialog reports so the game can poll it.
 */
public class qdKeyBoardHelper {

    private static final String TAG = "[Base]qdKeyBoard";

    private static qdKeyBoardHelper mInstance;

    /** The open dialog; SoftInputDialog clears it when input ends. */
    public static SoftInputDialog mSoftInputDialog;
    /** Whether input is going on; SoftInputDialog sets and clears it too. */
    public static boolean mactive = false;

    /** The input methods the game hands in through SetInputMethod, as given. */
    public String inputmethod_list;

    private Context mContext;
    private volatile String mText = "";

    public static synchronized qdKeyBoardHelper getInstance() {
        if (mInstance == null) {
            mInstance = new qdKeyBoardHelper();
        }
        return mInstance;
    }

    /** context: the activity the dialog is shown over. */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * Opens the input dialog over the activity with text selected. typeInt picks the
     * SoftInputDialog input type (0 to 7), isAlert and placeHolder are its title settings.
     */
    public void qdKeyBoardOpen(final String text, final int typeInt, final boolean correction,
                               final boolean multiLine, final boolean secure, final boolean isAlert,
                               final String placeHolder, int keyboardType) {
        Log.i(TAG, "qdKeyBoardOpen text: " + text + " typeInt: " + typeInt + " keyboardType: " + keyboardType);
        mText = text;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSoftInputDialog = new SoftInputDialog(mContext, text, typeInt, correction, multiLine,
                        secure, isAlert, placeHolder);
                mSoftInputDialog.show();
            }
        });
    }

    public String GetText() {
        return mText;
    }

    /** Keeps the text only; the dialog calls this on every edit. */
    public void SetText(String text) {
        mText = text;
    }

    public boolean IsActive() {
        return mactive;
    }

    /** false also closes the open dialog, keeping the text. */
    public void SetActive(boolean active) {
        Log.i(TAG, "SetActive " + active);
        mactive = active;
        if (!active) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSoftInputDialog != null) {
                        mSoftInputDialog.dismiss();
                        mSoftInputDialog = null;
                    }
                }
            });
        }
    }

    /** The soft keyboard's height in px: what it hides of the activity's window. */
    public int GetHeight() {
        View root = ((Activity) mContext).getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        return root.getHeight() - visible.bottom;
    }
}
