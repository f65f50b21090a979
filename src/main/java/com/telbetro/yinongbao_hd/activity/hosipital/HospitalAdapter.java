/*
 * Adapts a caller-supplied list of Hospital entries to list rows showing logo, name and a
 * shortened introduction. setList appends to that same list object and clearList empties it, so
 * the caller's list changes too, and the caller must call notifyDataSetChanged afterwards.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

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

import java.util.List;

/**
 * 微医院列表
 */
public class HospitalAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private List<Hospital> list;
	/**
	 * Width in pixels used to size each logo; for example, 1200 gives a logo of 200 by 150.
	 */
	private int width;

	public HospitalAdapter(Context context, List<Hospital> list, int width) {
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		this.width = width;
	}

	/**
	 * 添加数据
	 * 
	 * @param hospital
	 */
	public void setList(List<Hospital> hospital) {
		list.addAll(hospital);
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		View view = inflater.inflate(R.layout.list_hospital, null);
		ImageView img_list_hospital = (ImageView) view
				.findViewById(R.id.img_list_hospital);
		TextView text_list_ho_tytle = (TextView) view
				.findViewById(R.id.text_list_ho_tytle);
		TextView text_list_ho_level = (TextView) view
				.findViewById(R.id.text_list_ho_level);
		img_list_hospital.setLayoutParams(new RelativeLayout.LayoutParams(
				width / 6, width / 8));
		// 圆角设置
		mImageLoader.setIS_ROUND(true, 8.0f);
		mImageLoader.DisplayImage(list.get(position).getLogo(),
				img_list_hospital, false);
		text_list_ho_tytle.setText(list.get(position).getName());
		String introduce=list.get(position).getIntroduce();
		// A text over 50 characters becomes its first 47 characters plus three dots, 50 in all.
		// introduce must be non-null here.
		if(introduce.length()>50){
			introduce=introduce.substring(0, 47)+"...";
		}
		text_list_ho_level.setText(introduce);
		return view;
	}

}
