/*
 * Shows a given list of buttons stacked in a popup below an anchor view. Both show methods toggle,
 * closing the popup if it is already open.
 */
package com.telbetro.yinongbao_hd.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.telbetro.yinongbao_hd.R;

import java.util.List;

/**
 * 按钮列表弹出框（分类、筛选条件）
 */
public class PopExhibitionCompany {
	private PopupWindow popupWindow;
	private View anchor;

	public PopExhibitionCompany(Context context, List<Button> list, View anchor, int width, int height) {
		this.anchor = anchor;
		View view = LayoutInflater.from(context).inflate(R.layout.view_pop_exhibition_company, null);
		LinearLayout ll_body = (LinearLayout) view.findViewById(R.id.ll_body);
		for (int i = 0; i < list.size(); i++) {
			// Each button is added at full width. A button already attached to another parent
			// would make addView throw IllegalStateException.
			ll_body.addView(list.get(i), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		popupWindow = new PopupWindow(view, width, height);
	}

	/**
	 * 显示在构造时的控件下方，已显示则关闭
	 */
	public void showPopupWindow() {
		showPopupAsDropDown(anchor, 0, 0);
	}

	public void showPopupAsDropDown(View parent, int xoff, int yoff) {
		// While the popup is open, a call only closes it and ignores the new anchor and offsets.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(parent, xoff, yoff);
		}
	}
}
