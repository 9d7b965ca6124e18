/*
 * Shows a single-button confirmation screen as its own activity. start saves the title, content,
 * listener and caller context in static fields and launches the activity, which reads them in
 * onCreate. The fixed button and heading texts come from named string resources resolved through
 * the stored context. Tapping the confirm area bounces it, calls the listener if one is set, and
 * then closes the screen.
 */
package com.obvifen.base_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmDialog extends Activity implements View.OnClickListener {

    private static final String TAG = "[Base]ConfirmDialog";
    private static String TITLE;
    private static String CONTENT;
    public static X3DListener mListener;
    private static Context mContext;


    public static void start(Context context, X3DListener listener, String title, String content) {
        TITLE = title;
        CONTENT = content;
        mListener = listener;
        mContext = context;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, ConfirmDialog.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int id = ResUtil.getLayout(this, "x3dgame_confirm_dialog");
        setContentView(id);

        id = ResUtil.getId(this, "x3d_confirm_btn");
        LinearLayout confirm_btn_layout = findViewById(id);
        // Every view registers this listener, but onClick acts only on the confirm layout's id, so
        // taps on the texts do nothing.
        confirm_btn_layout.setOnClickListener(this);

        id = ResUtil.getId(this, "x3d_button_title");
        TextView confirm_btn_title = findViewById(id);
        // Looked up through mContext, so start must have set it before this activity is created.
        id = ResUtil.getString(mContext, "x3dgame_confirm_next");
        String str = mContext.getString(id);
        confirm_btn_title.setText(str);
        confirm_btn_title.setOnClickListener(this);

        id = ResUtil.getId(this, "x3d_texticon_title");
        TextView title = findViewById(id);
        id = ResUtil.getString(mContext, "x3dgame_confirm_title");
        str = mContext.getString(id);
        title.setText(str);
        title.setOnClickListener(this);

        id = ResUtil.getId(this, "x3d_textbox_title");
        TextView txtTitle = findViewById(id);
        txtTitle.setText(TITLE);
        txtTitle.setOnClickListener(this);

        id = ResUtil.getId(this, "x3d_textbox_content");
        TextView txtContent = findViewById(id);
        txtContent.setText(CONTENT);
        txtContent.setOnClickListener(this);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false without calling super, so Activity's default key handling, Back included,
        // is skipped for every key.
        return false;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtil.getId(this, "x3d_confirm_btn")) {
            final Activity context = this;
            LinearLayout btn = findViewById(ResUtil.getId(this, "x3d_confirm_btn"));
            btn.startAnimation(AnimationFactory.getAnimation(this, new AnimationFactory.AnimationCallback() {
                @Override
                public void doAction() {
                    // The listener stays set after use; the next start call replaces it.
                    if (mListener != null) {
                        mListener.x3dCallback();
                    }
                    QLog.Log(TAG,"confirm_btn onClick");
                    // Finishing comes after the callback, so the listener runs while this activity
                    // is still open.
                    context.finish();
                }
            }));
        }
    }

}
