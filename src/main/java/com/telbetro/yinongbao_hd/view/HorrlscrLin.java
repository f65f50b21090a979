/*
 * Horizontal strip that turns each adapter item into a child view once, instead of recycling rows
 * the way a list does.
 */
package com.telbetro.yinongbao_hd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telbetro.yinongbao_hd.adapter.ModuleAdAdapter;

public class HorrlscrLin extends LinearLayout {
	private ModuleAdAdapter adapter;
	private Context context;
	public HorrlscrLin(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * 将适配器中的每一项横向添加到布局中
	 */
	public void setAdapter(ModuleAdAdapter adapter) {
		this.adapter = adapter;
		for(int i=0;i<adapter.getCount();i++){
			// A null convertView and parent make the adapter build a fresh view for each item.
			// Existing children are not removed, so a second call appends after the first set.
			View view=adapter.getView(i, null, null);			
			view.setPadding(10, 0, 10, 0);
			this.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			        LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			this.addView(view, layoutParams);
		}
	}
}
