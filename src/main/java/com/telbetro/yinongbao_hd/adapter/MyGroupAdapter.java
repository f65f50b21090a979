/*
 * Lists the user's groups, each row showing an avatar, the group name and the member count. One
 * ImageLoader serves all rows and is given setIS_ROUND(true, 14.0f) right before each DisplayImage
 * call. The list is filled through clearList and setList, which change it in place and leave
 * notifyDataSetChanged to the caller. Rows are recycled through a ViewHolder kept in the view's
 * tag.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.person.MyGroupUnit;

import java.util.ArrayList;

/**
 * 我的圈子
 */
public class MyGroupAdapter extends BaseAdapter {

	private ArrayList<MyGroupUnit> list;
	private LayoutInflater inflater;
	private ImageLoader loader;

	public MyGroupAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<MyGroupUnit>();
		loader = new ImageLoader(context);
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.iitem_my_group_list, null);
			holder.iconView = (ImageView) convertView.findViewById(R.id.image);	//群头像
			holder.tvtitle = (TextView) convertView.findViewById(R.id.title);	//群名称
			holder.tvnum = (TextView) convertView.findViewById(R.id.count);	//成员数量
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MyGroupUnit group = getItem(position);
		holder.tvtitle.setText(group.name);
		holder.tvnum.setText(group.membernum);
		// The loader is shared by every row, so this setting is applied again before each image is
		// requested.
		loader.setIS_ROUND(true, 14.0f);
		loader.DisplayImage(group.icon, holder.iconView, false);
		return convertView;
	}

	class ViewHolder {
		ImageView iconView;
		TextView tvtitle, tvnum;
	}

	public void clearList() {
		this.list.clear();
	}

	/**
	 * Appends to the current groups, and a null sublist is ignored. Call clearList first to
	 * replace them.
	 */
	public void setList(ArrayList<MyGroupUnit> sublist) {
		if (sublist != null) {
			this.list.addAll(sublist);
		}
	}
}
