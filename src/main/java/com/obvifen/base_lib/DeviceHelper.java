/*
 * Reads the CPU hardware name, keeps string key-value pairs in a JSON file on external storage,
 * and checks runtime permissions. getValue and updateValue each read the whole file; updateValue
 * then rewrites it with the changed key. The deviceid accessors are thin wrappers over them.
 * getValue returns an empty string on any failure.
 */
package com.obvifen.base_lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class DeviceHelper {
	private static final String TAG = "[Base]DeviceHelper";
	/**
	 * Relative to the external storage root; getValue and updateValue both build the full path
	 * from it.
	 */
	private static String filepath = "/Android/data/code/sstem/device.log";

	public static String GetHardwareCpuName()
	{
		String hardWare = null;
		FileReader fr = null;
		try{
			fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr);
			String readLine = null;
			while ((readLine = br.readLine()) != null) {
				// The last matching line wins, and the text after the first colon is kept
				// untrimmed, e.g. "Hardware : abc" yields " abc".
				if (readLine.contains("Hardware"))
					hardWare = readLine.split(":")[1];
			}
			br.close();
		} catch (IOException e) {
			QLog.Log(TAG, "GetHardwareCpuName Open /proc/cpuinfo Error");
			e.printStackTrace();
		}
		// Falls back to the build property when no line matched or the read failed.
		if(hardWare == null)
			hardWare = Build.HARDWARE;

		QLog.Log(TAG, "GetHardwareCpuName:" + hardWare);

		return hardWare;
	}


	public static String getDeviceid() {
		return getValue("deviceid");
	}
	public static void updateDeviceid(String deviceid) {
		updateValue("deviceid",deviceid);
	}


	public static String getValue(String key) {

		String result = "";

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); //判断sd卡是否存在
		if (!sdCardExist) {
			QLog.Log(TAG, "getValue Sd Card is not present");
			return result;
		}

		String tFilePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + filepath;
		File mFile = new File(tFilePath);

		if (mFile.exists()) {

			try (BufferedReader buf = new BufferedReader(new FileReader(mFile))) {
				StringBuffer content = new StringBuffer();
				//按行读取文字：
				String line = buf.readLine();
				// Lines are joined without separators, which JSON parsing tolerates.
				while (line != null) {
					content.append(line);
					line = buf.readLine();
				}
				JSONObject jobj = new JSONObject(content.toString());
				// getString throws when the key is missing; the catch then leaves result as the
				// empty string.
				result = jobj.getString(key);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return  result;
	}

	public static void updateValue(String key, String value) {
		if (key == null || value == null) {
			QLog.Log(TAG, "updateValue Sd Card is not present");
			return ;
		}
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); //判断sd卡是否存在
		if (!sdCardExist) {
			QLog.Log(TAG, "updateValue Sd Card is not present");
			return ;
		}
		try {
			File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + filepath);
			File parentFile = file.getParentFile();
			if (parentFile == null) {
				return;
			}
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (!file.exists()) {
				if (!file.createNewFile()) {
					return;
				}
			}

			StringBuilder jsonData = new StringBuilder();
			try (BufferedReader fis = new BufferedReader(new FileReader(file))) {
				String line = fis.readLine();
				while (line != null) {
					jsonData.append(line);
					line = fis.readLine();
				}
			}

			String str = jsonData.toString();
			// A newly created empty file is treated as an empty object so put can proceed.
			if (str.equals("")) {
				str = "{}";
			}
			JSONObject json = new JSONObject(str);
			// Overwrites any existing value for the key and keeps the other keys.
			json.put(key, value);

			// Truncates the file and rewrites all of it as UTF-8.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			QLog.Log(TAG, e.getLocalizedMessage());
		}
	}


	public static int checkPermission(Context context, String permission, int request_code) {

		int result = 0;

		try{
			result = context.checkSelfPermission(permission);
			QLog.Log(TAG, "checkSelfPermission ret:" + result);
		}catch (Error e){
			e.printStackTrace();
		}

		// If checkSelfPermission throws an Error, result stays 0, which equals PERMISSION_GRANTED,
		// so no request is made.
		if (result != PackageManager.PERMISSION_GRANTED) {

			QLog.Log(TAG, "openCamera:start request");
			// Needs an Activity context. The outcome arrives later through the activity's
			// permission callback, so the returned value is the status before the request.
			try {
				((Activity)context).requestPermissions(new String[]{permission}, request_code);
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
