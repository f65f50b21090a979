/*
 * Shares text through an ACTION_SEND intent sent to a fixed activity of the target app. It fills
 * both app-specific extras and the standard subject and text, so an app that reads only the
 * standard ones still gets the content. The intent field carries one share from filling to
 * sending: fillIntent creates it when initTencent was not called, and send clears it afterwards. A
 * missing target app gives a toast instead of an exception.
 */
package com.telbetro.yinongbao_hd.widget.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;

import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * QQ、QQ空间分享：以ACTION_SEND把分享内容交给QQ(空间)应用
 */
public class TencentSetting {

	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final String QQ_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
	private static final String QZONE_PACKAGE = "com.qzone";
	private static final String QZONE_ACTIVITY = "com.qzonex.module.operation.ui.QZonePublishMoodActivity";

	private Activity activity;
	/**
	 * Holds the share being built; it is null again after every send.
	 */
	private Intent intent;

	public TencentSetting(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 初始化分享内容
	 */
	public void initTencent() {
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * 分享给QQ好友
	 */
	public void sharedToQQ(String title, String targetUrl, int shareType,
			String summary, String imageUrl) {
		fillIntent(title, targetUrl, shareType, summary);
		// The image is added only when its URL is not blank.
		if (!comFunction.isNullorSpace(imageUrl)) {
			intent.putExtra("imageUrl", imageUrl);
		}
		intent.setComponent(new ComponentName(QQ_PACKAGE, QQ_ACTIVITY));
		send("QQ");
	}

	/**
	 * 分享到QQ空间
	 */
	public void sharedToQZone(String title, String targetUrl, int shareType,
			String summary, List<String> imageUrls) {
		fillIntent(title, targetUrl, shareType, summary);
		if (imageUrls != null && imageUrls.size() > 0) {
			// Copied because putStringArrayListExtra takes only an ArrayList.
			intent.putStringArrayListExtra("imageUrl", new ArrayList<String>(imageUrls));
		}
		intent.setComponent(new ComponentName(QZONE_PACKAGE, QZONE_ACTIVITY));
		send("QQ空间");
	}

	private void fillIntent(String title, String targetUrl, int shareType,
			String summary) {
		if (intent == null) {
			initTencent();
		}
		intent.putExtra("req_type", shareType);
		intent.putExtra("title", title);
		intent.putExtra("targetUrl", targetUrl);
		intent.putExtra("summary", summary);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// Title, summary and link on separate lines, for apps that read only the standard text.
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + summary + "\n" + targetUrl);
	}

	private void send(String appName) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			comFunction.toastMsg("未安装" + appName + "，无法分享", activity);
		}
		// Cleared even when no app was found, so extras from one share never carry into the next.
		intent = null;
	}
}
