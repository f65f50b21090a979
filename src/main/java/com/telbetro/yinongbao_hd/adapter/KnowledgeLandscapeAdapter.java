/*
 * Feeds a list view with knowledge-share rows, each built from one KnowledgeUnit: a rounded
 * avatar, author, date, title, a highlighted name and type line, a view count, a reply count and
 * an attachment marker. The adapter keeps the caller's own list object, so setList appends to that
 * list and clearList empties it for both sides. Neither method calls notifyDataSetChanged, so the
 * owner must call it afterwards.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;

import java.util.List;

public class KnowledgeLandscapeAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	
	private List<KnowledgeUnit> list;
	/**
	 * Side length in pixels of the square avatar view in every row.
	 */
	private int width;
	
	public KnowledgeLandscapeAdapter(Context context,List<KnowledgeUnit> list,int width){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		this.width = width;
	}
	
	public void setList(List<KnowledgeUnit> list){
		this.list.addAll(list);
	}
	
	public void clearList(){
		this.list.clear();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		// A fresh row is inflated for each position, so every field is bound from scratch on each
		// call.
		View view = inflater.inflate(R.layout.adapter_knowledge_landscape, null);
		
		ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		TextView tv_context = (TextView) view.findViewById(R.id.tv_context);
		TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
		TextView tv_look = (TextView) view.findViewById(R.id.tv_look);
		TextView tv_comment = (TextView) view.findViewById(R.id.tv_comments);
		ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
		ImageView iv_best = (ImageView) view.findViewById(R.id.iv_best);
		
		// The new params carry only the size, so they replace whatever RelativeLayout params
		// iv_photo had from the inflated layout.
		iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width,width));
		mImageLoader.setIS_ROUND(true, 14);
		mImageLoader.DisplayImage(list.get(position).getAvatar(), iv_photo, false);
		tv_name.setText(list.get(position).getAuthor());
		tv_date.setText(list.get(position).getAddtime());
		tv_context.setText(list.get(position).getTitle());
		// Each placeholder in the template is swapped for the value wrapped in a blue font tag
		// before Html.fromHtml renders it. For example, name "rice" becomes <font
		// color="#1fb7f6">rice</font>, so only the values appear coloured.
		tv_type.setText(Html.fromHtml(context.getString(R.string.tv_konwledge_type)
				.replace("$name$", "<font color=\"#1fb7f6\">"+list.get(position).getName()+"</font>")
				.replace("$type$", "<font color=\"#1fb7f6\">"+list.get(position).getType()+"</font>")));
		// The view count is inserted as text in place of $number$, so getViews() has to be a
		// String for this replace call.
		tv_look.setText(context.getString(R.string.tv_konwledge_look).replace("$number$", list.get(position).getViews()));
		tv_comment.setText(list.get(position).getReplies());
		
		// Any attachment value other than "0" shows the marker. INVISIBLE rather than GONE keeps
		// the marker's space, so rows do not shift. getAttachment() must not be null, because
		// equals is called on it.
		if(list.get(position).getAttachment().equals("0")){
			iv_image.setVisibility(View.INVISIBLE);
		}else{
			iv_image.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

}
