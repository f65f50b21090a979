/*
 * Builds a two-level pest category list. Each row shows a category name over a grid of its child
 * types, and the grid is filled by a fresh PestTTypeAdapter. Clicks are reported through two
 * optional callbacks, chosen per row. A category with no children reports a tap on its title,
 * while one with children reports taps on grid cells with both the row and cell index. The
 * callback fields are read when a click happens, so they can be set after the list is shown.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.pest.PestTypeUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;

import java.util.List;

public class PestTypeChildAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<PestTypeUnit> list;
	private Context context;

	public PestTypeChildAdapter(Context context, List<PestTypeUnit> plist) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		list = plist;
	}
	
	/**
	 * Appends to the held list, which is the same object passed to the constructor; call
	 * notifyDataSetChanged afterwards to redraw.
	 */
	public void setList(List<PestTypeUnit> list){
		this.list.addAll(list);
	}
	
	public void clearList() {
		list.clear();
	}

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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so no listener or grid adapter carries over from
		// another category's row.
		convertView = inflater.inflate(R.layout.adapter_pest_type_child, null);
		
		final TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		MyGridView mGridView = (MyGridView) convertView.findViewById(R.id.gv_child);
		PestTTypeAdapter adapter = new PestTTypeAdapter(context);
		adapter.setList(list.get(position).getList());
		mGridView.setAdapter(adapter);
		tv_title.setText(list.get(position).getCatname());
		
		// The inner onItemClick parameter named position hides this one, so the row index is
		// copied here for the callbacks.
		final int pos = position;
		
		// Only one listener is attached per row: the title for an empty category, or the grid for
		// a filled one.
		if (list.get(position).getList().size() == 0) {
			tv_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onMyItemTitleClickListener != null) {
						onMyItemTitleClickListener.onMyItemTitleClick(pos);
					}
				}
			});
		}else{
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> gridParent, View v, int position,long id) {
					// A null listener makes the tap do nothing; childPosition is the cell index
					// within this row's grid.
					if (onMyItemClickListener != null) {
						onMyItemClickListener.onMyItemClick(pos, position);
					}
				}
			});
		}
		
		return convertView;
	}

	private OnMyItemClickListener onMyItemClickListener;

	public void setOnMyItemClickListener(OnMyItemClickListener onMyItemClickListener) {
		this.onMyItemClickListener = onMyItemClickListener;
	}

	public interface OnMyItemClickListener {
		void onMyItemClick(int position, int childPosition);
	}
	
	private OnMyItemTitleClickListener onMyItemTitleClickListener;

	public void setOnMyItemTitleClickListener(OnMyItemTitleClickListener onMyItemTitleClickListener) {
		this.onMyItemTitleClickListener = onMyItemTitleClickListener;
	}

	public interface OnMyItemTitleClickListener {
		void onMyItemTitleClick(int position);
	}
}
