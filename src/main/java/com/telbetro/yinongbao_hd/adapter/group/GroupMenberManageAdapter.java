/*
 * Member management list. Each row shows a role label chosen by flag, a name, an avatar and an
 * arrow that toggles a hidden panel of five option buttons. Tapping option n calls
 * optionListener.option(position, n), and the caller decides what each number means. Rows are
 * reused through ViewHolder, so each bind resets the panel to hidden with the down arrow.
 * updateMember and deleteMember change the list and notify, while setList and clearList do not.
 */
package com.telbetro.yinongbao_hd.adapter.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.GroupMemberManage;

import java.util.ArrayList;

public class GroupMenberManageAdapter extends BaseAdapter
{
	private ArrayList<GroupMemberManage> list;
	private LayoutInflater inflater;
	private ImageLoader loader;
	private Context context;
	/**
	 * Option clicks call this without a null check, so setOptionListener must be called before any
	 * option can be tapped.
	 */
	private OptionListener optionListener;
	private int width;

	public GroupMenberManageAdapter(Context context, int width)
	{
		inflater = LayoutInflater.from(context);
		list = new ArrayList<GroupMemberManage>();
		loader = new ImageLoader(context);
		this.context = context;
		this.width = width;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public GroupMemberManage getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// final so the click listeners can capture this row's holder.
		final ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.item_menber_manage_list, null);
			holder.tv = (TextView) convertView.findViewById(R.id.ti);
			holder.tvop = (TextView) convertView.findViewById(R.id.tv_op);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.image);
			holder.layop = (LinearLayout) convertView.findViewById(R.id.lay_opt);
			holder.op1 = (TextView) convertView.findViewById(R.id.op1);
			holder.op2 = (TextView) convertView.findViewById(R.id.op2);
			holder.op3 = (TextView) convertView.findViewById(R.id.op3);
			holder.op4 = (TextView) convertView.findViewById(R.id.op4);
			holder.op5 = (TextView) convertView.findViewById(R.id.op5);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		GroupMemberManage member = getItem(position);
		// Flags "1" to "4" map to the four level strings, and any other value leaves the label
		// empty. flag must be non-null, because equals is called on it.
		String fl = "";
		if (member.flag.equals("1"))
		{
			fl = context.getString(R.string.tv_group_level_1);
		}
		else if (member.flag.equals("2"))
		{
			fl = context.getString(R.string.tv_group_level_2);
		}
		else if (member.flag.equals("3"))
		{
			fl = context.getString(R.string.tv_group_level_3);
		}
		else if (member.flag.equals("4"))
		{
			fl = context.getString(R.string.tv_group_level_4);
		}
		holder.tv.setText(fl);
		holder.tvTitle.setText(member.realname);
		holder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
		loader.setIS_ROUND(true, 14.0f);
		loader.DisplayImage(member.avatar, holder.iconView, false);
		
		// This reset is needed because a recycled view may still have its panel open from a
		// different row.
		holder.layop.setVisibility(View.GONE);
		holder.tvop.setBackgroundResource(R.drawable.ma_ar_down);
		holder.tvop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the panel, then the second check picks the arrow from the new state. For
				// example, GONE becomes VISIBLE, which shows the up arrow.
				if(holder.layop.getVisibility() == View.GONE)
					holder.layop.setVisibility(View.VISIBLE);
				else
					holder.layop.setVisibility(View.GONE);
				
				if(holder.layop.getVisibility() == View.GONE)
					holder.tvop.setBackgroundResource(R.drawable.ma_ar_down);
				else
					holder.tvop.setBackgroundResource(R.drawable.ma_ar_up);
			}
		});
		
		// The option numbers 1 to 5 are fixed by the view that was tapped, and position is the row
		// this bind was for.
		holder.op1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionListener.option(position, 1);
			}
		});
		
		holder.op2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionListener.option(position, 2);
			}
		});
		
		holder.op3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionListener.option(position, 3);
			}
		});
		
		holder.op4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionListener.option(position, 4);
			}
		});
		
		holder.op5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionListener.option(position, 5);
			}
		});

		return convertView;
	}

	class ViewHolder
	{
		ImageView iconView;
		TextView tv,tvTitle, tvop;
		TextView op1, op2, op3, op4, op5;
		LinearLayout layop;
	}

	public void clearList()
	{
		this.list.clear();
	}

	/**
	 * null is ignored. Items are appended without notifying.
	 */
	public void setList(ArrayList<GroupMemberManage> sublist)
	{
		if (sublist != null)
		{
			this.list.addAll(sublist);
		}
	}
	
	public void setOptionListener(OptionListener optionListener)
	{
		this.optionListener = optionListener;
	}
	
	/**
	 * 
	 * @Description: 修改成员
	 * @param position
	 * @param member
	 *
	 */
	public void updateMember(int position, GroupMemberManage member)
	{
		// ArrayList.set throws IndexOutOfBoundsException for a position outside 0 to size - 1.
		this.list.set(position, member);
		notifyDataSetChanged();
	}
	
	/**
	 * 
	 * @Description: 删除成员
	 * @param position
	 *
	 */
	public void deleteMember(int position)
	{
		// Out-of-range positions are ignored silently and cause no refresh.
		if(position >= 0 && position < list.size())
		{
			this.list.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Callback for the option panel. option is 1 to 5 in the order op1 to op5.
	 */
	public interface OptionListener
	{
		/**
		 * 
		 * @Description: 选项
		 * @param position 位置
		 * @param option 选项
		 *
		 */
		public void option(int position, int option);
	}
}
