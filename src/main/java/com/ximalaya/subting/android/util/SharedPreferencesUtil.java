/*
 * Process-wide wrapper over the private preferences file ting_data.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的配置，第一次以 context 调用 getInstance 时创建
 */
public final class SharedPreferencesUtil {

	private static SharedPreferencesUtil instance;
	private final SharedPreferences preferences;

	private SharedPreferencesUtil(Context context) {
		preferences = context.getSharedPreferences("ting_data", Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		// A null context before the first creation returns null; afterwards any argument, null
		// included, returns the same instance.
		if (instance == null && context != null) {
			instance = new SharedPreferencesUtil(context);
		}
		return instance;
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	/** 没有时为 "" **/
	public String getString(String key) {
		// A missing key and a stored empty string read the same.
		return preferences.getString(key, "");
	}

	public void saveString(String key, String value) {
		// apply writes to disk in the background; the new value can be read at once.
		preferences.edit().putString(key, value).apply();
	}
}
