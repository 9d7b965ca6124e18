/*
 * Static bridge between script-facing calls and an IQdSDKAbstract set by init. Almost every method
 * forwards to the matching _Qd method when the SDK is set. Otherwise it does nothing or returns a
 * fallback: -3, an error text or an empty string. Results flowing back, such as login, logout and
 * the exit dialog, go to script functions through PlatformInterfaceManager.
 */
package com.obvifen.x3dgame;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvifen.base_lib.QLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformHelper {
	/**
	 * Null until init; each forward tests it, so init must come before the SDK can act.
	 */
	private static IQdSDKAbstract mSdk;
	private static Context mContext;
    /**
     * Maps a callback name to an index; a repeated name replaces the earlier index.
     */
    private static HashMap<String, Integer> CallbackList = new HashMap<>();
    private static final String TAG = PlatformHelper.class.getName();
    private static final String SDKCallBackTag = "SDK_Call_AndroidBaseLib";
	public static void init(IQdSDKAbstract sdk, Context context){
		// Must run before any forward has effect; a later call replaces both stored values.
		Log.d(SDKCallBackTag,"init");
		mSdk = sdk;
		mContext = context;
	}
	public static void openLogin(){
		Log.d(TAG, "openLogin");
		if(mSdk != null) {
			mSdk._QdopenLogin();
		}
	}
	public static void PreOpenLogin(){
		Log.d(TAG, "openLogin");
		if(mSdk != null) {
			mSdk._QdpreOpenLogin();
		}
	}
	public static void openYYBLogin(int loginType){
		Log.d(TAG, "openYYBLogin");
		if(mSdk != null) {
			mSdk._QdopenYYBLogin(loginType);
		}
	}
	public static boolean isSdkExit(){
		Log.d(TAG, "isSdkExit");
		// Stays false when the SDK is not set.
		boolean isQuit = false;
		if (null != mSdk) {
			Log.d(TAG, "doSdkQuit");
			isQuit = mSdk._QdisSdkQuit();
		}
		return isQuit;
	}
	/**
	 * endRun is handed to the SDK; when no SDK is set it is dropped and never runs.
	 */
	public static void doSdkQuit(Runnable endRun){
		Log.d(TAG, "doSdkQuit");
		if (null != mSdk) {
			Log.d(TAG, "doSdkQuit");
			mSdk._QddoSdkQuit(endRun);
		}
	}
	public static void onResume(){
		if(mSdk != null) {
			mSdk._QdonResume();
		}
	}

	public static void onPause(){
		if(mSdk != null) {
			mSdk._QdonPause();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		if(mSdk != null) {
			mSdk._QdonActivityResult(requestCode,resultCode,data);
		}
	}

	public static void showDialog(final String title, final String content){
		if(mSdk != null) {
			mSdk._QdshowDialog(title,content);
		}
	}

	/**
	 * All sixteen values are passed through unchanged; none is checked here.
	 */
	public static void openPay(int chargeId, int amount,int price,int pid,int sid, int rid, String platformUserId, String platformUserName,
									 String serverName, String moneyName, float exchange, final String roleName, String extra, String ext1, String ext2, String ext3){
		if(mSdk != null) {
			mSdk._QdopenPay(chargeId,amount,price,pid,sid,rid,platformUserId,platformUserName,
					serverName,moneyName,exchange,roleName,extra,ext1,ext2,ext3);
		}
	}

	public static void openUserPanel(){
		if(mSdk != null) {
			mSdk._QdopenUserPanel();
		}
	}

	public static void callQQVPlus(){
		if(mSdk != null) {
			mSdk._QdQQVPlus();
		}
	}
	public static void sendSDKStatistic(String event,String params) 
	{
		if(mSdk != null) {
			mSdk._QdSendStatistic(event, params);
		}
	}

	public static void setUserInfo(int pid, int sid, int rid, String platformUserId, String platformUserName, String serverName, String roleName, int roleLevel, String extra){
		if(mSdk != null) {
			mSdk._QdsetUserInfo(pid,sid,rid,platformUserId,platformUserName,serverName,roleName,roleLevel,extra);
		}
	}
	
	public static void login(String channel, String productId, String actionName, Object superAttr) {
		Log.d(TAG, "login");
		if (mSdk != null) {
			mSdk._Qdlogin(channel, productId,actionName,superAttr);
		}
	}
	
	public static void logout(String userName) {
		Log.d(TAG, "logout");
		if (mSdk != null) {
			mSdk._Qdlogout(userName);
		}
	}

	public static void onStart() {
		Log.d(TAG, "onStart");
		if (mSdk != null) {
			mSdk._QdonStart();
		}
	}

	public static void onStop() {
		Log.d(TAG, "onStop");
		if (mSdk != null) {
			mSdk._QdonStop();
		}
	}

	public static void onRestart() {
		Log.d(TAG, "onRestart");
		if (mSdk != null) {
			mSdk._QdonRestart();
		}
	}


	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult");
		if (mSdk != null) {
			mSdk._QdonRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public static void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		if (mSdk != null) {
			mSdk._QdonNewIntent(intent);
		}
	}

	public static void onDestory() {
		Log.d(TAG, "onDestory");
		if (mSdk != null) {
			mSdk._QdonDestory();
		}
	}

	public static void exit() {
		Log.d(TAG, "exit");
		if (mSdk != null) {
			mSdk._Qdexit();
		}
	}


	public static int getLoginState(String channel) {
		Log.d(TAG, "getLoginState");
		if (mSdk != null) {
			return mSdk._QdgetLoginState(channel);
		}
		// -3 is this helper's value for an SDK that is not set.
		return -3;
	}

	public static String getError(String errorCode) {
		Log.d(TAG, "getError");
		if (mSdk != null) {
			return mSdk._QdgetError(errorCode);
		}
		// Without an SDK, an error message is returned in place of a lookup.
		return "[FATAL ERROR] Platform SDK is not inited yet.";
	}

	public static String getAnti_Addiction() {
		if (mSdk != null) {
			return mSdk._QdGetAntiAddiction();
		}
		// Unlike getError, the fallback here is an empty string and nothing is logged.
		return "";
	}

	public static String getChannelId() {
		Log.d(TAG, "getChannelId");
		if (mSdk != null) {
			return mSdk._QdgetChannelId();
		}
		Log.e(TAG, "[FATAL ERROR] Platform SDK is not inited yet.");
		return "";
	}

	public static String getPlatformAppId() {
		Log.d(TAG, "getPlatformAppId");
		if (mSdk != null) {
			return mSdk._QdgetPlatformAppId();
		}
		// The fallback is the error text, returned where an id is expected.
		return "[FATAL ERROR] Platform SDK is not inited yet.";
	}

	public static void playAnimation(){
		Log.d(TAG, "playAnimation");
		if (mSdk != null) {
			mSdk._QdplayAnimation();
		}
	}

	/**
	 * Only params reaches script; retCode, channelId, token and error are not placed in the JSON.
	 */
	public static void loginResult(int retCode, String channelId, String token, String error, String[] params){
		Log.d(SDKCallBackTag,"native loginResult");
		JSONObject jobj = new JSONObject();
		try {
			// params holds alternating key/value pairs
			for(int i =0; i < params.length; i+=2){
				// Example: params {"uid","42","zone","3"} gives {"uid":"42","zone":"3"}. A
				// repeated key keeps the later value. An odd length reads past the end and throws
				// ArrayIndexOutOfBoundsException, which this catch does not stop.
				jobj.put(params[i], params[i + 1]);
			}
			nativeLoginCallback(jobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for the SDK's logout result; it tells script code through the logout function
	 * with no data.
	 */
	public static void logoutCallback(){
		Log.d(SDKCallBackTag,"native logoutCallback");
		nativeLogoutCallback();
	}

	private static void nativeLogoutCallback() {
		Log.e(TAG, "nativeLogoutCallback call");
		PlatformInterfaceManager.Instance().CallScriptFunc("logout", null);
	}

	/**
	 * Set from outside; when it is null, login data goes to DefaultLoginCallback instead of this
	 * callback's script function.
	 */
	public static LuaCallback mOpenLoginCallback = null;

	public static void nativeLoginCallback(String loginData) {
		Log.e(TAG, "nativeLoginCallback call");
		if (mOpenLoginCallback == null) {
			QLog.Log(TAG, "Warning: nativeLoginCallback.mOpenLoginCallback is null.");
			PlatformInterfaceManager.Instance().CallScriptFunc("DefaultLoginCallback", loginData);
		} else {
			// The callback's cbid serves as the script function name.
			PlatformInterfaceManager.Instance().CallScriptFunc(mOpenLoginCallback.cbid, loginData);
		}
	}

	public static void callSdkFunc(int callType , String param, int needCallback){
		if(mSdk != null) {
			// The SDK receives the call type, the raw parameter string and the needCallback flag
			// unchanged.
			mSdk._QdCallSdkFuncFromLua(callType, param, needCallback);
		}
	}
	
	public static void SetLuaCallback(String name, int index){
		// Only records the pair; nothing is called.
		CallbackList.put(name, index);
	}
	
	public static void showExitDialog(String result) {
		PlatformInterfaceManager.Instance().CallScriptFunc("showExitDialog", result);
	}

	public static String callCheckNotification() {
		if (mSdk != null) {
			return mSdk._QdCheckNotification();
		}
		// Same error-text fallback as getPlatformAppId; callIsCheckPushOpen and callIsCheckPushNew
		// follow it too.
		return "[FATAL ERROR] Platform SDK is not inited yet.";
	}

	public static void callOpenNotification() {
		if (mSdk != null) {
			mSdk._QdOpenNotification();
		}
	}

	public static void callOpenGuideWebview(String url) {
		if (mSdk != null) {
			mSdk._QdOpenGuideWebview(url);
		}
	}

	public static String callIsCheckPushOpen() {
		if (mSdk != null) {
			return mSdk._QdIsCheckPushOpen();
		}
		return "[FATAL ERROR] Platform SDK is not inited yet.";
	}

	public static String callIsCheckPushNew() {
		if (mSdk != null) {
			return mSdk._QdIsCheckPushNew();
		}
		return "[FATAL ERROR] Platform SDK is not inited yet.";
	}
    public static void openWebus(Map<String, Object> params)
	{
		if(mSdk !=null)
		{
			// The map reference is handed over as is, with no checks.
			mSdk._QdOpenWebus(params);
		}
	}
}
