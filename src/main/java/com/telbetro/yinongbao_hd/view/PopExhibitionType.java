/*
 * Shows a two-list popup: the left list names each top-level category, and the right list names
 * the children of the category picked last. cur and list_child are shared state. A left click sets
 * cur and refills list_child in place. A right click reports (cur, child position) to the
 * registered listener. Elements of the generic list are read as PestTypeUnit, so any other element
 * type fails with ClassCastException.
 */
package com.telbetro.yinongbao_hd.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.TextAdapter;
import com.telbetro.yinongbao_hd.unit.pest.PestTypeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 两级分类弹出框：左边分类，右边其子分类
 */
public class PopExhibitionType<T> {
	private PopupWindow popupWindow;
	private View anchor;
	private List<T> list;
	/**
	 * Created here and handed to cAdapter once. setChildren changes this same list, so the adapter
	 * must be told to redraw after each change.
	 */
	private List<HashMap<String, String>> list_child;
	private TextAdapter cAdapter;
	private int cur = 0;// 当前左边分类

	public PopExhibitionType(Context context, List<T> list, View anchor, int width, int height) {
		this.list = list;
		this.anchor = anchor;
		View view = LayoutInflater.from(context).inflate(R.layout.view_pop_exhibition_type, null);
		ListView pListView = (ListView) view.findViewById(R.id.list_type_parent);
		ListView cListView = (ListView) view.findViewById(R.id.list_type_children);

		List<HashMap<String, String>> list_title = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < list.size(); i++) {
			list_title.add(getTitle(((PestTypeUnit) list.get(i)).getCatname()));
		}
		TextAdapter pAdapter = new TextAdapter(context, list_title, R.drawable.bg_exhibition_type_p_selected,
				R.drawable.bg_exhibition_type_p, 0);
		pAdapter.setSelectedPositionNoNotify(0);
		pListView.setAdapter(pAdapter);

		// setChildren(0) runs before cAdapter exists, so the right list opens already showing the
		// first category's children.
		list_child = new ArrayList<HashMap<String, String>>();
		setChildren(0);
		cAdapter = new TextAdapter(context, list_child, R.drawable.bg_exhibition_type_c_selected,
				R.drawable.bg_exhibition_type_c, 0);
		cListView.setAdapter(cAdapter);

		pAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				cur = position;
				setChildren(position);
				cAdapter.notifyDataSetChanged();
			}
		});
		cAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// Right-side clicks do not close the popup, and with no listener set they do
				// nothing. Example: left row 2, then right row 1, reports onMyItemClick(2, 1).
				if (onMyItemClickListener != null)
					onMyItemClickListener.onMyItemClick(cur, position);
			}
		});

		popupWindow = new PopupWindow(view, width, height);
	}

	private HashMap<String, String> getTitle(String title) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		return map;
	}

	private void setChildren(int position) {
		list_child.clear();
		// The bound check keeps an empty top-level list from failing on setChildren(0); the right
		// list simply stays empty.
		if (position < list.size()) {
			List<PestTypeUnit> children = ((PestTypeUnit) list.get(position)).getList();
			for (int i = 0; i < children.size(); i++) {
				list_child.add(getTitle(children.get(i).getCatname()));
			}
		}
	}

	/**
	 * 已显示则关闭，否则显示在控件下方
	 */
	public void showPopupWindow() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(anchor);
		}
	}

	private OnMyItemClickListener onMyItemClickListener;

	public void setOnMyItemClickListener(OnMyItemClickListener onMyItemClickListener) {
		this.onMyItemClickListener = onMyItemClickListener;
	}

	public interface OnMyItemClickListener {
		void onMyItemClick(int pPosition, int cPosition);
	}
}
