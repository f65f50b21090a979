/*
 * Feeds a horizontal list of HomeBusi entries. Each one is shown as a logo, loaded through
 * ImageLoader, with the entry's title beneath it. A tap on the logo picks its target from the
 * entry's module value: "mp" opens the hospital detail screen, and any other value opens the
 * exhibition company screen. The image box is a third by a quarter of the constructor width. The
 * caller's list is held rather than copied, so clearList empties it for the caller as well.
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
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalDetailActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HomeBusi;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.List;

public class ModuleAdAdapter2 extends BaseAdapter {
	private List<HomeBusi> list_ad;
	private Context context = null;
	private LayoutInflater inflater = null;
	private ImageLoader mImageLoader;// 图片异步加载
	private int width, height;

	public ModuleAdAdapter2(final List<HomeBusi> list_ad, Context context,
			int width) {
		this.list_ad = list_ad;
		this.context = context;
		// For a width of 900 this gives a 300 by 225 logo box, since both divisions truncate.
		this.height = width / 4;
		this.width = width / 3;
		mImageLoader = new ImageLoader(context);
		inflater = LayoutInflater.from(context);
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

	public void clearList() {
		list_ad.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.v("ms", "position==" + position);
		// Rows handed back by the list are reused; the size, logo, title and listener are set
		// again on every call.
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
		mImageLoader.DisplayImage(list_ad.get(position).getLogo(),
				imageView, false);
		textview.setText(list_ad.get(position).getTitle());
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				// Calling equals on the literal means a null module goes to the else branch
				// instead of throwing.
				if ("mp".equals(list_ad.get(position).getModule())) {
					// The hospital screen receives the entry's mid and its title as name.
					bundle.putString("mid", list_ad.get(position).getMid());
					bundle.putString("name", list_ad.get(position)
							.getTitle());
					new IntentToOther(context,
							HospitalDetailActivity.class, bundle);
				} else {
					// The same mid value is sent under the id key, and the title is sent as
					// company.
					bundle.putString("id", list_ad.get(position).getMid());
					bundle.putString("company", list_ad.get(position).getTitle());
					new IntentToOther(context,
							ExhibitionLandscapeCompanyActivity.class,
							bundle);
				}
			}
		});
		return convertView;
	}
}
