/*
 * Shows each expert in a row with an avatar, name, company, position text and a phone icon. The
 * constructor halves the width once. getView then sizes the avatar from that halved value and
 * loads it with rounded corners through a shared ImageLoader. A tap on the phone icon opens a tel:
 * URI built from the expert's mobile number.
 */
package com.telbetro.yinongbao_hd.adapter.exper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import java.util.List;

public class ExperLandscapeAdapter extends BaseAdapter {

	private Context context;
	private List<ExperUnit> list;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private int width;
	

	/**
	 * The width is stored already halved, and every later size is derived from the half.
	 */
	public ExperLandscapeAdapter(Context context, List<ExperUnit> list, int width) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.mImageLoader = new ImageLoader(context);
		this.list = list;
		this.width = width / 2;
	}

	
	/**
	 * Appends to the shared list without notifying, so the caller triggers the refresh.
	 */
	public void setList(List<ExperUnit> list){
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Each call inflates a fresh row and ignores convertView.
		View view = inflater.inflate(R.layout.adapter_exper_landscape, null);

		ImageView iv_exper_photo = (ImageView) view.findViewById(R.id.iv_exper_land_photo);	//头像
		TextView tv_exper_name = (TextView) view.findViewById(R.id.tv_exper_land_name);	//姓名
		TextView tv_exper_company = (TextView) view.findViewById(R.id.tv_exper_land_company);	//公司
		TextView tv_exper_context = (TextView) view.findViewById(R.id.tv_exper_land_context);	//内容
		ImageView iv_exper_phone = (ImageView) view.findViewById(R.id.iv_exper_land_phone);	//电话
		
		
		// For a width of 800 passed in, the stored width is 400, so the avatar gets 400 / 4 = 100
		// and 400 / 3 = 133 with integer division.
		iv_exper_photo.setLayoutParams(new RelativeLayout.LayoutParams(width / 4, width / 3));
		
        // Rounding is set on the shared loader before every display, with a corner value of 8.0f.
        mImageLoader.setIS_ROUND(true, 8.0f);
		mImageLoader.DisplayImage(list.get(position).getAvatar(), iv_exper_photo, false);
		tv_exper_name.setText(list.get(position).getName());
		tv_exper_company.setText(list.get(position).getCompany());
		// The view for content text shows the expert's getPosition() value, not the list position.
		tv_exper_context.setText(list.get(position).getPosition());
		iv_exper_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW on a tel: URI opens the dialer with the number filled in. The mobile
				// number is read from the list at tap time.
				context.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("tel:"+list.get(position).getMobile())));
			}
		});
		return view;
	}
}
