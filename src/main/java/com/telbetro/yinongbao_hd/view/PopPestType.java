/*
 * Shows a three-level pest category popup: the left list holds the first level, and a
 * PestTypeChildAdapter on the right shows the picked entry's second level with its third level.
 * This class is the child adapter's own listener. Whenever that adapter reports an item or title
 * click, the popup closes and the click is passed on with cur, the first-level position, in front.
 * Both outer listeners are optional.
 */
package com.telbetro.yinongbao_hd.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.PestTypeChildAdapter;
import com.telbetro.yinongbao_hd.adapter.TextAdapter;
import com.telbetro.yinongbao_hd.unit.pest.PestTypeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 病虫害三级分类弹出框：左边第一级，右边第二级及其第三级
 */
public class PopPestType implements PestTypeChildAdapter.OnMyItemClickListener,
		PestTypeChildAdapter.OnMyItemTitleClickListener {
	private PopupWindow popupWindow;
	private View anchor;
	private List<PestTypeUnit> list;
	private List<PestTypeUnit> list_child;
	private PestTypeChildAdapter cAdapter;
	/**
	 * Starts at 0 to match the first left row, which is marked as picked and whose children are
	 * loaded first.
	 */
	private int cur = 0;// 当前第一级

	public PopPestType(Context context, List<PestTypeUnit> list, View anchor, int width, int height) {
		this.list = list;
		this.anchor = anchor;
		View view = LayoutInflater.from(context).inflate(R.layout.view_pop_exhibition_type, null);
		ListView pListView = (ListView) view.findViewById(R.id.list_type_parent);
		ListView cListView = (ListView) view.findViewById(R.id.list_type_children);

		List<HashMap<String, String>> list_title = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", list.get(i).getCatname());
			list_title.add(map);
		}
		TextAdapter pAdapter = new TextAdapter(context, list_title, R.drawable.bg_exhibition_type_p_selected,
				R.drawable.bg_exhibition_type_p, 0);
		pAdapter.setSelectedPositionNoNotify(0);
		pListView.setAdapter(pAdapter);

		list_child = new ArrayList<PestTypeUnit>();
		cAdapter = new PestTypeChildAdapter(context, list_child);
		// With an empty list, the child adapter keeps the empty list_child and nothing is read
		// from index 0.
		if (list.size() > 0)
			cAdapter.setList(list.get(0).getList());
		cAdapter.setOnMyItemClickListener(this);
		cAdapter.setOnMyItemTitleClickListener(this);
		cListView.setAdapter(cAdapter);

		pAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				cur = position;
				// On a first-level click, the child adapter is cleared and given the clicked
				// entry's second-level list before it is told to redraw.
				cAdapter.clearList();
				cAdapter.setList(PopPestType.this.list.get(position).getList());
				cAdapter.notifyDataSetChanged();
			}
		});

		popupWindow = new PopupWindow(view, width, height);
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

	@Override
	public void onMyItemClick(int position, int childPosition) {
		// The popup closes before the listener runs. Example: first level 2, second level 1 and
		// third level 3 give onMyChildItemClick(2, 1, 3).
		popupWindow.dismiss();
		if (onMyChildItemClickListener != null)
			onMyChildItemClickListener.onMyChildItemClick(cur, position, childPosition);
	}

	@Override
	public void onMyItemTitleClick(int position) {
		// A title click also closes the popup but reports only two positions, for example (2, 1).
		popupWindow.dismiss();
		if (onMyChildItemTitleClickListener != null)
			onMyChildItemTitleClickListener.onMyChildItemTitleClick(cur, position);
	}

	private OnMyChildItemClickListener onMyChildItemClickListener;

	public void setOnMyChildItemClickListener(OnMyChildItemClickListener onMyChildItemClickListener) {
		this.onMyChildItemClickListener = onMyChildItemClickListener;
	}

	public interface OnMyChildItemClickListener {
		void onMyChildItemClick(int fPosition, int sPosition, int tPosition);
	}

	private OnMyChildItemTitleClickListener onMyChildItemTitleClickListener;

	public void setOnMyChildItemTitleClickListener(OnMyChildItemTitleClickListener onMyChildItemTitleClickListener) {
		this.onMyChildItemTitleClickListener = onMyChildItemTitleClickListener;
	}

	public interface OnMyChildItemTitleClickListener {
		void onMyChildItemTitleClick(int fPosition, int sPosition);
	}
}
