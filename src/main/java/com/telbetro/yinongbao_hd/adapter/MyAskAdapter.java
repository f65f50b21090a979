/*
 * Lists the user's questions, one row per AskQuestionUnit, with a title, a time, a reply count and
 * an optional status. The items live in an internal list that clearList and setList change in
 * place without notifying, so callers call notifyDataSetChanged after them. Row views are recycled
 * through a ViewHolder stored as the view's tag, so each field, including the status visibility,
 * is set again on every call.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.person.AskQuestionUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的问答列表适配器
 */
public class MyAskAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<AskQuestionUnit> list;

	public MyAskAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = new ArrayList<AskQuestionUnit>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AskQuestionUnit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_my_ask_question_list, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvReply = (TextView) convertView.findViewById(R.id.tv_reply);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_satau);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AskQuestionUnit question = getItem(position);
		holder.tvTitle.setText(question.title);
		holder.tvTime.setText(question.addtime);
		// Puts the reply count in place of $number$ in the string resource, so replies "5" shows
		// as 5 at that spot. replies must be non-null, because String.replace throws on a null
		// replacement.
		holder.tvReply.setText(context.getString(R.string.tv_konwledge_replay).replace("$number$", question.replies));
		// Visibility is set in both branches so that a recycled row that showed a status does not
		// keep it for a question that has none.
		if (comFunction.isNullorSpace(question.status)) {
			holder.tvStatus.setVisibility(View.GONE);
		} else {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(question.status);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvTime;
		TextView tvReply;
		TextView tvStatus;
	}

	public void clearList() {
		this.list.clear();
	}

	/**
	 * Appends to the existing items, and a null list is ignored.
	 */
	public void setList(List<AskQuestionUnit> list) {
		if (list != null) {
			this.list.addAll(list);
		}
	}
}
