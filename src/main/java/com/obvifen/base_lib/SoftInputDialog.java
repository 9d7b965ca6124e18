/*
 * Shows a bottom-anchored dialog holding a single invisible EditText, so the soft keyboard can
 * feed text to qdKeyBoardHelper. The constructor builds the view, sizes the window to half the
 * screen height and sets the input type from an index plus flags. Each later edit is forwarded
 * through qdKeyBoardHelper.getInstance().SetText. Back, back caught before the IME, and the IME
 * Done action all end in reportStrAndHide, which sends the trimmed text, sets the static done flag
 * and dismisses the dialog held in qdKeyBoardHelper.mSoftInputDialog. The static done and active
 * flags are shared by every instance.
 */
package com.obvifen.base_lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SoftInputDialog extends Dialog implements TextWatcher {

	private Context mContext;
	public String mtext="";
	/**
	 * Changed only through SetActive, separately from qdKeyBoardHelper.mactive.
	 */
	private static boolean active;
	/**
	 * Set true when text is reported, and false again when the input regains window focus.
	 */
	private static boolean done;

	public SoftInputDialog(Context context, String currentText, int inputMode, boolean autoCorrect, boolean multiline, boolean secure, boolean titleInput, String title)
    {
		super(context);
		this.mContext = context;
		getWindow().setGravity(Gravity.BOTTOM);
		// requestFeature has to run before setContentView, otherwise the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(createSoftInputView());
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// For example, a display 2400 pixels high gives a window 1200 pixels high.
		double halfHeight = context.getResources().getDisplayMetrics().heightPixels * 0.5;
		layoutParams.height = (int) halfHeight;
		window.setAttributes(layoutParams);
		// 取消背景变暗
		SoftInputDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// This lookup succeeds because createSoftInputView gave the EditText the id id.txtInput.
		final EditText txtInput = findViewById(id.txtInput);

		setupTextInput(txtInput, currentText, inputMode, autoCorrect, multiline, secure, titleInput, title);

		// 焦点改变监听
		txtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// 获得焦点
				if(hasFocus){
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		qdKeyBoardHelper.mactive = true;
		// Cancel only clears mactive; it neither reports the text nor sets done.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				qdKeyBoardHelper.mactive = false;
			}
		});
	}

	/**
	 * The text starts fully selected, so the first keystroke replaces it; str must be non-null
	 * because its length places the cursor. setKeyListener resets the input type, so the saved
	 * type is restored afterwards with setRawInputType.
	 */
	private void setupTextInput(EditText txtInput, String str, int inputtype,
								boolean autocorrect, boolean multiline, boolean secure,
								boolean autotitle, String title) {

		txtInput.setSelectAllOnFocus(true);
		txtInput.setText(str);
		txtInput.setHint(title);
		txtInput.setInputType(convertInputType(inputtype, autocorrect, multiline, secure));
		txtInput.addTextChangedListener(this);
		txtInput.setSelected(false);


		txtInput.setSelection(str.length());
		int savedInputType = txtInput.getInputType();
		txtInput.setKeyListener(TextKeyListener.getInstance());
		txtInput.setRawInputType(savedInputType);
		txtInput.setClickable(true);
		txtInput.selectAll();
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The watcher is added after the initial setText, so the starting text is never forwarded;
		// only the user's edits are.
		qdKeyBoardHelper.getInstance().SetText(editable.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
	}

	/**
	 * Indexes 0 to 7 choose a base class from arr, and the three booleans OR in extra flags. An
	 * index out of range adds nothing, so inputtype 9 with no flags yields 0. For example, index 4
	 * with secure gives TYPE_CLASS_NUMBER | TYPE_TEXT_VARIATION_PASSWORD.
	 */
	private int convertInputType(int inputtype, boolean autocorrect,
								 boolean multiline, boolean secure) {
		int result = 0;
		final int[] arr = new int[] { InputType.TYPE_CLASS_TEXT, // common text
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
				InputType.TYPE_CLASS_NUMBER,
				InputType.TYPE_CLASS_PHONE,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS };
		final int[] extras = new int[] {
				InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
				InputType.TYPE_TEXT_FLAG_MULTI_LINE,
				InputType.TYPE_TEXT_VARIATION_PASSWORD }; // pwd

		// setup result
		if (autocorrect)
			result |= extras[0];
		if (multiline)
			result |= extras[1];
		if (secure)
			result |= extras[2];
		// setup inputtype
		if (inputtype >= 0 && inputtype < arr.length)
			result |= arr[inputtype];

		return result;
	}

	/**
	 * The flags are updated before the text is sent. The dismiss happens only if qdKeyBoardHelper
	 * still holds a dialog, and clearing that reference keeps a second report from dismissing
	 * again.
	 */
	private void reportStrAndHide(String str, boolean hide) {
		qdKeyBoardHelper.mactive = false;
		done = true;
		qdKeyBoardHelper.getInstance().SetText(str);
		if (qdKeyBoardHelper.mSoftInputDialog != null) {
			qdKeyBoardHelper.mSoftInputDialog.dismiss();
			qdKeyBoardHelper.mSoftInputDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		reportStrAndHide(getSoftInputStr(), true);
	}


	protected View createSoftInputView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.BOTTOM);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		EditText txtInput = new EditText(mContext) {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {

				// Catches back before the IME consumes it, so the text is reported while the
				// keyboard is still up; the event is still passed on.
				if(keyCode == KeyEvent.KEYCODE_BACK){
					reportStrAndHide(getSoftInputStr(),true);
				}

				// Consuming the search key keeps it from reaching the IME or the dialog.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return super.onKeyPreIme(keyCode, event);
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				if (hasFocus) {
					// Opens the keyboard each time the window gains focus, and marks the input as
					// active and not done again, so a reshown dialog starts fresh.
					InputMethodManager inputMethodManager = (InputMethodManager) SoftInputDialog.this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(this, 0);
					done = false;
					qdKeyBoardHelper.mactive = true;
				}
			}
		};
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		txtInput.setLayoutParams(params);
		txtInput.setBackground(null);
		txtInput.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
		// Text, hint, cursor and alpha are all hidden, so the field is invisible yet still
		// receives keyboard input.
		txtInput.setTextColor(Color.TRANSPARENT);
		txtInput.setCursorVisible(false);
		txtInput.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
		txtInput.setAlpha(0.0f);
		txtInput.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		txtInput.setHintTextColor(Color.TRANSPARENT);
		txtInput.setId(id.txtInput);
		layout.addView(txtInput);

		EditText sourceEditText = layout.findViewById(id.txtInput);
		sourceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId,
														  KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									reportStrAndHide(getSoftInputStr(),false);
								}
								// Returning false lets the editor's default handling of the action
								// go on after the report.
								return false;
							}
						});

		return layout;
	}

	private static final class id {
		private static final int txtInput = 0x3f050001;
		private static final int okButton = 0x3f050002;
	}

	private String getSoftInputStr() {
		
		// Returns null when the view is missing, otherwise the text with surrounding whitespace
		// trimmed.
		EditText tv = findViewById(id.txtInput);
		if(tv==null)
			return null;
		return tv.getText().toString().trim();
	}
	
	public void setSoftInputStr( String str )
	{
		EditText tv = findViewById(id.txtInput);
		// mtext is updated only when the view exists; the cursor goes to the end, so str must be
		// non-null.
		if( tv != null )
		{
			mtext = str;
			tv.setText(str);
			tv.setSelection(str.length());
		}
	}

	public static boolean IsDone()
	{
		return done;
	}

	public static boolean IsActive()
	{
		return active;
	}

	public String GetText()
	{
		// mtext changes only through setSoftInputStr and SetText, never by typing in the field.
		return mtext;
	}

	public void SetText(String text)
	{
		mtext = text;
	}

	public static void SetActive(boolean Active)
	{
		active = Active;
	}
}
