/*
 * Fills the PlatformInterfaceManager singleton's name-to-handler table so that script calls routed
 * through CallPlatformFunc by name reach Android-side code. Init registers every handler group in
 * turn. Until it runs, a lookup for any of these names finds nothing, and CallPlatformFunc returns
 * an empty string. Each handler receives the raw data string and a LuaCallback, and its return
 * string goes straight back to the script; none of the handlers here invoke the callback. Most
 * handlers forward to PlatformHelper, Unity3DHelper, DeviceHelper or qdKeyBoardHelper, or return a
 * fixed reply, while SetExitFlag writes the shared static exit_flag.
 */
package com.obvifen.x3dgame;

import android.content.Context;
import android.util.Log;

import com.obvifen.base_lib.DeviceHelper;
import com.obvifen.base_lib.Unity3DHelper;
import com.obvifen.base_lib.qdKeyBoardHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//平台接口代理
public class PlatformInterfaceDelegation {
    //初始化客户接口
    public static  void  Init(Context context){
        // Registration order does not affect lookup, because every name registered in this class
        // is distinct and the table is keyed by name; registering a name twice would make the
        // later handler replace the earlier one.
        RegistWechatImageShare();
        RegistWechatMomentsImageShare();
        RegistQQImageShare();
        RegistQZoneImageShare();
        RegistSinaWeiboImageShare();
        RegistExitFlag();
        RegistStartUserCenter();
        RegistCheckNotification();
        RegistOpenNotification();
        RegistOpenGuideWebview();
        RegistIsCheckPushOpen();
        RegistIsCheckPushNew();
        RegistOpenWebus();
        RegisterMore();
    }

    //注册微信分享图片接口
    public  static void RegistWechatImageShare(){
        // The five image-share handlers read neither data nor the callback and return null, which
        // CallPlatformFunc hands back unchanged rather than converting it to an empty string.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("WechatImageShare", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return null;
            }
        });
    }

    //注册微信朋友圈分享图片接口
    public  static void RegistWechatMomentsImageShare(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("WechatMomentsImageShare", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return null;
            }
        });
    }

    //注册QQ分享图片接口
    public  static void RegistQQImageShare(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("QQImageShare", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return null;
            }
        });
    }

    //注册QQ空间分享图片接口
    public  static void RegistQZoneImageShare(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("QZoneImageShare", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return null;
            }
        });
    }

    //注册新浪微博分享图片接口
    public  static void RegistSinaWeiboImageShare(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SinaWeiboImageShare", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return null;
            }
        });
    }

    /**
     * Set by the SetExitFlag handler below from the script's JSON; it starts false, and each
     * successful call overwrites it.
     */
    public static boolean exit_flag = false;
    //注册SetExitFlag接口
    public  static void RegistExitFlag(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetExitFlag", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                try {
                    // Expects data like {"flag":true}; malformed JSON, a missing flag key or a
                    // value that cannot be read as a boolean throws JSONException, which is caught
                    // and leaves exit_flag unchanged.
                    JSONObject json = new JSONObject(data);
                    exit_flag = json.getBoolean("flag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    public  static void RegistStartUserCenter(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("StartUserCenter", new PlatformInterface() { 
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
            	try {
            		// 上报打开用户中心的统计
                	JSONObject json = new JSONObject(data);
                	// A missing "type" key throws before sendSDKStatistic is reached, so no
                	// statistic is sent for that call, and the handler still returns null.
                	String usetype = json.getString("type");
                	PlatformHelper.sendSDKStatistic(usetype, "start user center");
				} catch (JSONException e) {
					e.printStackTrace();
				}
                return null;
            }
        });
    }

    public  static void RegistCheckNotification() {
        PlatformInterfaceManager.Instance().RegistPlatformFunc("NotificationIsOpen", new PlatformInterface() { 
            @Override
            public String PlatformFunc(String data, LuaCallback callback){
                // 检测系统通知是否打开
                String notification = PlatformHelper.callCheckNotification();
                // The helper's string is logged and then returned unchanged, so the script sees
                // exactly what callCheckNotification produced.
                Log.e("PlatformInterfaceDele", "lua call Notification notification=" + notification);
                return notification;
            }
        });
    }

    public  static void RegistOpenNotification(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenNotification", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                PlatformHelper.callOpenNotification();
                // Returns the fixed "success" whatever callOpenNotification does, unless that call
                // throws.
                return "success";
            }
        });
    }

    public  static void RegistOpenGuideWebview(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenGuideWebview", new PlatformInterface() {
            @Override
            public String PlatformFunc(String jsconfigs, LuaCallback callback) {
                // The raw data string is forwarded unparsed, so its format is whatever
                // callOpenGuideWebview expects.
                PlatformHelper.callOpenGuideWebview(jsconfigs);
                return "success";
            }
        });
    }

    public  static void RegistIsCheckPushOpen(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsCheckPushOpen", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                // Both push checks pass the helper's string straight back to the script without
                // reading data or the callback.
                return PlatformHelper.callIsCheckPushOpen();
            }
        });
    }

    public  static void RegistIsCheckPushNew(){
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsCheckPushNew", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return PlatformHelper.callIsCheckPushNew();
            }
        });
    }

    public static void RegistOpenWebus() {
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenWebus", new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {

                Log.i("InterfaceDelegation","Call OpenWebus");

                // Starts empty so the helper always receives a map; for null or empty data, or
                // text the JSONObject constructor rejects, no keys are added.
                Map<String, Object> hashmap = new HashMap<String, Object>();
                if( data != null && data.length() > 0 ) {
                    try {
                        JSONObject json = new JSONObject(data);

                        // Copies every top-level key with the value object org.json returns. For
                        // example, {"url":"a","w":2} gives url→"a" and w as a Number, while nested
                        // objects or arrays are stored as JSONObject or JSONArray rather than
                        // flattened.
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            hashmap.put(key,json.get(key));
                        }
                    } catch (JSONException e) {
                    }
                }

                PlatformHelper.openWebus(hashmap);
                // Returns an empty string on every path, the same reply CallPlatformFunc gives for
                // an unregistered name.
                return "";
            }
        });
    }

    public static void RegisterMore() {
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNetWorkType",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                // Passes Unity3DHelper's network-type string straight back; data is not read.
                return Unity3DHelper.GetNetWorkType();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("LightSetting_Right",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                // Answers with a fixed "true" without querying anything, as do select_bind,
                // is_webus, have_staticdeviceid, is_Anti, solve_exitlogic_error and
                // exit_game_extstatic below.
                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetPlatformId",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                // Returns PlatformHelper's app id string unchanged.
                return PlatformHelper.getPlatformAppId();
            }
        });

        // GetDitchId and GetChanelId below both return getChannelId, so a script may use either
        // name and gets the same value.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetDitchId",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return PlatformHelper.getChannelId();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetChanelId",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return PlatformHelper.getChannelId();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetAnti_Addiction",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return PlatformHelper.getAnti_Addiction();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetHardwareCpuName",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                // Returns DeviceHelper's CPU name string unchanged.
                return DeviceHelper.GetHardwareCpuName();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetInputMethod",new PlatformInterface() {
            @Override
            public String PlatformFunc(String inputmethod_list, LuaCallback callback) {
                // Stores the raw data string, unparsed, into the keyboard helper singleton's
                // field, replacing any earlier value; an empty or null string is stored as it is.
                qdKeyBoardHelper.getInstance().inputmethod_list = inputmethod_list;
                return "yes";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("select_bind",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("is_webus",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("have_staticdeviceid",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("get_staticdeviceid",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                // Returns Unity3DHelper's device id. have_staticdeviceid above always answers
                // "true", so a script that checks it first will go on to call this.
                return Unity3DHelper.GetSingalDeviceid();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("is_Anti",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("solve_exitlogic_error",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return "true";
            }
        });
        PlatformInterfaceManager.Instance().RegistPlatformFunc("exit_game_extstatic",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                return "true";
            }
        });
		PlatformInterfaceManager.Instance().RegistPlatformFunc("CheckQQVPlus",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
				// Logs and returns "true" without consulting any helper; the QQVPlus handler that
				// follows is the one that calls into PlatformHelper.
				Log.i("PlatformInterDelegation","CheckQQVPlus return true");
                return "true";
            }
        });
		PlatformInterfaceManager.Instance().RegistPlatformFunc("QQVPlus",new PlatformInterface() {
            @Override
            public String PlatformFunc(String data, LuaCallback callback) {
                // Returns "success" once callQQVPlus returns, without inspecting any result from
                // it.
                PlatformHelper.callQQVPlus();
                return "success";
            }
        });
    }
}
