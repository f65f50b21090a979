/*
 * Shows a popup list of crop categories below an anchor, with a letter header before the first
 * entry of each run of equal letters. Row clicks are forwarded unchanged to the registered
 * listener, and the position indexes the list given to the constructor.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeTypeUnit;

import java.util.List;

/**
 * 知识库作物类型弹出框（按首字母分组）
 */
public class PopKnowledgeType {

	/**
	 * TypeAdapter inflates each row from this Activity.
	 */
	private Activity context;
	private List<KnowledgeTypeUnit> list;
	private View anchor;
	private PopupWindow popupWindow;
	private OnMyItemClickListener onMyItemClickListener;

	public interface OnMyItemClickListener {
		void onMyItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public PopKnowledgeType(Activity context, List<KnowledgeTypeUnit> list,
			View anchor, int width, int height) {
		this.context = context;
		this.list = list;
		this.anchor = anchor;
		View view = LayoutInflater.from(context).inflate(R.layout.view_pop_knowledge, null);
		ListView lv_type = (ListView) view.findViewById(R.id.lv_knowledge_type);
		lv_type.setAdapter(new TypeAdapter());
		lv_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onMyItemClickListener != null) {
					onMyItemClickListener.onMyItemClick(parent, view, position, id);
				}
			}
		});
		popupWindow = new PopupWindow(view, width, height);
		// Being focusable and outside-touchable, with a transparent background drawable, lets a
		// touch outside the popup or the back key close it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setOnMyItemClickListener(OnMyItemClickListener onMyItemClickListener) {
		this.onMyItemClickListener = onMyItemClickListener;
	}

	/**
	 * 显示/关闭
	 */
	public void showPopupWindow() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(anchor, 0, 0);
		}
	}

	/**
	 * 销毁
	 */
	public void destorypoup() {
		// Closes the popup only if it is open; when it is already closed this does nothing.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private class TypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not used.
			View view = LayoutInflater.from(context).inflate(
					R.layout.adapter_knowledge_landscape_type, null);
			TextView tv_catalog = (TextView) view.findViewById(R.id.tv_catalog);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			// Headers assume the list is sorted by letter. For letters A, A, B, rows 0 and 2 show
			// a header and row 1 hides it. The letter must not be null at any row past 0, or
			// equals throws.
			String letter = list.get(position).getLetter();
			// 每组首项显示字母
			if (position == 0 || !letter.equals(list.get(position - 1).getLetter())) {
				tv_catalog.setVisibility(View.VISIBLE);
				tv_catalog.setText(letter);
			} else {
				tv_catalog.setVisibility(View.GONE);
			}
			tv_name.setText(list.get(position).getName());
			return view;
		}
	}
}
