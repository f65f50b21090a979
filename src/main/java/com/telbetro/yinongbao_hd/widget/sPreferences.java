/*
 * Wraps the private "ynbao_hd" preferences file: every write commits synchronously, and a missing
 * string reads as "".
 */
package com.telbetro.yinongbao_hd.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的用户信息和设置
 */
public class sPreferences {
	private SharedPreferences sp;

	public sPreferences(Context context) {
		sp = context.getSharedPreferences("ynbao_hd", Context.MODE_PRIVATE);
	}

	public SharedPreferences getSp() {
		return sp;
	}

	public String getStringValues(String key) {
		return sp.getString(key, "");
	}

	public void updateSp(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void updateSp(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void updateSp(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	/**
	 * 退出登录：清除用户信息，保留首次启动标记
	 */
	public void clearUser() {
		boolean first = sp.getBoolean("first", true);
		// Clear runs first when the edit commits, so the restored "first" flag survives; it
		// defaults to true if it was never stored.
		sp.edit().clear().putBoolean("first", first).commit();
	}
}
