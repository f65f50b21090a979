/*
 * Drives a single-choice text list in which each row is a TextView from choose_item showing the
 * entry's "title" value, and the selected row gets a different background. getView writes each
 * row's position into its tag. One shared click listener reads that tag back, updates selectedPos,
 * redraws the list and then reports the click to the OnItemClickListener. The styling setters only
 * store values that take effect on the next getView, so call them before the list is shown or
 * follow them with notifyDataSetChanged.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;

import java.util.HashMap;
import java.util.List;

/**
 * 两级选择列表的文字适配器（省市、作物面积）
 */
public class TextAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HashMap<String, String>> list;
	private int selectedBg;
	private int normalBg;
	private int iconId;
	/**
	 * -1 means no row is selected. Both setters accept only in-range positions, so they can't set
	 * the selection back to -1.
	 */
	private int selectedPos = -1;
	/**
	 * A textSize or textColor of 0 means keep the layout's own value. A color of 0 means
	 * unselected rows use normalBg.
	 */
	private float textSize = 0;
	private int textColor = 0;
	private int color = 0;
	private OnItemClickListener mOnItemClickListener;
	private View.OnClickListener onClickListener;

	/**
	 * @param list 每项的文字放在 "title"
	 * @param selectedBg 选中项背景
	 * @param normalBg 未选中项背景
	 * @param iconId 文字左边的图标，0 表示没有
	 */
	public TextAdapter(Context context, List<HashMap<String, String>> list, int selectedBg, int normalBg, int iconId) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.selectedBg = selectedBg;
		this.normalBg = normalBg;
		this.iconId = iconId;
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag holds the position written by the latest getView for this view, so it
				// stays correct after the view is recycled.
				int position = (Integer) view.getTag();
				// The selection is updated and the list redrawn before the listener runs, so the
				// listener already sees the new selection.
				setSelectedPosition(position);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(view, position);
				}
			}
		};
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			view = (TextView) inflater.inflate(R.layout.choose_item, parent, false);
		} else {
			view = (TextView) convertView;
		}
		view.setTag(position);
		view.setText(list.get(position).get("title"));
		if (textSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		if (textColor != 0) {
			view.setTextColor(textColor);
		}
		// A resource id of 0 sets no drawable. Setting it on every call also removes an icon from
		// a recycled view.
		view.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		// Background order: with selectedPos 2 and a colour set, row 2 gets selectedBg and every
		// other row gets the colour. With color 0, the other rows get normalBg.
		if (position == selectedPos) {
			view.setBackgroundResource(selectedBg);
		} else if (color != 0) {
			view.setBackgroundColor(color);
		} else {
			view.setBackgroundResource(normalBg);
		}
		view.setOnClickListener(onClickListener);
		return view;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * 未选中项的背景颜色
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Changes the selection without redrawing, so visible rows keep their old backgrounds until
	 * their next getView. Out-of-range values are ignored.
	 */
	public void setSelectedPositionNoNotify(int position) {
		if (position >= 0 && position < list.size()) {
			selectedPos = position;
		}
	}

	public void setSelectedPosition(int position) {
		if (position >= 0 && position < list.size()) {
			selectedPos = position;
			notifyDataSetChanged();
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
