/*
 * Drives the game's text-input functions. ShowSoftInput opens a SoftInputDialog held in
 * qdKeyBoardHelper.mSoftInputDialog, and the Qdkeyboard* calls read and change the state the game
 * asks about. The tests reach the dialog's EditText through its content view and check how typeInt
 * and secure map to input types. They also check how back, done and SetActive close the dialog,
 * and which text is kept afterwards.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obvifen.x3dgame.GameTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class SoftKeyboardTest extends GameTestBase {

    /** ShowSoftInput as the game sends it; answers the dialog's text field. */
    private EditText show(String text, int typeInt, boolean secure, String placeholder) throws Exception {
        // Only initialText, typeInt, secure and placeholder vary; correction is always true, which
        // adds TYPE_TEXT_FLAG_AUTO_CORRECT to every input type checked here.
        call("ShowSoftInput", new JSONObject().put("initialText", text).put("typeInt", typeInt)
                .put("correction", true).put("multiline", false).put("secure", secure)
                .put("alert", false).put("placeholder", placeholder).put("keyboardtype", 0).toString(), "");
        SoftInputDialog dialog = qdKeyBoardHelper.mSoftInputDialog;
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The field is the first child of the dialog's first content child.
        return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void showSoftInputTypesIntoTheGame() throws Exception {
        start();
        EditText edit = show("abc", 1, false, "Say something");
        assertEquals("abc", edit.getText().toString());
        assertEquals("Say something", edit.getHint().toString());
        // typeInt 1 with secure false gives class text, sentence caps and autocorrect; typeInt 0
        // with secure true gives text, autocorrect and the password variation, without caps.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, edit.getInputType());
        assertEquals("abc", call("QdkeyboardGetText", "", ""));
        assertEquals("true", call("QdkeyboardIsActive", "", ""));
        assertEquals("false", call("QdkeyboardIsDone", "", ""));
        // The reported keyboard height is 0 in this setup.
        assertEquals("0", call("QdKeyboardGetHeight", "", ""));

        edit.setText("hello");
        // While the dialog is open, GetText reads the field as typed.
        assertEquals("hello", call("QdkeyboardGetText", "", ""));
        // the game's text is kept, the field is left alone
        call("QdkeyboardSetText", "from game", "");
        assertEquals("from game", call("QdkeyboardGetText", "", ""));
        assertEquals("hello", edit.getText().toString());
    }

    @Test
    public void backDoneAndSetActiveEndInputKeepingText() throws Exception {
        start();
        EditText edit = show("", 0, true, "");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        edit.setText(" back ");
        // The back key is sent before the IME sees it; it closes the dialog and trims the text, so
        // " back " is kept as "back".
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(qdKeyBoardHelper.mSoftInputDialog);
        assertEquals("false", call("QdkeyboardIsActive", "", ""));
        assertEquals("back", call("QdkeyboardGetText", "", ""));

        edit = show("", 0, false, "");
        assertEquals("true", call("QdkeyboardIsActive", "", ""));
        edit.setText("done ");
        // Done also closes the dialog and trims the text, so "done " becomes "done".
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertNull(qdKeyBoardHelper.mSoftInputDialog);
        assertEquals("false", call("QdkeyboardIsActive", "", ""));
        assertEquals("done", call("QdkeyboardGetText", "", ""));

        show("set", 0, false, "");
        // "yes" leaves input active. "false" closes the dialog but keeps its text, and "true"
        // marks input active again.
        call("QdkeyboardSetActive", "yes", "");
        assertEquals("true", call("QdkeyboardIsActive", "", ""));
        call("QdkeyboardSetActive", "false", "");
        assertEquals("false", call("QdkeyboardIsActive", "", ""));
        assertNull(qdKeyBoardHelper.mSoftInputDialog);
        assertEquals("set", call("QdkeyboardGetText", "", ""));
        call("QdkeyboardSetActive", "true", "");
        assertEquals("true", call("QdkeyboardIsActive", "", ""));
    }

    @Test
    public void inputMethodIsStoredAndRead() {
        start();
        // SetInputMethod answers "yes" and stores the comma list as given, without splitting it.
        assertEquals("yes", call("SetInputMethod", "com.a.ime,com.b.ime", ""));
        assertEquals("com.a.ime,com.b.ime", qdKeyBoardHelper.getInstance().inputmethod_list);

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.ime/.KeyboardService");
        // GetInputMethod answers the package part before the slash of the default input method
        // setting.
        assertEquals("com.example.ime", call("GetInputMethod", "", ""));
    }
}
