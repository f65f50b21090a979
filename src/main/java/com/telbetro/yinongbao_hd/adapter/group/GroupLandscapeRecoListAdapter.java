/*
 * Lists recommended crops grouped by crop type: each row shows a type name and a nested grid of
 * that type's crops. getView gives the grid a new ZuowuNameAdapter over the type's forumlists. It
 * also sets a click listener that builds an IntentToOther with GroupSearchListLandscapeActivity
 * and a bundle holding the clicked crop's id under "fid". The outer list is filled through
 * clearList and setList, which change it in place without notifying.
 */
package com.telbetro.yinongbao_hd.adapter.group;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.group.GroupSearchListLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.RecommendZuowu;
import com.telbetro.yinongbao_hd.adapter.ZuowuNameAdapter;
import com.telbetro.yinongbao_hd.unit.person.CropUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.ArrayList;

/**
 * 推荐圈子：按作物类型列出作物，点击作物进入该作物的圈子列表
 */
public class GroupLandscapeRecoListAdapter extends BaseAdapter {
	private ArrayList<RecommendZuowu> list;
	private LayoutInflater inflater;
	private Context context;

	public GroupLandscapeRecoListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<RecommendZuowu>();
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public RecommendZuowu getItem(int position) {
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
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_group_recolist, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.txt_group_cropname);	//作物类型
			holder.gvCrop = (MyGridView) convertView.findViewById(R.id.gv_group_foodcrp);	//作物
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecommendZuowu zuowu = getItem(position);
		holder.tvName.setText(zuowu.name);
		// A new inner adapter is set on every call, so a recycled row switches over to the current
		// type's crops.
		holder.gvCrop.setAdapter(new ZuowuNameAdapter(context, zuowu.forumlists));
		holder.gvCrop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The crop is read from the grid's current adapter rather than from zuowu, so a
				// click matches what the grid shows even after the row is reused. Here, position
				// is the cell's index within the inner grid.
				CropUnit crop = (CropUnit) parent.getAdapter().getItem(position);
				Bundle bundle = new Bundle();
				// For example, a crop with id "12" is passed on as fid "12".
				bundle.putString("fid", crop.id);
				new IntentToOther(context, GroupSearchListLandscapeActivity.class, bundle);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView tvName;
		MyGridView gvCrop;
	}

	public void clearList() {
		this.list.clear();
	}

	/**
	 * Appends to the current types, and a null sublist is ignored. Call notifyDataSetChanged
	 * afterwards to redraw.
	 */
	public void setList(ArrayList<RecommendZuowu> sublist) {
		if (sublist != null) {
			this.list.addAll(sublist);
		}
	}
}
