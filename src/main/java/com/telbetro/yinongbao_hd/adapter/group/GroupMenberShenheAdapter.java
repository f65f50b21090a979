/*
 * Backs a list view of GroupMemberShenhe entries, each row showing the member's realname, a
 * rounded avatar loaded through ImageLoader, and agree and ignore buttons. Callers fill the list
 * with clearList and setList and then call notifyDataSetChanged themselves, while updateMember
 * replaces one entry and refreshes on its own. Taps on the two buttons are passed out as the row
 * position to the OptionListener and IgnoreListener set by the owner.
 */
package com.telbetro.yinongbao_hd.adapter.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.GroupMemberShenhe;

import java.util.ArrayList;

public class GroupMenberShenheAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<GroupMemberShenhe> list;
	private ImageLoader loader;

	/**
	 * The list starts empty, so getCount returns 0 until setList adds entries.
	 */
	public GroupMenberShenheAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<GroupMemberShenhe>();
		loader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public GroupMemberShenhe getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever entries are added or removed
		// before a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A row is inflated only when no recycled view is offered; its child views are cached in a
		// ViewHolder stored as the tag, so recycled rows skip the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_member_shenhe_list,
					null);
			holder.tvAgree = (TextView) convertView.findViewById(R.id.tv_agree);
			holder.tvIgnore = (TextView) convertView
					.findViewById(R.id.tv_ignore);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupMemberShenhe member = getItem(position);
		holder.tvTitle.setText(member.realname);
		// The rounding setting is applied to the shared loader before every display call.
		loader.setIS_ROUND(true, 14.0F);
		loader.DisplayImage(member.avatar, holder.iconView, false);
		// Listeners are set again on every bind so that a recycled row reports its current
		// position, not the one it was first created for.
		holder.tvAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionListener.option(position);
			}
		});
		holder.tvIgnore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ignore listener is optional; without it a tap on ignore does nothing.
				if (ignoreListener != null)
					ignoreListener.ignore(position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView tvTitle, tvIgnore, tvAgree;
		ImageView iconView;
	}

	public void clearList() {
		list.clear();
	}

	/**
	 * Appends rather than replaces and ignores null; to replace the contents call clearList first,
	 * then notifyDataSetChanged.
	 */
	public void setList(ArrayList<GroupMemberShenhe> sublist) {
		if (sublist != null)
			list.addAll(sublist);
	}

	private IgnoreListener ignoreListener;

	public void setIgnoreListener(IgnoreListener ignoreListener) {
		this.ignoreListener = ignoreListener;
	}

	public interface IgnoreListener {
		public void ignore(int position);
	}

	private OptionListener optionListener;

	public void setOptionListener(OptionListener optionListener) {
		this.optionListener = optionListener;
	}

	public interface OptionListener {
		public void option(int position);
	}

	/**
	 * The position must be within 0 to getCount() - 1, otherwise ArrayList.set throws
	 * IndexOutOfBoundsException.
	 */
	public void updateMember(int position, GroupMemberShenhe member) {
		list.set(position, member);
		notifyDataSetChanged();
	}
}
