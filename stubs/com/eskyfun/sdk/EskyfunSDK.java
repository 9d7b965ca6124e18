// Stand-in for the Eskyfun channel SDK (sign-in, billing, chat filter), which this machine lacks.
package com.eskyfun.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.eskyfun.sdk.interf.AccountListener;
import com.eskyfun.sdk.interf.InitializeListener;
import com.eskyfun.sdk.interf.PaymentListener;
import com.eskyfun.sdk.util.permission.PermissionCallback;

import java.util.Map;
import java.util.UUID;

/**
 * The channel SDK's entry point. No account server or store is here: login signs in a local
 * guest, payment always ends unpaid, and the tracking calls are only logged.
 */
public class EskyfunSDK {
    private static final String TAG = "EskyfunSDK";
    private static final String PREFS = "eskyfun_sdk";
    private static final String KEY_USER_ID = "guest_user_id";

    private static Application mApplication;
    private static AccountListener mAccountListener;
    private static PaymentListener mPaymentListener;

    public static void init(Application application, String appId, InitializeListener listener) {
        Log.d(TAG, "init(" + appId + ")");
        mApplication = application;
        listener.onInitializeSuccess();
    }

    public static void requestScheduleExtraAlarmPermission(Activity activity, AlarmManager alarmManager,
            String reason, PermissionCallback callback) {
        Log.d(TAG, "requestScheduleExtraAlarmPermission(" + reason + ")");
        if (alarmManager.canScheduleExactAlarms()) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }

    public static void setAccountListener(AccountListener listener) {
        mAccountListener = listener;
    }

    public static void setPaymentListener(PaymentListener listener) {
        mPaymentListener = listener;
    }

    /**
     * Signs in the guest of this install: its user id is made once and kept, the token is new on
     * every login.
     */
    public static void showLoginView() {
        SharedPreferences prefs = mApplication.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, userId).apply();
        }
        String token = UUID.randomUUID().toString();
        Log.d(TAG, "showLoginView: guest " + userId);
        mAccountListener.didLoginSuccess(userId, token);
    }

    /**
     * No store is here, so the payment starts and then fails unpaid.
     */
    public static void paymentDefault(PaymentParam param) {
        Log.d(TAG, "paymentDefault(" + param.productId + ", " + param.price + ", " + param.currency
                + ", " + param.extra + ")");
        mPaymentListener.paymentStart(param.productId);
        mPaymentListener.paymentFailed("billing unavailable: not paid");
    }

    public static void selectGameServer(String serverId, String serverName) {
        Log.d(TAG, "selectGameServer(" + serverId + ", " + serverName + ")");
    }

    public static void createGameRole(String roleId, String roleName) {
        Log.d(TAG, "createGameRole(" + roleId + ", " + roleName + ")");
    }

    public static void enterGame(String roleId, String roleName, int roleLevel) {
        Log.d(TAG, "enterGame(" + roleId + ", " + roleName + ", " + roleLevel + ")");
    }

    public static void roleLevelUpgrade(int roleLevel) {
        Log.d(TAG, "roleLevelUpgrade(" + roleLevel + ")");
    }

    public static void trackEvent(String eventName, Map<String, Object> params) {
        Log.d(TAG, "trackEvent(" + eventName + ", " + params + ")");
    }

    public static void onGameResourceLoading(String resName, String resVersion, long totalSize,
            long currentSize, float speed) {
        Log.d(TAG, "onGameResourceLoading(" + resName + ", " + resVersion + ", " + totalSize + ", "
                + currentSize + ", " + speed + ")");
    }

    public static void onGameResourceLoadError(String error) {
        Log.d(TAG, "onGameResourceLoadError(" + error + ")");
    }

    public static void cdnDownloadStart() {
        Log.d(TAG, "cdnDownloadStart()");
    }

    public static void cdnDownloadEnd() {
        Log.d(TAG, "cdnDownloadEnd()");
    }

    public static void startLoadingImage() {
        Log.d(TAG, "startLoadingImage()");
    }
}
