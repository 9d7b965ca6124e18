/*
 * Builds a modal tip dialog from a layout looked up by name at runtime, and passes a tap on its
 * confirm view to a listener before closing itself. The constructor inflates the layout, sets up
 * the dialog window and wires the click handler. show and dismiss only act when the dialog is in
 * the opposite state. The click handler calls the stored listener directly, so
 * setOnConfirmListener must be called before the user can tap confirm.
 */
package com.obvifen.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class LoginFailDialog2 {
    private Activity mActivity;

    private Dialog tipDialog;

    public LoginFailDialog2(Activity context) {
        this.mActivity = context;


        // Layout and view ids are resolved with getIdentifier in the app's own package, so
        // renaming either resource silently yields id 0 instead of a compile error.
        View contentView = getResApkLayoutView(mActivity, "dialog_login_fail");
        TextView tvConfirm =  contentView.findViewById(getViewId(mActivity, "tv_confirm"));

        tipDialog = new Dialog(context);
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both outside taps and the back key disabled, the confirm view is the only way to
        // close the dialog.
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.setCancelable(false);
        tipDialog.setContentView(contentView);
        tipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tipDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With a 1920-pixel-tall screen the width becomes 640 pixels, and the height follows the
        // content.
        WindowManager.LayoutParams  lp = tipDialog.getWindow().getAttributes();

        // dialog width is a third of the screen height, in pixels
        lp.width = getScreenHeight(context) / 3;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the dialog closes.
                mListener.onConfirm();
                dismiss();
            }
        });

    }

    public  void show() {
        if(tipDialog != null && !tipDialog.isShowing()) {
            tipDialog.show();
        }
    }
    public  void dismiss() {

        try {
            if(tipDialog != null && tipDialog.isShowing()) {
                // Dismissing is skipped while the activity is finishing, and any exception from
                // the dialog is caught and printed.
                if(!mActivity.isFinishing()) {
                    tipDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Rounds to nearest by adding 0.5 before truncating: 10 dip at density 2.75 gives 27.5 + 0.5 =
     * 28 pixels.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    /**
     * Height of the default display in pixels for the current orientation.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    private View getResApkLayoutView(Context context, String layoutName) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(getLayoutId(context, layoutName), null, false);
    }
    private int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    private int getViewId(Context context, String viewName) {
        return context.getResources().getIdentifier(viewName, "id", context.getPackageName());
    }


    private ITipDialogOnConfirmListener mListener;

    interface ITipDialogOnConfirmListener {
         void onConfirm();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public LoginFailDialog2 setOnConfirmListener(ITipDialogOnConfirmListener listener) {
        mListener = listener;
        return this;
    }
}
