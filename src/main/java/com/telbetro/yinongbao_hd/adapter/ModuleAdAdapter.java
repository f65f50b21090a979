/*
 * Feeds a horizontal list of ad or news entries. Each row shows an AdUnit's image, loaded through
 * ImageLoader, with the entry's name, and tapping the image opens a detail screen. The isAd flag
 * given at construction decides, for every row, whether the tap goes to the ad detail page or the
 * news detail page, and which bundle keys are filled. The adapter keeps the caller's list
 * reference rather than a copy, so clearing and outside changes are shared.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.AdDetailActivity;
import com.telbetro.yinongbao_hd.activity.MessageDetailActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.AdUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.List;

public class ModuleAdAdapter extends BaseAdapter {
	private List<AdUnit> list_ad;
	private Context context = null;
	private LayoutInflater inflater = null;
	private ImageLoader mImageLoader;// 图片异步加载
	private int width, height;
	private boolean isAd;// 这个用来判断是新闻跳转还是广告跳转

	public ModuleAdAdapter(final List<AdUnit> list_ad, Context context,
			int width, boolean isAd) {
		this.list_ad = list_ad;
		this.context = context;
		// Integer division on the given width: 1200 gives a 400 by 300 image box, a 4:3 shape,
		// stored back into the width and height fields.
		this.height = width / 4;
		this.width = width / 3;
		mImageLoader = new ImageLoader(context);
		inflater = LayoutInflater.from(context);
		this.isAd = isAd;
	}

	@Override
	public int getCount() {
		return list_ad.size();
	}

	@Override
	public Object getItem(int position) {
		return list_ad.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Empties the caller's list too, since only the reference is held; notifyDataSetChanged is
	 * still needed for the view to redraw.
	 */
	public void clearList() {
		list_ad.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.v("ms", "position==" + position);
		// A recycled row is reused as is; only its image, text, size and click listener are reset
		// below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_itemofhors, null);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.iv_ad);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		imageView.setLayoutParams(params);
		TextView textview = (TextView) convertView
				.findViewById(R.id.txt_admes);
		// Clearing first keeps a recycled row from showing the previous item's picture while the
		// new one loads.
		imageView.setImageDrawable(null);
		mImageLoader.DisplayImage(list_ad.get(position).getImageUrl(),
				imageView, false);
		textview.setText(list_ad.get(position).getName());
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The item is read from the list at tap time, not when the row was bound.
				Bundle bundle = new Bundle();
				if (isAd) {// 跳转广告页
					bundle.putString("title", list_ad.get(position)
							.getName());
					bundle.putString("linkurl", list_ad.get(position)
							.getLinkUrl());
					new IntentToOther(context,
							AdDetailActivity.class, bundle);
				} else {// 跳转新闻页
					bundle.putString("id", list_ad.get(position).getId());
					// In news mode the item's link URL travels under the modelId key, next to its
					// id.
					bundle.putString("modelId", list_ad.get(position).getLinkUrl());
					new IntentToOther(context,MessageDetailActivity.class,bundle);
				}
			}
		});
		return convertView;
	}
}
