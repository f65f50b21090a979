/*
 * Lists collected experts with a photo, a name and a "company  position" line, plus a checkbox
 * used in edit mode. Three pieces of state move together: list holds the experts, mImage_bs holds
 * one checked flag per item at the same index, and the public indexList holds the checked
 * positions as decimal strings in the order they were checked. getView reads mImage_bs at the
 * row's position, so setList and clearList keep it the same length as list. IS_UPDATE switches the
 * checkboxes between shown and hidden.
 */
package com.telbetro.yinongbao_hd.adapter.collect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 我收藏的专家
 */
public class MyCollectExpertAdapter extends BaseAdapter{
	private int width;
	private boolean IS_UPDATE=false;
	/**
	 * Holds one flag per entry of list, at the same index, and must stay exactly as long as list.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Positions are stored as strings such as "0" and "3", so remove with a String argument
	 * removes by value, not by index.
	 */
	public  List<String> indexList =new ArrayList<String>();
	private LayoutInflater inflater;
	private ArrayList<ExperUnit> list;
	private ImageLoader loader;
	public MyCollectExpertAdapter(Context context,int width){
		this.inflater = LayoutInflater.from(context);
		this.list = new ArrayList<ExperUnit>();	
		this.loader=new ImageLoader(context);
		this.width=width;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ExperUnit getItem(int position) {
		return list.get(position);
	}
	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean iS_UPDATE) {
		this.IS_UPDATE = iS_UPDATE;
		// Redraws the list so every visible row picks up the new checkbox visibility.
		this.notifyDataSetChanged();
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
			convertView = inflater.inflate(R.layout.item_my_collect_expert_list, null);  
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvPosition = (TextView) convertView.findViewById(R.id.tv_position);
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_photo);
			convertView.setTag(holder); 
		}else { 
			holder = (ViewHolder)convertView.getTag(); 
		}
		ExperUnit exper = getItem(position);
		holder.tvTitle.setText(exper.getName());
		// The two parts are joined with two spaces and trimmed, so a company "A" with an empty
		// position shows just "A".
		holder.tvPosition.setText((exper.getCompany() + "  " + exper.getPosition()).trim());
		// The photo size follows the width given to the constructor, using integer division: a
		// width of 1200 gives 100 by 133 pixels.
		holder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width/12, width/9));
		loader.setIS_ROUND(true, 8.0f);
		loader.DisplayImage(exper.getAvatar(), holder.iconView, false);
		if(IS_UPDATE){
			holder.iv_check.setVisibility(View.VISIBLE);
		}else{
			holder.iv_check.setVisibility(View.GONE);
		}
		// The checked background is set even while the checkbox is hidden, so marks are kept when
		// edit mode is left and entered again.
		if(mImage_bs.elementAt(position)){
			holder.iv_check.setBackgroundResource(R.drawable.btn_collect_checked);
		}else{
			holder.iv_check.setBackgroundResource(R.drawable.btn_collect_uncheck);
		}	
		return convertView;
	}
	class ViewHolder
	{
		ImageView iconView;
		TextView tvTitle;
		TextView tvPosition;
		ImageView iv_check;
	}	
	/**
	 * Clears items, flags and checked positions together without redrawing. Call
	 * notifyDataSetChanged or setList next.
	 */
	public void clearList(){
		this.indexList.clear();
		this.list.clear();
		this.mImage_bs.clear();
	}
	public void setList(ArrayList<ExperUnit> list){
		if(list!=null){
			this.list.addAll(list);
			// Adds one unchecked flag per new item so that mImage_bs keeps pace with list.
			for(int i=0;i<list.size();i++){
				this.mImage_bs.add(false);
			}
		}
	}
	public void clearCheck(){
		this.indexList.clear();
		for(int i=0;i<mImage_bs.size();i++){
			mImage_bs.setElementAt(false, i);
		}	
		notifyDataSetChanged();
	}
	public void checkAll(){
		this.indexList.clear();
		for(int i=0;i<mImage_bs.size();i++){
			// Rebuilds indexList as "0" up to "n-1" in order, matching every flag being set to
			// true.
			this.indexList.add(""+i);
			mImage_bs.setElementAt(true, i);
		}	
		notifyDataSetChanged();
	}
	/**
	 * Returns true when the row becomes checked. For position 3 with "3" absent, "3" is added, the
	 * flag flips from false to true, and true is returned. A second call removes "3", flips the
	 * flag back and returns false. The flag is toggled rather than set, so it matches indexList
	 * only as long as the two agreed before the call.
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
