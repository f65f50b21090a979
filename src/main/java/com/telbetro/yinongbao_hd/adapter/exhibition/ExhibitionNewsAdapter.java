/*
 * Shows the titles of an exhibitor's news items, one TextView row for each. The list is the
 * caller's own reference and must not be null, and the caller's edits to it appear after
 * notifyDataSetChanged.
 */
package com.telbetro.yinongbao_hd.adapter.exhibition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionNewsUnit;

import java.util.List;

/**
 * 展会公司新闻列表
 */
public class ExhibitionNewsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ExhibitionNewsUnit> list;

	public ExhibitionNewsAdapter(Context context, List<ExhibitionNewsUnit> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.adapter_exhibition_news, null);
		// No holder is kept, so the title view is looked up on every call, for new and recycled
		// rows alike.
		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_exper_list);
		tv_title.setText(list.get(position).getTitle());
		return convertView;
	}
}
