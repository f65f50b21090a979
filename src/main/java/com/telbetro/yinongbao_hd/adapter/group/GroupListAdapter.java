/*
 * Shows the user's groups with icon, name, level, member count and description, using the
 * ViewHolder pattern. A row is inflated only when no convertView is given, and its views are
 * looked up once and stored as the tag. Every call then rebinds all fields, so a recycled row
 * shows no stale data. The adapter owns its list, which starts empty. setList and clearList change
 * it without notifying the view.
 */
package com.telbetro.yinongbao_hd.adapter.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.person.MyGroupUnit;

import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {

	private ArrayList<MyGroupUnit> list;
	private LayoutInflater inflater;
	private ImageLoader loader;
	private int width;

	public GroupListAdapter(Context context, int width) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<MyGroupUnit>();
		loader = new ImageLoader(context);
		this.width = width;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MyGroupUnit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// On recycled rows the holder comes from the tag, which avoids repeated findViewById
		// calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_group_groupinfo,
					null);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.img_group_grouphead);	//群头像
			holder.tvtitle = (TextView) convertView.findViewById(R.id.txt_group_groupname);	//群名称
			holder.tvlevel = (TextView) convertView.findViewById(R.id.txt_group_imglevel);	//群等级
			holder.tvnum = (TextView) convertView
					.findViewById(R.id.txt_group_groupnum);	//成员数量
			holder.tvdesc = (TextView) convertView
					.findViewById(R.id.txt_group_groupindo);	//群简介
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MyGroupUnit group = getItem(position);
		holder.tvtitle.setText(group.name);
		holder.tvlevel.setText(group.level);
		holder.tvnum.setText(group.membernum);
		holder.tvdesc.setText(group.description);
		// The icon is reset on every bind to a square of width by width and loaded with a corner
		// value of 14.0f.
		holder.iconView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		loader.setIS_ROUND(true, 14.0f);
		loader.DisplayImage(group.icon, holder.iconView, false);
		return convertView;
	}

	/**
	 * Holds the looked-up views of one inflated row. One instance is stored per row as its tag.
	 */
	class ViewHolder {
		ImageView iconView;
		TextView tvtitle, tvlevel, tvnum, tvdesc;
	}

	public void clearList(){
		this.list.clear();
	}
	
	/**
	 * null is ignored. Items are appended and the caller must call notifyDataSetChanged.
	 */
	public void setList(ArrayList<MyGroupUnit> sublist) {
		if (sublist != null) {
			this.list.addAll(sublist);
		}
	}
}
