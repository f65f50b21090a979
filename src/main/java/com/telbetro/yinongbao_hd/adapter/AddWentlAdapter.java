/*
 * Renders posts from a list of AddWenlist, each with a rounded avatar, name, group name, content,
 * time and a nested grid of photo URLs. Tapping a photo opens CheckImageActivity with type 2, the
 * tapped index and the post's full URL list. setList and clearList change the same list the
 * adapter displays, so callers still need notifyDataSetChanged to refresh.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.knowledge.AddWenlist;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.ArrayList;
import java.util.List;

public class AddWentlAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<AddWenlist> list;
	private ImageLoader mImageLoader;
	private Context context;
	private int width;

	public AddWentlAdapter(Context context, List<AddWenlist> list, int width)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		this.width = width;
	}
	
	/**
	 * Appends to the current items rather than replacing them.
	 */
	public void setList(List<AddWenlist> list)
	{
		this.list.addAll(list);
	}
	
	public void clearList()
	{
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
		View view = inflater.inflate(R.layout.list_add_went, null);
		
		ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_level = (TextView) view.findViewById(R.id.tv_level);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		MyGridView mGridView = (MyGridView) view.findViewById(R.id.gridview);
		// Each row builds its own photo adapter, and cells get width/5, e.g. 256 for a width of
		// 1280.
		GVPhotoAdapter adapter = new GVPhotoAdapter<String>(context, list.get(position).getUrls(), width / 5);
		mGridView.setAdapter(adapter);
		
		// The avatar is width/7 square, e.g. 182 px for a width of 1280.
		iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width / 7, width / 7));

		// Sets rounding on the loader that all rows share, before each avatar load.
		mImageLoader.setIS_ROUND(true, 14.0F);
		mImageLoader.DisplayImage(list.get(position).getAvatar(), iv_photo, false);
		
		tv_name.setText(list.get(position).getName());
		tv_level.setText(list.get(position).getGroupname());
		tv_content.setText(list.get(position).getContent());
		tv_date.setText(list.get(position).getAddtime());

		// Final copy so the anonymous listener can capture the row index.
		final int pos = position;
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int location, long arg3) {
				Bundle bundle = new Bundle();
				bundle.putInt("type", 2);
				bundle.putInt("curPosition", location);
				// The cast requires getUrls to return an ArrayList; any other List type throws
				// ClassCastException.
				bundle.putStringArrayList("image", (ArrayList<String>) list.get(pos).getUrls());
				new IntentToOther(context, CheckImageActivity.class, bundle);
			}
		});
		
		return view;
	}

}
