/*
 * Backs a list of group members. setList appends users to an internal list that starts empty, and
 * clearList empties it; neither call refreshes the view, so the caller must call
 * notifyDataSetChanged afterwards. getView binds each user to a recycled row: a level label chosen
 * from the user's flag, the real name or else the username, and a square avatar loaded through one
 * shared ImageLoader with rounded corners.
 */
package com.telbetro.yinongbao_hd.adapter.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.contact.User;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;

/**
 * 群成员列表
 */
public class GroupMenberAdapter extends BaseAdapter {
	private ArrayList<User> list;
	private LayoutInflater inflater;
	private ImageLoader loader;
	private Context context;
	/**
	 * Side length in pixels of each avatar; it is used for both width and height, so avatars are
	 * always square.
	 */
	private int width;

	public GroupMenberAdapter(Context context, int width) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<User>();
		loader = new ImageLoader(context);
		this.context = context;
		this.width = width;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public User getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The three child views are looked up only when a row is first inflated and kept in the
		// tag, so recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_menber_list, null);
			holder.tv = (TextView) convertView.findViewById(R.id.ti);	//成员身份
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);	//姓名
			holder.iconView = (ImageView) convertView.findViewById(R.id.image);	//头像
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = getItem(position);
		// Only flags "1" to "4" map to a level string; any other value leaves the label empty, for
		// example flag "5" shows a blank label. A null flag does not throw, because equals is
		// called on the literal.
		String fl = "";
		if ("1".equals(user.flag)) {
			fl = context.getString(R.string.tv_group_level_1);
		} else if ("2".equals(user.flag)) {
			fl = context.getString(R.string.tv_group_level_2);
		} else if ("3".equals(user.flag)) {
			fl = context.getString(R.string.tv_group_level_3);
		} else if ("4".equals(user.flag)) {
			fl = context.getString(R.string.tv_group_level_4);
		}
		holder.tv.setText(fl);
		// 没有真实姓名时显示用户名
		holder.tvTitle.setText(comFunction.isNullorSpace(user.realname) ? user.username : user.realname);
		// The layout params are replaced on every bind, so a recycled row always gets the current
		// width by width square.
		holder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
		// Rounding is set on the shared loader just before each request, with a corner radius of
		// 14 pixels.
		loader.setIS_ROUND(true, 14.0f);
		loader.DisplayImage(user.avatar, holder.iconView, false);
		return convertView;
	}

	class ViewHolder {
		ImageView iconView;
		TextView tv, tvTitle;
	}

	public void clearList() {
		this.list.clear();
	}

	/**
	 * Appends rather than replaces, so call clearList first to swap contents; a null argument is
	 * ignored and leaves the list as it was.
	 */
	public void setList(ArrayList<User> sublist) {
		if (sublist != null) {
			this.list.addAll(sublist);
		}
	}
}
