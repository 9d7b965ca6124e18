/*
 * Declares the calls every channel must supply, from init and login through payment, quit,
 * statistics, user info, logout and _QdCallSdkFuncFromLua. Every other call gets an empty body, so
 * a subclass overrides only what its channel supports. Several hooks take the same parameters as
 * Activity's own callbacks, so the host can pass them on unchanged. _QdisSdkQuit is a separate
 * boolean query beside _QddoSdkQuit, which receives a Runnable with the quit request.
 */
package com.obvifen.x3dgame;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * A channel SDK as PlatformHelper drives it. A channel implements the abstract calls; the
 * lifecycle hooks do nothing here, and a feature the channel lacks does nothing or answers "".
 */
public abstract class IQdSDKAbstract {

    public abstract void _Qdinit(Activity context);

    public abstract String _QdgetChannelId();

    public abstract int _QdgetLoginState(String param);

    public abstract String _QdgetPlatformAppId();

    public abstract void _QdopenLogin();

    public abstract void _QdopenUserPanel();

    /**
     * Takes the whole order by position: ids and amounts as ints, exchange as a float, then role
     * name, extra and the three ext strings. An implementation must read them in exactly this
     * order.
     */
    public abstract void _QdopenPay(int chargeId, int amount, int price, int pid, int sid, int rid,
            String platformUserId, String platformUserName, String serverName, String moneyName,
            float exchange, String roleName, String extra, String ext1, String ext2, String ext3);

    public abstract void _QddoSdkQuit(Runnable onFinished);

    public abstract boolean _QdisSdkQuit();

    public abstract void _QdSendStatistic(String sInfo, String sJson);

    public abstract void _QdsetUserInfo(int pid, int sid, int rid, String platformUserId, String platformUserName,
            String serverName, String roleName, int roleLevel, String extra);

    public abstract void _Qdlogout(String userName);

    public abstract void _QdCallSdkFuncFromLua(int callType, String param, int needCallback);

    public void _Qdexit() {
    }

    public void _QdonStart() {
    }

    public void _QdonStop() {
    }

    public void _QdonRestart() {
    }

    public void _QdonResume() {
    }

    public void _QdonPause() {
    }

    public void _QdonNewIntent(Intent intent) {
    }

    public void _QdonDestory() {
    }

    /**
     * Same parameters as Activity.onActivityResult.
     */
    public void _QdonActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void _QdpreOpenLogin() {
    }

    public void _QdopenYYBLogin(int loginType) {
    }

    public void _QdshowDialog(String title, String content) {
    }

    public void _QdQQVPlus() {
    }

    public void _Qdlogin(String channel, String productId, String actionName, Object superAttr) {
    }

    /**
     * Same parameters as Activity.onRequestPermissionsResult.
     */
    public void _QdonRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * A channel without its own error texts keeps this default and answers "" for every code.
     */
    public String _QdgetError(String errorCode) {
        return "";
    }

    public String _QdGetAntiAddiction() {
        return "";
    }

    public void _QdplayAnimation() {
    }

    public String _QdCheckNotification() {
        return "";
    }

    public void _QdOpenNotification() {
    }

    public void _QdOpenGuideWebview(String url) {
    }

    public String _QdIsCheckPushOpen() {
        return "";
    }

    public String _QdIsCheckPushNew() {
        return "";
    }

    /**
     * Parameters arrive as one map of names to untyped values, so each channel picks out the keys
     * it needs.
     */
    public void _QdOpenWebus(Map<String, Object> params) {
    }
}
