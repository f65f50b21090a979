/*
 * Shows crop names in rows inflated from item_zuo_type, reading CropUnit.name for each position.
 * The list is the caller's own reference and must not be null, so changes the caller makes to it
 * appear after notifyDataSetChanged. A recycled row keeps its TextView directly as its tag, with
 * no holder object.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.person.CropUnit;

import java.util.ArrayList;

/**
 * 作物名称列表
 */
public class ZuowuNameAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<CropUnit> list;

	public ZuowuNameAdapter(Context context, ArrayList<CropUnit> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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
		TextView tv_name;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_zuo_type, null);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// The tag holds the name view so that later calls for this row skip findViewById.
			convertView.setTag(tv_name);
		} else {
			tv_name = (TextView) convertView.getTag();
		}
		tv_name.setText(list.get(position).name);
		return convertView;
	}
}
