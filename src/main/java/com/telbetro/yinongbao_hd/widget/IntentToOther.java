package com.telbetro.yinongbao_hd.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
}
