/*
 * Lists group posts with author, time, title, view and reply counts, and their pictures. Each row
 * is built once per position and kept in rowViews. Later calls for that position return the cached
 * view unchanged, so its content reflects the item as it was when the row was first built.
 * clearList empties the list and the cache together, and setList appends and notifies. A post with
 * one picture shows a single square image, otherwise a grid. Tapping any picture opens
 * CheckImageActivity with type 2, the tapped index and the full URL list. A delete button appears
 * for status "1" and reports the post's tid.
 */
package com.telbetro.yinongbao_hd.adapter.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.group.ActiveTiezi;
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class GroupActiveTieziAdapter extends BaseAdapter {

	private ArrayList<ActiveTiezi> list;
	private LayoutInflater inflater;
	/**
	 * Used for avatars and switched to rounded corners before each avatar load.
	 */
	private ImageLoader loader;
	/**
	 * Row cache keyed by list position, used in place of convertView recycling. It stays valid
	 * only while positions keep the same items.
	 */
	private Map<Integer, View> rowViews = new HashMap<Integer, View>();
	private Context context;
	/**
	 * Used for the single post picture. No rounding setting is given to it here.
	 */
	private ImageLoader mImageLoader;
	private int width;


	public GroupActiveTieziAdapter(Context context, int width) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<ActiveTiezi>();
		loader = new ImageLoader(context);
		mImageLoader = new ImageLoader(context);
		this.width = width;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ActiveTiezi getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private OnMyItemDelListener onMyItemDelListener;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cache hit skips all binding and returns the stored row as is.
		View rowView = rowViews.get(position);
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_active_group_tiezi_list,
					null);
			ImageView iconView = (ImageView) rowView.findViewById(R.id.image);	//头像
			ImageView iv_photo = (ImageView) rowView.findViewById(R.id.iv_photo);	//单张图片	
			final MyGridView mGridView = (MyGridView) rowView.findViewById(R.id.gridview);	//多张图片
			TextView tvname = (TextView) rowView.findViewById(R.id.username);	//姓名
			TextView tvtime = (TextView) rowView.findViewById(R.id.time);	//时间
			TextView tvtitle = (TextView) rowView.findViewById(R.id.title);	//标题
			TextView tvDel = (TextView) rowView.findViewById(R.id.tv_del);	//删除按钮
			TextView tvview = (TextView) rowView.findViewById(R.id.view);	//浏览次数
			TextView tvreply = (TextView) rowView.findViewById(R.id.reply);	//回复次数
			final ActiveTiezi tiezi = getItem(position);
			tvname.setText(tiezi.author);
			tvtime.setText(tiezi.dateline);
			tvtitle.setText(tiezi.subject);
			// The string resource holds a $number$ placeholder, which is replaced with the view
			// count. The reply line uses the same scheme.
			tvview.setText(context.getString(R.string.tv_konwledge_look).replace("$number$", tiezi.views));
			tvreply.setText(context.getString(R.string.tv_konwledge_replay).replace("$number$", tiezi.replies));
			// status must be non-null here, because equals is called on it. Any value other than
			// "1" hides the delete button.
			if (tiezi.status.equals("1")) {
				tvDel.setVisibility(View.VISIBLE);
				tvDel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reports the post's tid, not its position. A missing listener makes the
						// tap do nothing.
						if(null != onMyItemDelListener)
							onMyItemDelListener.onMyItemDel(tiezi.tid);
					}
				});
			} else {
				tvDel.setVisibility(View.GONE);
			}
			// Exactly one URL gives the single image. Zero URLs, or more than one, take the grid
			// branch, so an empty list yields an empty grid.
			if(tiezi.urls.size() == 1)
			{
				iv_photo.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				iv_photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 2);
						// Index 0, because the single image is the only entry in urls.
						bundle.putInt("curPosition", 0);
						bundle.putStringArrayList("image", tiezi.urls);
						new IntentToOther(context, CheckImageActivity.class, bundle);
						
					}
				});
				// The single image is a square of width by width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
				iv_photo.setLayoutParams(params);
				mImageLoader.DisplayImage(tiezi.urls.get(0), iv_photo, false);
			}
			else
			{
				iv_photo.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				GVPhotoAdapter adapter = new GVPhotoAdapter(context, tiezi.urls, width);
				mGridView.setAdapter(adapter);
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 2);
						bundle.putInt("curPosition", position);
						bundle.putStringArrayList("image", tiezi.urls);
						new IntentToOther(context, CheckImageActivity.class, bundle);
					}
				});
			}
			loader.setIS_ROUND(true, 14.0f);
			loader.DisplayImage(tiezi.avatar, iconView, false);
			// Only stored after full binding, so every later hit returns a complete row.
			rowViews.put(position, rowView);
		}
		return rowView;
	}


	public void clearList(){
		this.list.clear();
		// cached rows belong to the old items
		this.rowViews.clear();
	}
	

	/**
	 * A null sublist is ignored, but the view is still notified. New items land at new positions
	 * with no cache entries, so they are built fresh while existing cached rows stay.
	 */
	public void setList(ArrayList<ActiveTiezi> sublist) {
		if (sublist != null) {
			this.list.addAll(sublist);
		}
		notifyDataSetChanged();
	}
	
	public void setOnMyItemDelListener(OnMyItemDelListener onMyItemDelListener)
	{
		this.onMyItemDelListener = onMyItemDelListener;
	}
	
	/**
	 * Delete callback. It receives the post's tid as a string.
	 */
	public interface OnMyItemDelListener
	{
		public void onMyItemDel(String id);
	}
}
