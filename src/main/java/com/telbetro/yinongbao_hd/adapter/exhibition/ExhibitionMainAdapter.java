/*
 * Binds a list of category objects to rows that each hold a title, a "more" area and a nested grid
 * of pictures. For each item, getView checks its runtime type: ExhibitionMainUnit, PestMainUnit or
 * VideoMainUnit. That type picks the picture list, the title and the cell sizes for the inner
 * ExperDetailGVAdapter, and it decides which detail activity a tapped picture opens. The list
 * given to the constructor is kept by reference and changed in place by setList and clearList, so
 * the caller and the adapter share it. Taps on the "more" area go to an optional
 * OnItemTitleClickListener along with the row position.
 */
package com.telbetro.yinongbao_hd.adapter.exhibition;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestDetailLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoDesLandscapeActivity;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailGVAdapter;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionMainUnit;
import com.telbetro.yinongbao_hd.unit.pest.PestMainUnit;
import com.telbetro.yinongbao_hd.unit.video.VideoMainUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.List;

/**
 * If an item is none of the three checked types, the inner adapter stays null and the title keeps
 * whatever the layout gives it.
 */
public class ExhibitionMainAdapter<T> extends BaseAdapter
{
	private Context context;
	private List<T> list;
	private LayoutInflater inflater;
	private int width;

	/**
	 * The width is only used to derive the grid cell sizes in getView, and the list is stored as
	 * given rather than copied.
	 */
	public ExhibitionMainAdapter(Context context, List<T> list,
			int width)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.width = width;
	}

	/**
	 * Appends rather than replaces and does not call notifyDataSetChanged, so the caller must
	 * refresh the list view afterwards.
	 */
	public void setList(List<T> list)
	{
		this.list.addAll(list);
	}

	public void clearList()
	{
		// This also empties the caller's list, since the adapter holds the same list object.
		this.list.clear();
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Optional, and checked for null before each use, so leaving it unset just makes the "more"
	 * tap do nothing.
	 */
	private OnItemTitleClickListener onItemTitleClickListener;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		System.out.println("get " + position);
		// A new row is inflated on every call and convertView is never reused, so no state from
		// another row can leak into this one.
		View view = inflater.inflate(
				R.layout.adapter_exhibition_landscape_main, null);

		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		RelativeLayout rl_more = (RelativeLayout) view.findViewById(R.id.rl_more);
		
		
		MyGridView gridView = (MyGridView) view.findViewById(R.id.gridview);
		// The sizes use integer division, with the division done first. For width 1050, width / 21
		// * 4 gives 50 * 4 = 200 and width / 7 gives 150. Exhibition cells get 200 for both size
		// arguments, while pest and video cells get 200 and 150.
		ExperDetailGVAdapter adapter = null;
		if(list.get(position) instanceof ExhibitionMainUnit)
		{
			adapter = new ExperDetailGVAdapter(
					context,
					((ExhibitionMainUnit)list.get(position)).getPicturelist(),
					width / 21 * 4,
					width / 21 * 4);
			tv_title.setText(((ExhibitionMainUnit)list.get(position)).getCatName());
		}
		else if(list.get(position) instanceof PestMainUnit)
		{
			adapter = new ExperDetailGVAdapter(
					context,
					((PestMainUnit)list.get(position)).getPicturelist(),
					width / 21 * 4,
					width / 7);
			tv_title.setText(((PestMainUnit)list.get(position)).getCatName());
		}
		else if(list.get(position) instanceof VideoMainUnit)
		{
			adapter = new ExperDetailGVAdapter(
					context,
					((VideoMainUnit)list.get(position)).getPicturelist(),
					width / 21 * 4,
					width / 7);
			tv_title.setText(((VideoMainUnit)list.get(position)).getCatName());
		}
		gridView.setAdapter(adapter);
		// position is the outer row and location is the picture index inside that row's list. The
		// item type is checked again at tap time against the current list contents.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view,
					int location, long id)
			{
				Bundle bundle = new Bundle();
				if(list.get(position) instanceof ExhibitionMainUnit)
				{
					bundle.putString("id", ((ExhibitionMainUnit)list.get(position)).getPicturelist().get(location).getId());
					new IntentToOther(context, ExhibitionLandscapeDetailActivity.class, bundle);
				}
				else if(list.get(position) instanceof PestMainUnit)
				{
					bundle.putString("id", ((PestMainUnit)list.get(position)).getPicturelist().get(location).getId());
					new IntentToOther(context, PestDetailLandscapeActivity.class, bundle);
				}
				else if(list.get(position) instanceof VideoMainUnit)
				{
					bundle.putString("id", ((VideoMainUnit)list.get(position)).getPicturelist().get(location).getId());
					// Video details also receive the picture's vid next to its id.
					bundle.putString("vid", ((VideoMainUnit)list.get(position)).getPicturelist().get(location).getVid());
					new IntentToOther(context, VideoDesLandscapeActivity.class, bundle);
				}
			}
		});
		// The row position is captured as final, so the listener reports the row this view was
		// built for.
		rl_more.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(null != onItemTitleClickListener)
					onItemTitleClickListener.onTitleClick(position);
			}
		});
		return view;
	}

	public void setOnItemTitleClickListener(OnItemTitleClickListener onItemTitleClickListener)
	{
		this.onItemTitleClickListener = onItemTitleClickListener;
	}
	
	/**
	 * Callback for taps on a row's "more" area. It receives the outer row position.
	 */
	public interface OnItemTitleClickListener
	{
		public void onTitleClick(int position);
	}
}
