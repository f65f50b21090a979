/*
 * Lists collected knowledge articles and news items with a title, an author, a time and an
 * optional view count, plus a checkbox shown in edit mode. The selection is held in three places
 * that must move together: list holds the items, mImage_bs holds one checked flag per item at the
 * same index, and the public indexList holds checked positions as decimal strings in the order
 * they were checked. getView reads mImage_bs by row position, so setList adds a flag for each
 * appended item. setIS_UPDATE turns edit mode on or off and redraws the list.
 */
package com.telbetro.yinongbao_hd.adapter.collect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 我收藏的知识、资讯
 */
public class MyCollectKnowledgeAdapter extends BaseAdapter{
	private boolean IS_UPDATE=false;
	/**
	 * Runs in parallel with list: index i says whether item i is checked.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Holds strings such as "2". List.remove with a String argument removes by value.
	 */
	public  List<String> indexList =new ArrayList<String>();
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<KnowledgeUnit> list;
	public MyCollectKnowledgeAdapter(Context context){
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = new ArrayList<KnowledgeUnit>();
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
	public KnowledgeUnit getItem(int position) {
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
			convertView = inflater.inflate(R.layout.item_my_collect_knowledge_list, null);  
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvView = (TextView) convertView.findViewById(R.id.tv_view);
			convertView.setTag(holder); 
		}else { 
			holder = (ViewHolder)convertView.getTag(); 
		}
		KnowledgeUnit question = getItem(position);
		holder.tvTitle.setText(question.getTitle());
		holder.tvName.setText(question.getAuthor());
		holder.tvTime.setText(question.getAddtime());
		// 资讯没有浏览数时不显示
		if(comFunction.isNullorSpace(question.getViews())){
			// Visibility is set in both branches so that a recycled row does not keep a count that
			// belonged to another item.
			holder.tvView.setVisibility(View.GONE);
		}else{
			holder.tvView.setVisibility(View.VISIBLE);
			// Puts the view count in place of $number$ in the string resource, so views "12" shows
			// as 12 at that spot.
			holder.tvView.setText(context.getString(R.string.tv_konwledge_look).replace("$number$", question.getViews()));
		}
		if(IS_UPDATE){
			holder.iv_check.setVisibility(View.VISIBLE);
		}else{
			holder.iv_check.setVisibility(View.GONE);
		}
		// The background follows the flag whether or not edit mode is showing the checkbox.
		if(mImage_bs.elementAt(position)){
			holder.iv_check.setBackgroundResource(R.drawable.btn_collect_checked);
		}else{
			holder.iv_check.setBackgroundResource(R.drawable.btn_collect_uncheck);
		}
		return convertView;
	}
	class ViewHolder
	{
		TextView tvTitle, tvName, tvTime, tvView;
		ImageView iv_check;
	}	
	/**
	 * Resets items, flags and checked positions together. Nothing is redrawn until
	 * notifyDataSetChanged is called.
	 */
	public void clearList(){
		this.indexList.clear();
		this.list.clear();
		this.mImage_bs.clear();
	}
	public void setList(ArrayList<KnowledgeUnit> list){
		if(list!=null){
			this.list.addAll(list);
			// Keeps mImage_bs the same length as list by adding one unchecked flag for each
			// appended item.
			for(int i=0;i<list.size();i++){
				this.mImage_bs.add(false);
			}
		}
	}
	/**
	 * Unchecks everything but keeps the items, then redraws.
	 */
	public void clearCheck(){
		this.indexList.clear();
		for(int i=0;i<mImage_bs.size();i++){
			mImage_bs.setElementAt(false, i);
		}	
		notifyDataSetChanged();
	}
	/**
	 * Marks every item as checked, so indexList becomes "0", "1" and so on up to the size minus
	 * one.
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
	 * Toggles one row and reports whether it is now checked. With "4" absent, "4" is added and
	 * true is returned. A repeat call removes it and returns false. The list is redrawn so the
	 * checkbox changes at once.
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
