/*
 * Lists an expert's technical articles and question threads in one layout, choosing the fields to
 * show by each item's runtime type. An article shows the blog icon, a type label, its title and
 * its time. A thread hides the icon and label and shows its subject and time. A new row is
 * inflated for every position.
 */
package com.telbetro.yinongbao_hd.adapter.exper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.exper.ExperBlogUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperThreadUnit;

import java.util.List;

/**
 * 专家问答、技术文章列表（标题+时间，文章带类型）
 */
public class ExperDetailListAdapter<T> extends BaseAdapter {

	private LayoutInflater inflater;
	private List<T> list;

	public ExperDetailListAdapter(Context context, List<T> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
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
		// Each row is newly inflated, so visibility only needs setting in the two branches. An
		// item of another type keeps the layout's defaults and gets no text.
		View view = inflater.inflate(R.layout.adapter_exper_detail_list, null);
		ImageView iv_blog = (ImageView) view.findViewById(R.id.iv_blog);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
		TextView tv_time = (TextView) view.findViewById(R.id.tv_time);

		T item = list.get(position);
		if (item instanceof ExperBlogUnit) {// 技术文章
			ExperBlogUnit blog = (ExperBlogUnit) item;
			iv_blog.setVisibility(View.VISIBLE);
			tv_type.setVisibility(View.VISIBLE);
			tv_title.setText(blog.getTitle());
			tv_type.setText(blog.getType());
			tv_time.setText(blog.getAddtime());
		} else if (item instanceof ExperThreadUnit) {// 问答
			ExperThreadUnit thread = (ExperThreadUnit) item;
			// GONE rather than INVISIBLE, so the icon and the type label take up no room in the
			// row.
			iv_blog.setVisibility(View.GONE);
			tv_type.setVisibility(View.GONE);
			tv_title.setText(thread.getSubject());
			tv_time.setText(thread.getAddtime());
		}
		return view;
	}
}
