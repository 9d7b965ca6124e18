/*
 * Keeps one process-wide loading dialog in static fields. The first getInstance builds it from the
 * given Context, and later calls return it unchanged whatever Context they pass. show and dismiss
 * act only when the visibility would change. onDestroy clears both statics, so the next
 * getInstance builds the dialog again.
 */
package com.obvifen.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class LoadingDialog {
    private static LoadingDialog instance;
    /**
     * Static, so it is shared by show, dismiss and onDestroy and outlives any single reference to
     * the instance.
     */
    private static Dialog loadingDialog;
    private String logoUrl = "";
    public static LoadingDialog getInstance(Context context) {
        if (instance == null) {
            instance = new LoadingDialog();
            instance.initDialog(context);
        }
        return instance;
    }

    private LoadingDialog(){

    }

    private void initDialog(Context context) {
        loadingDialog = new Dialog(context);
        // The layout is found by name in the Context's own package; if the name is absent,
        // getIdentifier yields 0 and inflation throws.
        View loadingView = getResApkLayoutView(context, "channel_sdk_loading_layout");
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both cancel switches off, neither outside touches nor the back key close it, so
        // only dismiss or onDestroy can.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(loadingView);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    public void show() {
            if ((loadingDialog != null) && (!loadingDialog.isShowing()))
                loadingDialog.show();
    }

    public void dismiss() {
        try {
            if(loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View getResApkLayoutView(Context context, String layoutName) {
        return LayoutInflater.from(context).inflate(getLayoutId(context, layoutName), null, false);
    }
    private int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(
                layoutName, "layout", context.getPackageName());
    }


    public void onDestroy(){
        // The dialog is closed and dropped with the instance, so it keeps no window of the
        // destroyed Context, and the next getInstance builds a new one.
        dismiss();
        loadingDialog = null;
        instance = null;
    }
}
