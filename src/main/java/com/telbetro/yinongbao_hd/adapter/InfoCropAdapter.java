/*
 * Shows one row per crop entry, each entry a map read by the keys "crop" and "area". The adapter
 * owns its list, and clearList and setList change it in place without calling
 * notifyDataSetChanged. To replace the rows, a caller calls clearList, then setList, then
 * notifyDataSetChanged. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 个人资料-种植作物和面积列表
 */
public class InfoCropAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HashMap<String, String>> list;

	public InfoCropAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<HashMap<String, String>>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_person_info_crop, parent, false);
			holder = new ViewHolder();
			holder.tvCrop = (TextView) convertView.findViewById(R.id.tv_crop);
			holder.tvArea = (TextView) convertView.findViewById(R.id.tv_area);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder that was put in its tag when it was
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = getItem(position);
		// A map without one of the keys gives null here.
		holder.tvCrop.setText(map.get("crop"));
		holder.tvArea.setText(map.get("area"));
		return convertView;
	}

	class ViewHolder {
		TextView tvCrop;
		TextView tvArea;
	}

	public void clearList() {
		this.list.clear();
	}

	/**
	 * Appends rather than replaces, and a null argument is ignored. For example, two entries
	 * followed by setList of three gives five rows.
	 */
	public void setList(List<HashMap<String, String>> list) {
		if (list != null) {
			this.list.addAll(list);
		}
	}
}
