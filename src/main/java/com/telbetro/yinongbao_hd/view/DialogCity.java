/*
 * Two-column region picker: the left list shows provinces and the right list shows the cities of
 * the province last tapped. listCity must line up index for index with listProvince. Taps only
 * record the province, city and city id in fields. Submit does nothing until the caller attaches a
 * listener through setSumbitClick and reads the getters, while cancel dismisses the dialog.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.TextAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 地区选择对话框
 */
public class DialogCity extends Dialog {

	private ListView					pListView;
	private TextAdapter					cAdapter;
	private ListView					cListView;
	private TextView					tv_parent;
	private TextView					tv_children;
	private TextAdapter					aAdapter;
	private Button						btn_submit;
	private Button						btn_cancel;
	private Context						context;
	/**
	 * type and position are stored only for the caller; nothing in this class reads them.
	 */
	private int							type		= 0;
	private int							position	= 0;
	/**
	 * 省份数据
	 */
	private List<HashMap<String, String>>	listProvince;
	/**
	 * 各省份对应的城市数据
	 */
	private List<LinkedList<HashMap<String, String>>>	listCity;

	/**
	 * 当前选中省份的城市列表
	 */
	private LinkedList<HashMap<String, String>>	curList;
	private String						province;
	private String						city;
	/**
	 * Id of the chosen city; it is reset to empty whenever a new province is tapped.
	 */
	private String						childId		= "";

	public DialogCity(Context context, int theme, List<HashMap<String, String>> listProvince,
			List<LinkedList<HashMap<String, String>>> listCity) {
		super(context, theme);
		this.context = context;
		setContentView(R.layout.dialog_info_crop);
		this.listProvince = listProvince;
		this.listCity=listCity;
		// curList backs the right-hand adapter, so it must be changed in place and never replaced.
		curList = new LinkedList<HashMap<String,String>>();
	
		tv_parent = (TextView) findViewById(R.id.tv_parent);
		tv_children = (TextView) findViewById(R.id.tv_children);
		pListView = (ListView) findViewById(R.id.list_type_parent);
		cListView = (ListView) findViewById(R.id.list_type_children);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		tv_parent.setText(context.getString(R.string.dialog_tab_province));
		tv_children.setText(context.getString(R.string.dialog_tab_city));
		initListView();

	}

	/**
	 * 设置标题
	 * 
	 * @param l_title
	 * @param r_title
	 */
	public void setTitle(String l_title, String r_title) {
		tv_parent.setText(l_title);
		tv_children.setText(r_title);
	}

	private void initListView() {
		cAdapter = new TextAdapter(context, listProvince, R.drawable.bg_exhibition_type_c, R.drawable.bg_exhibition_type_c,
				0);
		cAdapter.setTextSize(14);
		cAdapter.setTextColor(getContext().getResources().getColor(R.color.blue));
		cAdapter.setColor(0xffffffff);
		cAdapter.setSelectedPositionNoNotify(0);
		pListView.setAdapter(cAdapter);
		// Preloads the first province's cities and title so getProvince is non-null before any
		// tap. With an empty listCity, curList stays empty and province stays null.
		if(listCity.size()>0){
			curList.addAll(listCity.get(0));
			province = listProvince.get(0).get("title");
		}
		aAdapter = new TextAdapter(context, curList, R.drawable.bg_exhibition_type_c, R.drawable.bg_exhibition_type_c,
				0);
		aAdapter.setTextSize(14);
		aAdapter.setTextColor(getContext().getResources().getColor(R.color.blue));
		aAdapter.setColor(0xffffffff);
		cListView.setAdapter(aAdapter);
		cAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				province=listProvince.get(position).get("title");
				// Switching province drops any earlier city choice, so getCity is null and
				// getChildId is empty until a city is tapped.
				city=null;
				childId="";
				// Refilling the same list object that aAdapter holds lets notifyDataSetChanged
				// redraw the city column.
				curList.clear();
				curList.addAll(listCity.get(position));
				aAdapter.notifyDataSetChanged();
			
				
			}
		});
		aAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				city=curList.get(position).get("title");
				// An entry without an id leaves childId unchanged, so it can still hold the id of
				// a city tapped earlier in the same province.
				if(curList.get(position).get("id")!=null){
					childId=curList.get(position).get("id");
				}
				
			}
		});
		
		
	}



	public String getChildId() {
		return childId;
	}

	public void setChildId(String childId) {
		this.childId = childId;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Only the caller's listener handles submit; it must read the getters and dismiss the dialog
	 * itself.
	 */
	public void setSumbitClick(android.view.View.OnClickListener onClickListener) {
		btn_submit.setOnClickListener(onClickListener);
	}
}
