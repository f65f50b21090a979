/*
 * Lists video comments, with each row showing the commenter's name, the comment text and a square
 * avatar loaded through ImageLoader. Every call inflates a new row and sizes the avatar from the
 * width given at construction.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.annotation.SuppressLint;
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
import com.telbetro.yinongbao_hd.unit.video.VideoCommentUnit;

import java.util.List;

public class VideoCommendAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private int width;
	private List<VideoCommentUnit> list;
	private ImageLoader mImageLoader;
	/**
	 * The list passed in is kept, not copied, so setList and clearList change the caller's list.
	 */
	public VideoCommendAdapter(Context context,int width,List<VideoCommentUnit> list){
		inflater = LayoutInflater.from(context);
		this.width = width;
		this.list = list;
		mImageLoader = new ImageLoader(context);
	}
	
	public void setList(List<VideoCommentUnit> list) {
		this.list.addAll(list);
	}

	public void clearList() {
		list.clear();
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
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.adapter_video_comment, null);
		ImageView iv_photo = (ImageView) view.findViewById(R.id.img_video_head);
		TextView txt_username = (TextView) view.findViewById(R.id.txt_video_username);
		TextView txt_realcomment = (TextView) view.findViewById(R.id.txt_video_realcomment);
		txt_username.setText(list.get(position).getUserName());
		txt_realcomment.setText(list.get(position).getContent());
		// The division runs first in integer arithmetic: a width of 1280 gives 1280/63 = 20, times
		// 5, a 100-pixel square, and any width under 63 gives 0.
		iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width / 63 * 5, width / 63 * 5));
		
		// The round setting and its value 14 are applied to the shared loader before each load, so
		// every avatar uses them.
		mImageLoader.setIS_ROUND(true, 14);
		mImageLoader.DisplayImage(list.get(position).getThumb(), iv_photo, false);
		
		return view;
	}
	

}
