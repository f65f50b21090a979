package com.telbetro.yinongbao_hd.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelePhone{
	 
  public static void call(String tel, Context mContext) {
  ((Activity)mContext).startActivity(new Intent("android.intent.action.VIEW", Uri.parse("tel:"+tel)));
  }
}
