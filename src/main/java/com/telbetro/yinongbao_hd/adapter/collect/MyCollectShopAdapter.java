/*
 * Feeds a list view with ShopUnit rows, each showing the company name, a group label and a check
 * icon. The group label is styled by comparing its text with four string resources. Checked rows
 * are tracked twice: mImage_bs holds one flag per index, and indexList holds the checked positions
 * as strings. The selection methods update both together. IS_UPDATE controls whether the check
 * icon is visible, and setting it redraws the list.
 */
package com.telbetro.yinongbao_hd.adapter.collect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.person.ShopUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MyCollectShopAdapter extends BaseAdapter{
	private boolean IS_UPDATE=false;
	/**
	 * Per-row checked flags. These must stay the same length as list, which setList guarantees by
	 * adding one false per appended shop.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Checked positions as decimal strings, readable by callers because the field is public.
	 */
	public  List<String> indexList =new ArrayList<String>();
	private LayoutInflater inflater;
	private ArrayList<ShopUnit> list;
	/**
	 * Held so getView can resolve the group-name strings and the group colors on every bind.
	 */
	private Context context;
	public MyCollectShopAdapter(Context context){
		this.inflater = LayoutInflater.from(context);
		this.list = new ArrayList<ShopUnit>();
		this.context=context;
	}
	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean iS_UPDATE) {
		this.IS_UPDATE = iS_UPDATE;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ShopUnit getItem(int position) {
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
			convertView = inflater.inflate(R.layout.item_my_collect_shop_list, null);  
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvcom = (TextView) convertView.findViewById(R.id.tv_position);
			convertView.setTag(holder); 
		}else { 
			holder = (ViewHolder)convertView.getTag(); 
		}
		ShopUnit question = getItem(position);
		holder.tvTitle.setText(question.companyName);	
		holder.tvcom.setText(question.groupName);
		// groupName is tested against four string resources in order. Each branch sets both the
		// text color and the background, so a recycled row cannot keep the previous group's style.
		// groupName must be non-null, since equals is called on it.
		if(question.groupName.equals(context.getString(R.string.tv_companygroup_1))){
			holder.tvcom.setTextColor(context.getResources().getColor(R.color.color_companygroup_1));
			holder.tvcom.setBackgroundResource(R.drawable.bg_companygroup_1);
		}else if(question.groupName.equals(context.getString(R.string.tv_companygroup_2))){
			holder.tvcom.setTextColor(context.getResources().getColor(R.color.color_companygroup_2));
			holder.tvcom.setBackgroundResource(R.drawable.bg_companygroup_2);
		}else if(question.groupName.equals(context.getString(R.string.tv_companygroup_3))){
			holder.tvcom.setTextColor(context.getResources().getColor(R.color.color_companygroup_3));
			holder.tvcom.setBackgroundResource(R.drawable.bg_companygroup_3);
		}else if(question.groupName.equals(context.getString(R.string.tv_companygroup_4))){
			holder.tvcom.setTextColor(Color.WHITE);
			holder.tvcom.setBackgroundResource(R.drawable.bg_companygroup_4);
		}else{
			holder.tvcom.setTextColor(Color.BLACK);
			holder.tvcom.setBackgroundResource(0);
		}
		if(IS_UPDATE){
			holder.iv_check.setVisibility(View.VISIBLE);
		}else{
			holder.iv_check.setVisibility(View.GONE);
		}
		// Indexing by position relies on mImage_bs having at least getCount() entries. Otherwise
		// elementAt throws.
		if(mImage_bs.elementAt(position)){
			holder.iv_check.setBackgroundResource(R.drawable.btn_collect_checked);
		}else{
			holder.iv_check.setBackgroundResource(R.drawable.btn_collect_uncheck);
		}
		return convertView;
	}
	class ViewHolder
	{
		TextView tvTitle;
		TextView tvcom;
		ImageView iv_check;
	}	
	/**
	 * Resets rows and selection without calling notifyDataSetChanged, so the view is refreshed
	 * only by a later call that does.
	 */
	public void clearList(){
		this.indexList.clear();
		this.list.clear();
		this.mImage_bs.clear();
	}
	/**
	 * Adds to the existing rows instead of replacing them. New rows start unchecked, and null
	 * input leaves everything unchanged.
	 */
	public void setList(ArrayList<ShopUnit> list){
		if(list!=null){
			this.list.addAll(list);
			for(int i=0;i<list.size();i++){
				this.mImage_bs.add(false);
			}
		}
	}
	/**
	 * Unchecks every row but keeps the rows themselves, then redraws.
	 */
	public void clearCheck(){
		this.indexList.clear();
		for(int i=0;i<mImage_bs.size();i++){
			mImage_bs.setElementAt(false, i);
		}	
		notifyDataSetChanged();
	}
	/**
	 * Marks every row checked and fills indexList with each index. For example, 4 rows give "0" to
	 * "3".
	 */
	public void checkAll(){
		this.indexList.clear();
		for(int i=0;i<mImage_bs.size();i++){
			this.indexList.add(""+i);
			mImage_bs.setElementAt(true, i);
		}	
		notifyDataSetChanged();
	}
	/**
	 * Returns true when the row becomes checked and false when it becomes unchecked. The string
	 * set and the flag vector are flipped together, so they stay consistent as long as both are
	 * only changed through these methods.
	 */
	public boolean changeState(int position){
		boolean flag=false;
		if(indexList.contains(""+position)){
			indexList.remove(""+position);
		}else{
			indexList.add(""+position);
			flag=true;
		}
		mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);		
		notifyDataSetChanged();
		return flag;
	}
}
