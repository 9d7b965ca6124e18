/*
 * Connects the game's platform interface to a third-party account, payment and analytics SDK and
 * to a chat word-masking library. The constructor runs _Qdinit, which starts the SDK, installs
 * account, payment and masking listeners, records a first-launch flag and registers named
 * functions the Lua side can call. Login results flow from the account listener through loginCheck
 * to PlatformHelper.loginResult. Pay and statistic requests from the game become SDK calls run on
 * the UI thread. Chat text sent through MsgSecureCheck comes back asynchronously through the
 * masking callbacks, which answer through the callback held in msgCheckCallBack.
 */
package com.obvifen.platform;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.eskyfun.sdk.EskyfunSDK;
import com.eskyfun.sdk.PaymentParam;
import com.eskyfun.sdk.interf.AccountListener;
import com.eskyfun.sdk.interf.InitializeListener;
import com.eskyfun.sdk.interf.PaymentListener;
import com.eskyfun.sdk.util.permission.PermissionCallback;
import com.eskyfun.wordsmasking.ChatMaskingFilterCallback;
import com.eskyfun.wordsmasking.ChatMaskingShieldCallback;
import com.eskyfun.wordsmasking.WordsMasking;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obvifen.x3dgame.IQdSDKAbstract;
import com.obvifen.x3dgame.LuaCallback;
import com.obvifen.x3dgame.PlatformHelper;
import com.obvifen.x3dgame.PlatformInterface;
import com.obvifen.x3dgame.PlatformInterfaceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSdk extends IQdSDKAbstract {

    private static final String TAG = "T19_Test";
    private final String CONFIG = "config";

    private Activity mContext = null;
    /**
     * Set to 1 when a login succeeds and passed on to the game in loginCheck; _QdgetLoginState
     * does not read it.
     */
    private int mLoginState = 0;
    /**
     * Created on the first _QdsetUserInfo call; every value stored is a String.
     */
    private Map<String, Object> userInfoMap = null;
    /**
     * Lua callback of the most recent MsgSecureCheck call; masking results go to it, and a newer
     * call replaces it before an earlier result arrives.
     */
    private LuaCallback msgCheckCallBack = null;
    /**
     * Starts at construction time, so a pay request within the first second after construction is
     * also refused.
     */
    private long limitTime = System.currentTimeMillis();

    public PlatformSdk(Activity context) {
        super();
        _Qdinit(context);
    }


    @Override
    public void _Qdinit(final Activity context) {
        mContext = context;
        print("Game call SDK init");

        // SDK initialisation runs on the UI thread; success or failure is only logged.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                EskyfunSDK.init(mContext.getApplication(), "2212", new InitializeListener() {
                    @Override
                    public void onInitializeSuccess() {
                        print("SDK init successful!");
                    }

                    @Override
                    public void onInitializeFailure(String reason) {
                        print("SDK init failed!" + "errorMsg = " + reason);
                    }
                });
            }
        });

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The exact-alarm permission is only requested on Android 12 (API level S) and later, and
        // its outcome is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            EskyfunSDK.requestScheduleExtraAlarmPermission(context, alarmManager, "申请闹钟权限", new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    print("AlarmManager onPermissionGranted");
                }

                @Override
                public void onPermissionDenied() {
                    print("AlarmManager onPermissionDenied");
                }
            });
        }

        EskyfunSDK.setAccountListener(new AccountListener() {
            // The user id and token go into a Bundle so loginCheck can forward them as sorted
            // key/value pairs.
            public void didLoginSuccess(String userId, String loginToken) {

                print("SDK login successful" );
                Bundle extras = new Bundle();
                extras.putString("token", loginToken);
                extras.putString("user_id", userId);

                print("Call To Game params"  + extras.keySet() );
                loginCheck(extras);
            }

            public void didLogout() {
                print("SDK logout successful");
            }

            public void didBindSuccess(String accountID, String loginToken) {
                print("SDK didBindSuccess,new accountId = " + accountID);

            }

            public void didAccountDeleted(String accountID) {
                print("SDK didAccountDeleted,accountId = " + accountID);

            }
        });

        EskyfunSDK.setPaymentListener(new PaymentListener() {
            @Override
            public void setupHelperFailed(String error) {
                print("SDK Payment init error: " + error);
            }

            @Override
            public void paymentStart(String productId) {
                print("PaymentStart,productId = " + productId);
            }

            @Override
            public void paymentFailed(String error) {
                print("Pay is failed,result = " + error);

            }

            @Override
            public void paymentSuccess(String transactionId) {
                print("Pay is successful,productId = " + transactionId);
            }

            @Override
            public void otherPaymentFinish() {


            }
        });
        WordsMasking.setChatMessageMaskingCallback(
                new ChatMaskingFilterCallback() {
                    @Override
                    public void OnFiltered(String msg)
                    {
                        // Results arriving before any MsgSecureCheck call are dropped; code "1"
                        // carries the filtered text back to Lua.
                        if (msgCheckCallBack != null) {
                            Log.d(TAG,"Sdk正常过滤后的字符串："+msg);
                            JSONObject jsonString = new JSONObject();
                            try {
                                jsonString.put("code", "1");
                                jsonString.put("content", msg);
                                msgCheckCallBack.toLua(jsonString.toString());
                             } catch (JSONException e) {
                                Log.d(TAG,"Json数据异常");
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new ChatMaskingShieldCallback() {
                    @Override
                    public void OnShielded(String msg) {

                        // Code "2" tells Lua the message is to be shielded, with the original text
                        // as content.
                        if (msgCheckCallBack != null) {
                            Log.d(TAG,"Sdk需要屏蔽的字符串"+msg);
                            JSONObject jsonString = new JSONObject();
                            try {
                                jsonString.put("code", "2");
                                jsonString.put("content", msg);
                                msgCheckCallBack.toLua(jsonString.toString());
                            } catch (JSONException e) {
                                Log.d(TAG,"Json数据异常");
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );

        // first_open defaults to true when absent, so the first launch logs true and stores false,
        // and every later launch reads false.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        boolean initStatus = sharedPreferences.getBoolean("first_open",true);
        print("isFirst " + initStatus);
        if (initStatus){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_open",false);
            editor.apply();
        }

        // Registering here makes the Lua-callable functions available once init has run.
        registerJavaInterface();

    }

    @Override
    public String _QdgetChannelId() {
        return null;
    }

    /**
     * Always 0, whatever the parameter or the value of mLoginState.
     */
    @Override
    public int _QdgetLoginState(String param) {
        return 0;
    }

    @Override
    public String _QdgetPlatformAppId() {
        return null;
    }

    @Override
    public void _QdopenLogin() {
        print("Game call SDK login");
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // The outcome does not return here; a successful login arrives through
                // didLoginSuccess of the account listener.
                EskyfunSDK.showLoginView();
            }
        });
    }

    @Override
    public void _QdopenUserPanel() {

    }

    /**
     * The UUID minus dashes is 32 uppercase hex characters, and md5 turns it into 32 lowercase hex
     * characters.
     */
    public String createUserId() {
        String user_id = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
        return md5(user_id);
    }

    /**
     * Returns "" for null or empty input and when MD5 is unavailable, otherwise the 32-character
     * lowercase hex digest.
     */
    public static String md5(String password) {
        if (TextUtils.isEmpty(password)) {
            return "";
        }
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] digest = algorithm.digest(password.getBytes());
            String hex = "";
            for (byte b : digest) {
                // Masking with 0xFF maps the signed byte to 0..255: byte -1 becomes "ff", and byte
                // 10 becomes "a", padded below to "0a".
                String byteHex = Integer.toHexString(b & 0XFF);
                if (byteHex.length() == 1) {
                    hex = hex + ('0');
                }
                hex = hex + byteHex;
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void _QdopenPay(final int chargeId, int amount, int price, final int pid, final int sid, final int rid,
            final String platformUserId, final String platformUserName,
            final String serverName, final String moneyName, float exchange,final String roleName,
            final String extra, final String ext1, final String ext2, final String ext3) {



        // ignore pay requests arriving within one second of the previous one
        long currentTime = System.currentTimeMillis();
        // With limitTime 10000 and current time 10600, the gap of 600 ms is refused and limitTime
        // stays at 10000, so the one-second window always counts from the last accepted request.
        if (currentTime - limitTime < 1000) {
            String tip = "频繁点击支付，请稍候！";
            print(tip);
            Toast.makeText(mContext,tip,Toast.LENGTH_SHORT).show();
            return;
        }
        limitTime = currentTime;

        print("chargeId=" + chargeId + "; amount=" + amount + "; price=" + price + "; pid="+ pid);
        print("sid=" + sid + "; rid=" + rid + "; platformUserId=" + platformUserId + "; platformUserName="+ platformUserName);
        print("serverName=" + serverName+ "; exchange=" + exchange + "; roleName=" + roleName + "; moneyName=" + moneyName);
        print("extra=" + extra + "; ext1=" + ext1 + "; ext2="+ ext2 + "; ext3=" + ext3);

        // price arrives in cents: 648 becomes 6.48 and is formatted as "6.48", and 100 becomes
        // "1.00".
        int priceInCent = price;
        double priceInYuan = priceInCent / 100.0;
        String priceString = String.format("%.2f", priceInYuan);
        print("Price in yuan: " + priceString);

        // Only ext1, the formatted price, moneyName and ext3 reach the SDK; the other arguments
        // are only logged, and the outcome comes back through the payment listener, which only
        // logs.
        final PaymentParam paymentParam = new PaymentParam(ext1, priceString, moneyName, ext3);

        mContext.runOnUiThread(new Runnable() {
            public void run() {

                EskyfunSDK.paymentDefault(paymentParam);
            }
        });
    }

    @Override
    public void _QddoSdkQuit(Runnable onFinished) {

    }

    @Override
    public boolean _QdisSdkQuit() {
        return false;
    }


    @Override
    public void _QdSendStatistic(final String sInfo, final String sJson) {

        print("_QdSendStatistic:: type=" + sInfo + "; msg=" + sJson);
        try {

            int type = -1;
            // A null sInfo makes the string switch throw a NullPointerException, which the outer
            // catch logs; unknown names leave type at -1, so nothing is sent.
            switch (sInfo) {
                case "CompleteRegistration":
                    type = 0;
                    break;
                case "Retention_D1":
                    type = 1;
                    break;
                case "SelectServer":
                    type = 2;
                    break;
                case "CreateRole":
                    type = 3;
                    break;
                case "EnterGame":
                    type = 4;
                    break;
                case "LevelChange":
                    type = 5;
                    break;
                case "EventName":
                    type = 6;
                    break;

                default:
                    break;
            }
            switch (type) {
                // Types 0 and 1 are recognised but send nothing to the SDK.
                case 0:

                    break;
                case 1:

                    break;
                case 2: {
                    // jsonToMap returns an empty map for missing or bad JSON, so absent keys reach
                    // the SDK as null.
                    HashMap<String,String> map = jsonToMap(sJson);
                    final String sid = map.get("server_id");
                    final String sname = map.get("server_name");
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            EskyfunSDK.selectGameServer(sid, sname);
                        }
                    });

                    break;
                }
                case 3: {
                    HashMap<String,String> map = jsonToMap(sJson);
                    final String rname = map.get("role_name");
                    final String rid = map.get("role_id");
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            EskyfunSDK.createGameRole(rid, rname);
                        }
                    });

                    break;
                }
                case 4: {
                    HashMap<String,String> map = jsonToMap(sJson);
                    final String rname = map.get("role_name");
                    final String rid = map.get("role_id");
                    final String sid = map.get("server_id");
                    final String serverName = map.get("server_name");
                    // A missing or non-numeric role_level makes Integer.valueOf throw, the catch
                    // below logs it, and no enterGame call is made.
                    final int rlevel = Integer.valueOf(map.get("role_level"));
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            EskyfunSDK.enterGame(rid, rname, rlevel);
                        }
                    });

                    break;
                }
                case 5: {
                    HashMap<String,String> map = jsonToMap(sJson);
                    // Same parsing rule as enterGame: without a valid role_level, no upgrade is
                    // reported.
                    final int rlevel = Integer.valueOf(map.get("role_level"));
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            EskyfunSDK.roleLevelUpgrade(rlevel);
                        }
                    });
                    break;
                }
                case 6: {
                    HashMap<String,String> map = jsonToMap(sJson);
                    final String eventName = map.get("event_name");
                    final String eventValue = map.get("event_value");
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            // The parameter map holds one entry keyed by the event name, for
                            // example {"level_up": "10"} for event_name "level_up".
                            Map<String, Object> params = new HashMap<>();
                            params.put(eventName, eventValue);
                            EskyfunSDK.trackEvent(eventName, params);
                        }
                    });
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e) {
            // Every failure is logged here and goes no further, so a bad statistic never
            // propagates back to the game.
            e.printStackTrace();
            print("_QdSendStatistic:" + e.getMessage());
        }
    }

    /**
     * Parses a flat JSON object into String pairs with Gson; null, empty or unparsable input
     * yields an empty map rather than null.
     */
    public HashMap<String,String> jsonToMap(String sJson){
        try{
            if(sJson != null && !sJson.isEmpty()){
                Gson gson = new GsonBuilder().create();
                return gson.fromJson(sJson, new TypeToken<HashMap<String, String>>() {}.getType());
            }
        }catch (Exception e){
            print("jsonToMap " + e.getMessage()) ;
        }
        return new HashMap<String,String>();
    }

    @Override
    public void _QdsetUserInfo(int pid, int sid, int rid, String platformUserId, String platformUserName,
                              String serverName, String roleName, int roleLevel, String extra) {
        if (userInfoMap == null) {
            userInfoMap = new ConcurrentHashMap<>();
        }

        // fall back to "<sid>服" when no server name is given
        String sname = (serverName == null || serverName.length() == 0) ? sid + "服" : serverName;
        // String.valueOf turns a null String into "null", which keeps null values out of the
        // ConcurrentHashMap, where they would throw; for example, sid 5 with no server name stores
        // serverName "5服".
        userInfoMap.put("pid", String.valueOf(pid));
        userInfoMap.put("rid", String.valueOf(rid));
        userInfoMap.put("platformUserId", String.valueOf(platformUserId));
        userInfoMap.put("platformUserName", String.valueOf(platformUserName));
        userInfoMap.put("sid", String.valueOf(sid));
        userInfoMap.put("serverName", String.valueOf(sname));
        userInfoMap.put("roleName", String.valueOf(roleName));
        userInfoMap.put("roleLevel", String.valueOf(roleLevel));
    }

    @Override
    public void _Qdlogout(String userName) {
        // Logout is only logged; nothing is sent to the SDK.
        print("Game call logout " + "username" + " = " + userName);

    }

    @Override
    public void _QdCallSdkFuncFromLua(int callType, String param, int needCallback) {


    }

    /**
     * These lifecycle hooks only delegate to the base class.
     */
    @Override
    public void _Qdexit() {
        super._Qdexit();
    }

    @Override
    public void _QdonStart() {
        super._QdonStart();
    }

    @Override
    public void _QdonStop() {
        super._QdonStop();
    }

    @Override
    public void _QdonRestart() {
        super._QdonRestart();
    }

    @Override
    public void _QdonNewIntent(Intent intent) {
        super._QdonNewIntent(intent);
    }

    @Override
    public void _QdonDestory() {
        super._QdonDestory();
    }

    @Override
    public void _QdonResume() {
        super._QdonResume();
    }

    @Override
    public void _QdonPause() {
        super._QdonPause();
    }

    @Override
    public void _QdonActivityResult(int requestCode, int resultCode, Intent data) {
        super._QdonActivityResult(requestCode, resultCode, data);
        print("onActivityResult");
    }


    // passes the login bundle to the game as sorted key/value pairs
    private void loginCheck(final Bundle result) {

        // Login is marked successful before the result is built.
        mLoginState = 1;
        List<String> list = new ArrayList<String>();

        List<String> array = new ArrayList<String>();
        // Keys are sorted so the order is fixed: "token" sorts before "user_id".
        for (String key : result.keySet()) {
            list.add(key);
        }
        Collections.sort(list);

        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            // The cast assumes every Bundle value is a String, which holds for the two values put
            // in by didLoginSuccess.
            String value = (String) result.get(key);
            Log.d(TAG, key);

            array.add(key);
            array.add(value);

        }
        // values alternates key and value, e.g. ["token", token, "user_id", userId], so even
        // indices are keys.
        String[] values = array.toArray(new String[array.size()]);
        for(int i = 0;i<values.length;i+=2)
        {
            Log.d(TAG, values[i]);
        }
        // The JSON object is only built to log its key names; the game receives the flat array
        // instead.
        JSONObject sendExtras = new JSONObject();
        try {
            for(int i = 0;i<values.length;i+=2)
            {
                sendExtras.put(values[i],values[i +1]);
            }
            Log.e("loginvalues", String.valueOf(sendExtras.names()));
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The game receives state 1, three empty strings and the key/value array.
        PlatformHelper.loginResult(mLoginState, "", "", "", values);
    }

    // 注册，根据Function名字注册对应逻辑
    public void registerJavaInterface() {
        Log.d(TAG, "registerJavaInterface");
        // Stores the callback, then hands the text to the masking library and returns "" at once;
        // the verdict arrives later through the callbacks installed in _Qdinit.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("MsgSecureCheck", new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, LuaCallback callback) {
                Log.d(TAG, "CallPlatformFunc MsgSecureCheck");
                msgCheckCallBack = callback;
                WordsMasking.chatMessageMasking(params);
                return "";
            }
        });

        // 游戏加载资源中方法
        PlatformInterfaceManager.Instance().RegistPlatformFunc("onGameResLoading", new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, LuaCallback callback) {
                Log.d(TAG, "CallPlatformFunc onGameResLoading");
                try {
                    final JSONObject json = new JSONObject(params);
                    final String resName = json.getString("resName");
                    final String resVersion = json.getString("resVersion");
                    // getLong and getString throw JSONException for a missing key, which the catch
                    // below rethrows as a RuntimeException to the Lua caller.
                    final Long totalSize = json.getLong("totalSize");
                    final Long currentSize = json.getLong("currentSize");
                    final float convertedSpeed = (float) json.getDouble("speed");

                    // 转为为byte
                    Long totalSizeByte = totalSize * 1024 * 1024;
                    // Multiplying by 1024 twice converts megabytes to bytes: a size of 5 becomes
                    // 5,242,880; speed is passed through unconverted.
                    Long currentSizeByte = currentSize * 1024 * 1024;

                    Log.d(TAG,
                        "resName: " + resName + " ,resVersion: " + resVersion + " ,totalSize: "
                            + totalSizeByte + " ,currentSize: " + currentSizeByte + " ,convertedSpeed: " + convertedSpeed);
                    EskyfunSDK.onGameResourceLoading(resName, resVersion, totalSizeByte, currentSizeByte, convertedSpeed);
                } catch (JSONException e) {
                    Log.d(TAG, "CallPlatformFunc onGameResLoading json error! msg: " + e.toString());
                    throw new RuntimeException(e);
                }

                return "";
            }
        });

        // 游戏资源加载出错
        PlatformInterfaceManager.Instance().RegistPlatformFunc("onGameResLoadError", new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, LuaCallback callback) {
                Log.d(TAG, "CallPlatformFunc onGameResLoadError");
                // The error text from Lua is passed through unchanged.
                EskyfunSDK.onGameResourceLoadError(params);
                return "";
            }
        });

        // 开始下载CDN资源
        PlatformInterfaceManager.Instance().RegistPlatformFunc("cdnDownloadStart", new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, LuaCallback callback) {
                Log.d(TAG, "CallPlatformFunc cdnDownloadStart");
                EskyfunSDK.cdnDownloadStart();
                return "";
            }
        });

        // 结束下载CDN资源
        PlatformInterfaceManager.Instance().RegistPlatformFunc("cdnDownloadEnd", new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, LuaCallback callback) {
                Log.d(TAG, "CallPlatformFunc cdnDownloadEnd");
                EskyfunSDK.cdnDownloadEnd();
                return "";
            }
        });

        // SDK展示图片
        PlatformInterfaceManager.Instance().RegistPlatformFunc("startLoadingImage", new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, LuaCallback callback) {
                Log.d(TAG, "CallPlatformFunc startLoadingImage");
                EskyfunSDK.startLoadingImage();
                return "";
            }
        });
    }

    /**
     * All logging in this class goes out under TAG at debug level.
     */
    private void print(String s) {
        Log.d(TAG, s);
    }

}
