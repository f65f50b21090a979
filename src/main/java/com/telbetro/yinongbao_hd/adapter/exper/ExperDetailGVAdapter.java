/*
 * Fills a grid of picture-and-name cells from a list whose items may be companies, pests, videos
 * or exhibits. getView inflates a new cell each time and sizes its image to itemW by itemH. It
 * then picks the image address and the name according to the item's runtime type and hands the
 * address to this adapter's ImageLoader. T is erased at run time, so the instanceof checks on each
 * item are what select the fields.
 */
package com.telbetro.yinongbao_hd.adapter.exper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperCompanyUnit;
import com.telbetro.yinongbao_hd.unit.pest.PestUnit;
import com.telbetro.yinongbao_hd.unit.video.VideoUnit;

import java.util.List;

/**
 * 图片网格：专家相关企业、病虫害、视频、展品（图片+名称）
 */
public class ExperDetailGVAdapter<T> extends BaseAdapter {

	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private List<T> list;
	private int itemW;
	private int itemH;

	public ExperDetailGVAdapter(Context context, List<T> list, int itemW, int itemH) {
		this.inflater = LayoutInflater.from(context);
		this.mImageLoader = new ImageLoader(context);
		this.list = list;
		this.itemW = itemW;
		this.itemH = itemH;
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
		// convertView is not reused, so every cell starts from the layout's defaults and no image
		// or name from an earlier item carries over.
		View view = inflater.inflate(R.layout.adapter_exper_detail_gv, null);
		ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		// LinearLayout params fix the image at the size given to the constructor, for example 200
		// by 150 pixels for itemW 200 and itemH 150.
		iv_image.setLayoutParams(new LinearLayout.LayoutParams(itemW, itemH));
		iv_image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		T item = list.get(position);
		// An item of any other type leaves both values null, so the name is set to null and the
		// loader is given a null address.
		String image = null, name = null;
		if (item instanceof ExperCompanyUnit) {// 企业
			image = ((ExperCompanyUnit) item).getLogo();
			name = ((ExperCompanyUnit) item).getCompanyname();
		} else if (item instanceof PestUnit) {// 病虫害
			image = ((PestUnit) item).getThumb();
			name = ((PestUnit) item).getTitle();
		} else if (item instanceof VideoUnit) {// 视频
			image = ((VideoUnit) item).getThumb();
			name = ((VideoUnit) item).getTitle();
		} else if (item instanceof ExhibitionUnit) {// 展品
			image = ((ExhibitionUnit) item).getThumb();
			name = ((ExhibitionUnit) item).getTitle();
		}
		tv_name.setText(name);
		mImageLoader.DisplayImage(image, iv_image, false);
		return view;
	}
}
