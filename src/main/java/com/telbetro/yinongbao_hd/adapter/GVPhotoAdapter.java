/*
 * Fills a grid of square image cells from a list whose items are either drawable resource ids or
 * image addresses. getView builds an ImageView of width by width pixels, cropped to fill, only
 * when no recycled view is given, then chooses how to show the item by its runtime type. Any item
 * that is not an Integer is turned into a string and handed to this adapter's ImageLoader.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telbetro.yinongbao_hd.cache.ImageLoader;

import java.util.List;

/**
 * 图片网格：项为图片资源id（如添加按钮）或图片地址/本地路径
 */
public class GVPhotoAdapter<T> extends BaseAdapter {
	private Context context;
	private List<T> list;
	private int width;
	private ImageLoader mImageLoader;

	public GVPhotoAdapter(Context context, List<T> list, int width) {
		this.context = context;
		this.list = list;
		this.width = width;
		mImageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty grid.
		return list == null ? 0 : list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		T item = list.get(position);
		if (item instanceof Integer) {
			imageView.setImageResource((Integer) item);
		} else {
			// Clears the picture a recycled cell showed for its previous item before the loader is
			// handed the view. String.valueOf turns a null item into "null".
			imageView.setImageDrawable(null);
			mImageLoader.DisplayImage(String.valueOf(item), imageView, false);
		}
		return imageView;
	}
}
