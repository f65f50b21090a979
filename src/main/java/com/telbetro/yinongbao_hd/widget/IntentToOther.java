/*
 * Each constructor starts an activity as its whole effect: one copies an optional Bundle into the
 * Intent, the other puts a single object under the "data" extra.
 */
package com.telbetro.yinongbao_hd.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

/**
 * 跳转到其他页面
 */
public class IntentToOther {

	public IntentToOther(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/** 带一个对象跳转，目标页面用 getSerializableExtra("data") 取出 */
	public IntentToOther(Context context, Class<?> cls, Object data) {
		Intent intent = new Intent(context, cls);
		// Throws ClassCastException before starting anything when data is not Serializable.
		intent.putExtra("data", (Serializable) data);
		context.startActivity(intent);
	}
}
