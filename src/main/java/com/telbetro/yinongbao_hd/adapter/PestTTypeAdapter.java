/*
 * Shows the names of third-level pest categories as plain, centred TextViews. setList appends to
 * the internal list without notifying, so the caller calls notifyDataSetChanged afterwards.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.unit.pest.PestTypeUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 病虫害第三级分类名称
 */
public class PestTTypeAdapter extends BaseAdapter {

	private Context context;
	private List<PestTypeUnit> list;

	public PestTTypeAdapter(Context context) {
		this.context = context;
		list = new ArrayList<PestTypeUnit>();
	}

	public void setList(List<PestTypeUnit> list) {
		// addAll throws on a null argument, so callers pass a list, even an empty one.
		this.list.addAll(list);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call and convertView is not reused. The padding of 10
		// is in pixels.
		TextView tv_name = new TextView(context);
		tv_name.setGravity(Gravity.CENTER);
		tv_name.setPadding(10, 10, 10, 10);
		tv_name.setText(list.get(position).getCatname());
		return tv_name;
	}
}
