/*
 * createWebpage builds an ACTION_SEND intent that carries the link and, when one is given, a small
 * JPEG thumbnail as bytes. The caller passes that intent to sendMessageToWXF or sendMessageToWXQ,
 * which add title and description and start one of two fixed activities in the same package. No
 * intent is kept in a field: sending writes into the caller's Intent, so sending it again
 * overwrites the same extras. A missing app gives a toast.
 */
package com.telbetro.yinongbao_hd.widget.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import com.telbetro.yinongbao_hd.widget.comFunction;

import java.io.ByteArrayOutputStream;

/**
 * 微信好友、朋友圈分享：以ACTION_SEND把网页分享交给微信应用
 */
public class WechatSetting {

	private static final String WX_PACKAGE = "com.tencent.mm";
	private static final String WX_FRIEND = "com.tencent.mm.ui.tools.ShareImgUI";
	private static final String WX_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	private static final int THUMB_SIZE = 150;// 缩略图边长

	private Activity activity;

	public WechatSetting(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 创建网页分享消息(链接+缩略图)
	 */
	public Intent createWebpage(String url, Bitmap thumb) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("webpageUrl", url);
		if (thumb != null) {
			// Scaled to exactly 150×150 whatever its shape, so a non-square image is stretched.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Quality 80 keeps the byte array small, since it travels inside the intent.
			thumbBmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
			intent.putExtra("thumbData", output.toByteArray());
		}
		return intent;
	}

	/**
	 * 分享给微信好友
	 */
	public void sendMessageToWXF(Intent msg, String description, String title) {
		send(msg, description, title, WX_FRIEND);
	}

	/**
	 * 分享到微信朋友圈
	 */
	public void sendMessageToWXQ(Intent msg, String description, String title) {
		send(msg, description, title, WX_TIMELINE);
	}

	private void send(Intent msg, String description, String title, String target) {
		// Reads back the link set by createWebpage; for any other intent it is null and appears as
		// "null" in the text.
		String url = msg.getStringExtra("webpageUrl");
		msg.putExtra("title", title);
		msg.putExtra("description", description);
		// The "Kdescription" extra receives the title, not the description.
		msg.putExtra("Kdescription", title);
		msg.putExtra(Intent.EXTRA_SUBJECT, title);
		msg.putExtra(Intent.EXTRA_TEXT, title + "\n" + description + "\n" + url);
		msg.setComponent(new ComponentName(WX_PACKAGE, target));
		try {
			activity.startActivity(msg);
		} catch (ActivityNotFoundException e) {
			comFunction.toastMsg("未安装微信，无法分享", activity);
		}
	}
}
