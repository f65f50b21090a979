/*
 * Holds a share popup that opens at the bottom of a parent's window; callers attach each share
 * action with setOnShareClick.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.telbetro.yinongbao_hd.R;

/**
 * 分享弹出框(横屏)：QQ好友、QQ空间、微信好友、朋友圈、圈子
 */
public class PopShareLandscape {

	private PopupWindow popupWindow;
	private View contentView;
	private View parent;
	private int keepOpenId;// 不关闭弹出框的项，由调用者控制

	public PopShareLandscape(Activity context, View parent, int width, int height) {
		// The landscape layout keeps the popup open for clicks on rl_bodyer.
		this(context, parent, width, height, R.layout.view_pop_share_landscape, R.id.rl_bodyer);
	}

	protected PopShareLandscape(Activity context, View parent, int width, int height, int layout, int keepOpenId) {
		this.parent = parent;
		this.keepOpenId = keepOpenId;
		contentView = LayoutInflater.from(context).inflate(layout, null);
		popupWindow = new PopupWindow(contentView, width, height);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// The transparent background, together with focusable and outside-touchable, lets outside
		// touches and the back key close the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * 设置分享项点击事件；选中分享项后关闭弹出框
	 */
	public void setOnShareClick(final int viewId, final View.OnClickListener listener) {
		// viewId must name a view in the inflated layout. A view holds one click listener, so a
		// second call for the same id replaces the first.
		contentView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every item except keepOpenId closes the popup before the caller's listener runs.
				if (viewId != keepOpenId) {
					popupWindow.dismiss();
				}
				listener.onClick(v);
			}
		});
	}

	/**
	 * 隐藏分享到圈子
	 */
	public void setGroupHide() {
		// Needs a tv_group view in the inflated layout.
		contentView.findViewById(R.id.tv_group).setVisibility(View.GONE);
	}

	/**
	 * 显示/关闭
	 */
	public void showPopupWindow() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}
}
