/*
 * Portrait share popup that reuses PopShareLandscape with the portrait layout and keeps the popup
 * open when tv_close is clicked.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Activity;
import android.view.View;

import com.telbetro.yinongbao_hd.R;

/**
 * 分享弹出框：QQ好友、QQ空间、微信好友、朋友圈、圈子(关闭tv_close由调用者控制)
 */
public class PopShare extends PopShareLandscape {

	public PopShare(Activity context, View parent, int width, int height) {
		super(context, parent, width, height, R.layout.view_pop_share, R.id.tv_close);
	}
}
