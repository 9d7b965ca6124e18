/*
 * Shows a two-button choice screen as its own activity. start stores the title, content, button
 * label resource names, listener and caller context in static fields, then launches the activity.
 * onCreate reads those fields, so start must run first. Pressing agree plays the bounce animation,
 * then closes the screen, sets resumeFromChoiceDialog and calls the listener; cancel only closes
 * it.
 */
package com.obvifen.base_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ChoiceDialog extends Activity implements View.OnClickListener {

	private static final String TAG = "[Base]ChoiceDialog";
	private static String TITLE;
	private static String CONTENT ;
	/**
	 * These are string resource names, not display text; onCreate looks them up.
	 */
	private static String BtnConfirmText = "x3dgame_choice_setting";
	private static String BtnCancelText = "obvifen.out.cancel";

	private static X3DListener mListener;// 传递的回调监听实例
	private static Context mContext;
	private Button btnSign;
	private boolean signFlag = false;
	private static boolean mShowSign;

	public  static boolean resumeFromChoiceDialog = false; //判断是否从choice返回游戏
	
	public static void start(Context context, X3DListener listener, String title, String content, String ConfirmText, String CancelText,boolean show_sign)
	{
		mContext = context;
		TITLE = title;
		CONTENT = content;
		// A null or empty label keeps the previous value, which may come from an earlier call
		// rather than the default.
		if (ConfirmText != null && !ConfirmText.isEmpty()) {
			BtnConfirmText = ConfirmText;
		}
		if (CancelText !=null && !CancelText.isEmpty()) {
			BtnCancelText = CancelText;
		}
		mListener = listener;
		mShowSign = show_sign;
		Intent intent = new Intent();
		// Lets the launch work from a non-Activity context such as an Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(mContext, ChoiceDialog.class);
		mContext.startActivity(intent);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int id = ResUtil.getLayout(this, "x3dgame_choice_dialog");
		setContentView(id);
		
		id = ResUtil.getId(this, "x3d_agree_btn");
		Button btnConfirm = findViewById(id);
		// Label ids are resolved against the caller's context stored by start, not against this
		// activity.
		int key = ResUtil.getString(mContext, BtnConfirmText);
		String str = mContext.getString(key);
		btnConfirm.setText(str);
		btnConfirm.setOnClickListener(this);

		id = ResUtil.getId(this, "x3d_cancel_btn");
		Button btnCancel = findViewById(id);
		key = ResUtil.getString(mContext, BtnCancelText);
		str = mContext.getString(key);
		btnCancel.setText(str);
		btnCancel.setOnClickListener(this);

		id = ResUtil.getId(this, "x3d_textbox_title");
		TextView txtTitle = findViewById(id);
		txtTitle.setText(TITLE);

		id = ResUtil.getId(this, "x3d_textbox_content");
		TextView txtContent = findViewById(id);
		txtContent.setText(CONTENT);
		
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResUtil.getId(this, "x3d_agree_btn")) {
			QLog.Log(TAG,"agree_btn onClick");
			final Activity context = this;
			Button btn = findViewById(ResUtil.getId(this, "x3d_agree_btn"));
			btn.startAnimation(AnimationFactory.getAnimation(this, new AnimationFactory.AnimationCallback() {
				@Override
				public void doAction() {
					context.finish();
					// Clearing mContext means start must run again before onCreate can resolve
					// labels for the next showing.
					mContext = null;
					resumeFromChoiceDialog = true;
					// Called last, after the flag is set, so the listener can see it.
					mListener.x3dCallback(); // 延迟处理动作
				}				
			}));
		} else if (v.getId() == ResUtil.getId(this, "x3d_cancel_btn")) {
			QLog.Log(TAG,"cancel_btn onClick");
			final Activity context = this;
			Button btn = findViewById(ResUtil.getId(this, "x3d_cancel_btn"));
			btn.startAnimation(AnimationFactory.getAnimation(this, new AnimationFactory.AnimationCallback() {
				@Override
				public void doAction() {
					// Cancel neither calls the listener nor sets the return flag.
					context.finish();	
				}				
			}));
		}		
	}

}
