/*
 * Shows a popup of filter option buttons, either below its own anchor or next to a given view.
 * Both show methods toggle, closing the popup when it is already open.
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
 * 筛选条件选项弹出框，显示在条件列表旁边
 */
public class PopExperFiltrate {
	private PopupWindow popupWindow;
	private View anchor;

	public PopExperFiltrate(Context context, List<Button> list, View anchor, int width, int height) {
		this.anchor = anchor;
		View view = LayoutInflater.from(context).inflate(R.layout.view_pop_filtrate, null);
		LinearLayout ll_pop_filtrate = (LinearLayout) view.findViewById(R.id.ll_pop_filtrate);
		for (int i = 0; i < list.size(); i++) {
			ll_pop_filtrate.addView(list.get(i));
		}
		popupWindow = new PopupWindow(view, width, height);
	}

	/**
	 * 已显示则关闭，否则显示在构造时的控件下方
	 */
	public void showPopupWindow() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(anchor);
		}
	}

	/**
	 * 显示在条件列表左侧，xoff 为条件列表宽度，yoff 为所点条件的位置
	 */
	public void showPopupAsDropDown(View parent, int xoff, int yoff) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			// The x offset is negated so the popup moves left. With xoff 200 and yoff 80, its
			// top-left corner sits 200 px left of and 80 px below the parent's bottom-left corner.
			popupWindow.showAsDropDown(parent, -xoff, yoff);
		}
	}
}
