package com.obvifen.x3dgame;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//Lua平台接口管理器
//用于管理Lua平台接口的注册，调用
public class PlatformInterfaceManager {
	//To Baselib 信道
	private final static String BaseLibCallBackLua = "BaseLib_CallBack_Lua";
	/**
	 * Both channel names serve only as log tags, one for each call direction.
	 */
	private final static String LuaCallBaseLib = "Lua_Call_BaseLib";

	//单实例
	private static PlatformInterfaceManager m_instance = null;

	//注册的平台接口函数
	private HashMap<String, PlatformInterface> m_platformfuncMap = null;

	//构造函数
	private PlatformInterfaceManager() {
		m_platformfuncMap = new HashMap<String, PlatformInterface>();
	}

	/*
	 * 接口说明：得到平台接口管理器对象实例
	 * 参数说明：无
	 * 返回值说明：平台接口管理器对象实例
	 */
	public synchronized static PlatformInterfaceManager Instance() {
		// The lock covers only creating the instance, so concurrent first calls still share one
		// object. Map access itself is not under this lock.
		if (m_instance == null) {
			m_instance = new PlatformInterfaceManager();
		}

		return m_instance;
	}

	/*
	 * 接口说明：注册平台接口
	 * 参数说明：name  平台接口名字
	 * 		   platformfunc  平台接口
	 * 返回值说明：无
	 */
	public void RegistPlatformFunc(String name, PlatformInterface platformfunc) {		
		// A name that is already present has its handler replaced.
		m_platformfuncMap.put(name, platformfunc);
	}
	
	/*
	 * 接口说明：注销平台接口
	 * 参数说明：name  平台接口名字
	 * 返回值说明：无
	 */
	public void UnregistPlatformFunc(String name) {		
		// Removing a name that was never registered does nothing.
		m_platformfuncMap.remove(name);
	}
	
	/*
	 * 接口说明：调用注册的平台接口
	 * 原始参数说明：name  平台接口名字
	 * 		   	   data  传入参数
	 * 		   	   callback  回调函数
	 * unity参数说明: args=[name, data, callback]
	 * 			name平台接口名字, data传入参数, callback回调函数
	 * 返回值说明：返回值
	 */
	public String CallPlatformFunc(String name, String data, String callback) {
		//log调试输出
		Log.i(LuaCallBaseLib, String.format("Lua CallPlatformFunc: %s , data: %s", name, data));
		
		//调用平台接口
		PlatformInterface platformfunc = m_platformfuncMap.get(name);
		if (platformfunc != null) {
			// Every call builds a new LuaCallback, even when callback is null or empty.
			return platformfunc.PlatformFunc(data, new LuaCallback(callback));
		}
		else {
			// An unregistered name always yields "". That matches a handler that returns "", so
			// the caller cannot tell the two apart.
			if (callback == null || callback.length() == 0) {
				return "";
			}
			
			//未注册的接口也创建回调对象
			new LuaCallback(callback);
			
			return "";
		}
	}
	
	/*
	 * 接口说明：调用注册的脚本回调函数
	 * 原始参数说明：callback  回调函数名
	 * 		   	   data  传入参数
	 * unity参数说明:	args=[callbackname, data] 
	 * 			callback回调函数名, data传入参数
	 * 返回值说明：无
	 */
	public void CallScriptFunc(String callback, String data) {
		//log调试输出
		Log.i(BaseLibCallBackLua, String.format("Call LuaScriptFunc: %s , data: %s", callback, data));
		// The payload is {"callback": name, "data": data}, with data kept as a string field. For
		// example, data {"a":1} arrives as an escaped string, not a nested object. Putting a null
		// value removes that key from the payload.
		JSONObject json = new JSONObject();
		try {
			json.put("callback", callback);
			json.put("data", data);
			UnityPlayer.UnitySendMessage("GameMain", "CallScriptFunc", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
   
	}
}
