/*
 * Holds its own list of MessageUnit items, which starts empty when the adapter is created. setList
 * appends each non-null batch and clearList empties the list, and the owner then refreshes the
 * view. Each row shows a title, description and date, plus a thumbnail only when the item has a
 * thumb value.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.MessageUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息频道listview适配器
 *
 */
public class MessageAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	private List<MessageUnit> list;
	private ImageLoader loader;
	
	public MessageAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<MessageUnit>();
		loader=new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MessageUnit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder only groups this call's view lookups. It is not stored on the row, and a new
		// row is inflated every time.
		ViewHolder holder = new ViewHolder();
		View view = inflater.inflate(R.layout.adapter_message, null);
		holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
		holder.tvDecs = (TextView) view.findViewById(R.id.tv_dec);
		holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
		holder.iconView = (ImageView) view.findViewById(R.id.iv_image);
		
		MessageUnit unit = getItem(position);
		holder.tvTitle.setText(unit.getTitle());
		holder.tvDecs.setText(unit.getDescription());
		holder.tvDate.setText(unit.getAddtime());
		
		// GONE rather than INVISIBLE drops the image's space, so the text fills the row when
		// comFunction.isNullorSpace accepts the thumb value.
		if(comFunction.isNullorSpace(unit.getThumb())){
			holder.iconView.setVisibility(View.GONE);
		}else{
			holder.iconView.setVisibility(View.VISIBLE);
			// The scale type is set on the shared loader right before each DisplayImage call, so
			// it applies to this request.
			loader.setType(ImageView.ScaleType.FIT_XY);
			loader.DisplayImage(unit.getThumb(), holder.iconView, false);
		}
		
		return view;
	}
	
	class ViewHolder{
		TextView tvTitle;
		ImageView iconView;
		TextView tvDecs;
		TextView tvDate;
	}
	
	public void clearList(){
		list.clear();
	}
	
	public void setList(List<MessageUnit> sublist){
		// A null batch is ignored and leaves the current items unchanged.
		if(sublist!=null){
			list.addAll(sublist);
		}
	}

}
