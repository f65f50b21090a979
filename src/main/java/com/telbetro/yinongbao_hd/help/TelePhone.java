/*
 * Starts an ACTION_VIEW intent on a "tel:" URI made from the given number, using the caller's
 * context.
 */
package com.telbetro.yinongbao_hd.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelePhone{
	 
  public static void call(String tel, Context mContext) {
  mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+tel)));
  }
}
