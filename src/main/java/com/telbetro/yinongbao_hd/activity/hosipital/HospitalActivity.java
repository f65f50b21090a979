/*
 * Shows a searchable, filterable, paged list of hospitals and opens a hospital's detail screen on
 * tap. Loading runs in two steps. On create, GetFiltrateTask fetches the area and crop filter
 * options and builds three popups: a menu whose two buttons open an area list and a crop list.
 * Only after that does it call getData for the first page. The keyword, area and flag fields are
 * sent with every page request. Each change to them, made through the search key or a filter
 * button, resets pageCount to 1, so the next task clears list_data before adding the new rows. The
 * adapter is then given the accumulated list.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperFiltrateUnit;
import com.telbetro.yinongbao_hd.view.PopExhibitionCompany;
import com.telbetro.yinongbao_hd.view.PopExperFiltrate;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener  {
	private ProgressDialog pd;
	private PullToRefreshView pullview;
	private GetDataTask getDataTask;
	private ListView listView;
	private HospitalAdapter adapter;

	private EditText edt_search;

	private PopExhibitionCompany titlePopup;// 弹出框
	private PopExperFiltrate areaPop, flagPop;
	private GetFiltrateTask getFiltrateTask;

	private List<ExperFiltrateUnit> list_area, list_flag;
	private DisplayMetrics dm;

	/**
	 * initBodyer overwrites this with one fifth of the screen height. For example, a 1200 px high
	 * screen gives 240. The value is used both as the popup width and as the x offset of the area
	 * and crop popups.
	 */
	private int poupwidth = 100;// PopupWindow的宽度，默认100

	/**
	 * Empty strings are sent until a filter entry other than the first is chosen.
	 */
	private String area = "", flag = "";
	private int pageCount = 1;

	/**
	 * The adapter is built with list_bak, and item clicks read from list_bak. Fetched rows collect
	 * in list_data and reach the adapter through setList.
	 */
	private List<Hospital> list_bak,list_data;
	
	private TextView tv_back,tv_title,tv_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		list_area = new ArrayList<ExperFiltrateUnit>();
		list_flag = new ArrayList<ExperFiltrateUnit>();
		list_bak = new ArrayList<Hospital>();
		list_data = new ArrayList<Hospital>();
		
		initHeader();
		initBodyer();
		getFiltrate();// 获取筛选列表
	}

	/**
	 * The menu labels, in order: by area and by crop. Index 0 opens the area popup and index 1
	 * opens the crop popup in getViewData.
	 */
	String[] string_view = { "按地区", "按作物" };

	/**
	 * 加载顶部页面
	 */
	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_view = (TextView) findViewById(R.id.tv_landscape_view);
		tv_view.setVisibility(View.VISIBLE);
		tv_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// titlePopup is built only after the filter request succeeds, so until then a tap
				// does nothing.
				if (titlePopup != null) {
					titlePopup.showPopupAsDropDown(tv_view, 0, 0);
				}

			}
		});
		
		tv_title.setText(getString(R.string.tv_header_hospital));
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HospitalActivity.this.finish();
			}
		});

	}

	/**
	 * 加载下面的listview
	 */
	private void initBodyer() {
		poupwidth = dm.heightPixels / 5;// 计算pop window宽度
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true);
		listView = (ListView) findViewById(R.id.gridview_hosi);
		listView.setSelector(new ColorDrawable(Color.WHITE));
		// The adapter also gets the screen width in pixels.
		adapter = new HospitalAdapter(this, list_bak,dm.widthPixels);
		listView.setAdapter(adapter);

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Only the search action reloads, starting again at page one with the current
				// keyword. Returning false leaves the key event to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pageCount = 1;
					getData();

				}
				return false;
			}
		});
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);

		listView.setOnItemClickListener(this);

	}

	/**
	 * 加载数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}

		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
		// Same rollback as a pull-up that sends no request. Here the footer indicator is ended by
		// onFooterRefresh instead.
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
	}

	/**
	 * 获取下拉列表
	 */
	private void getFiltrate() {
		// No page counter is involved, and a request already in flight is simply not repeated.
		if (comFunction.isWiFi_3G(this)) {
			if (getFiltrateTask == null) {
				getFiltrateTask = new GetFiltrateTask();
				getFiltrateTask.execute();
			}

		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private List<Button> getViewData() {
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < string_view.length; i++) {
			Button btn = new Button(this);
			btn.setTextSize(17f);
			btn.setText(string_view[i]);
			btn.setBackgroundColor(getResources().getColor(R.color.gray1));
			btn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.hgj_arrow_right, 0);
			btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			// The first button's height is measured once for the life of the activity, because
			// time is never reset. The crop popup then opens that many pixels lower, level with
			// the second button. For example, a 60 px button gives a y offset of 60.
			if (time == 0) {
				height = comFunction.getViewHeight(btn);
				time++;
			}
			Log.v("ms", "" + btn.getHeight());
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (pos == 0) {
						areaPop.showPopupAsDropDown(tv_view, poupwidth, 0);
					} else if (pos == 1) {
						flagPop.showPopupAsDropDown(tv_view, poupwidth, height);
					}
				}
			});
			list.add(btn);
		}
		return list;
	}
	
	private List<Button> getArea() {
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < list_area.size(); i++) {
			Button btn = new Button(this);
			btn.setTextSize(17f);
			btn.setText(list_area.get(i).getName());
			btn.setBackgroundResource(0);
			btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Entry 0 is the "all" item that GetFiltrateTask puts first, so choosing it
					// sends an empty area.
					if (pos == 0) {
						area = "";

					} else {
						area = list_area.get(pos).getName();
					}
					// Both the area popup and the menu get showPopupWindow before the reload.
					// Resetting to page one makes the new filter replace the list instead of
					// extending it.
					areaPop.showPopupWindow();
					titlePopup.showPopupWindow();
					pageCount = 1;
					getData();
				}
			});
			list.add(btn);
		}
		return list;
	}

	private List<Button> getFlag() {
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < list_flag.size(); i++) {
			Button btn = new Button(this);
			btn.setTextSize(17f);
			btn.setText(list_flag.get(i).getName());
			btn.setBackgroundResource(0);
			btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same rule as the area list: entry 0 is the "all" item and sends an empty
					// flag.
					if (pos == 0) {
						flag = "";
					} else {
						flag = list_flag.get(pos).getName();
					}
					flagPop.showPopupWindow();
					titlePopup.showPopupWindow();
					pageCount = 1;
					getData();
				}

			});
			list.add(btn);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Bundle bundle = new Bundle();
		// The hospital's mid and name are passed as the "mid" and "name" extras.
		bundle.putString("mid", list_bak.get(position).getMid());// 点的是显示着的行
		bundle.putString("name", list_bak.get(position).getName());
		new IntentToOther(this, HospitalDetailActivity.class, bundle);
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_data;
		private String message = null;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike the question list, no dialog is shown here. The dismiss in onPostExecute
			// covers the dialog that GetFiltrateTask left open.
			if (pageCount == 1) {
				list_data.clear();
			}
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("keyword", edt_search.getText()
					.toString().trim()));
			paramsList.add(new BasicNameValuePair("page", "" + pageCount));
			paramsList.add(new BasicNameValuePair("area", area));
			paramsList.add(new BasicNameValuePair("flag", flag));
			Log.i("aa", "==>ss" + area + ":" + flag);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(
					"mpublic_index", paramsList, HospitalActivity.this);
			Log.i("json", "==>" + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							// "data" is read as a string and parsed again as an array. Each object
							// must have introduce, logo, mid and name. A missing key throws
							// JSONException, which stops the loop but keeps the rows already
							// added.
							jArray_data = new JSONArray(jobj.getString("data"));
							if (jArray_data != null) {
							
								for (int i = 0; i < jArray_data.length(); i++) {
									Hospital unit = new Hospital();
									unit.setIntroduce(jArray_data.getJSONObject(i).getString("introduce"));
									unit.setLogo(jArray_data.getJSONObject(i).getString("logo"));
									unit.setMid(jArray_data.getJSONObject(i).getString("mid"));
									unit.setName(jArray_data.getJSONObject(i).getString("name"));
									list_data.add(unit);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				} else {
					// On page one list_data was just cleared, so the list empties. On later pages
					// the earlier pages are shown again unchanged.
					adapter.clearList();// 没有数据：不再显示上一次的结果
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					comFunction.toastMsg(message,
							HospitalActivity.this);
				}
			} else {
				comFunction.toastMsg(
						HospitalActivity.this
								.getString(R.string.toast_net_link),
						HospitalActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	private class GetFiltrateTask extends AsyncTask<Void, Void, Void> {
		private String code;
		private JSONObject jobj;
		private JSONObject jobj_data;
		private JSONArray jArray_area;
		private JSONArray jArray_flag;

		private String message = null;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getString(R.string.pd_data_link));
			// This dialog stays up through the first page load, because onPostExecute calls
			// getData and GetDataTask's onPostExecute dismisses it.
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(
					"get_mpublic_area", paramsList, HospitalActivity.this);
			try{
			 
			// A null response leaves message null, so onPostExecute shows the network toast.
			if (requery == null) {
				 Log.i("sss","==>");
			}else{
			jobj = new JSONObject(requery);
			if (jobj != null) {
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jobj_data = new JSONObject(jobj.getString("data"));
					if (jobj_data != null) {
						jArray_area = new JSONArray(jobj_data.getString("area"));
						if (jArray_area != null) {
							// An "all" entry with an empty id is put first in each list. This is
							// what the pos == 0 checks in getArea and getFlag rely on.
							ExperFiltrateUnit unit = new ExperFiltrateUnit();
							unit.setId("");
							unit.setName("全部");
							list_area.add(unit);
							for (int i = 0; i < jArray_area.length(); i++) {
								ExperFiltrateUnit unit1 = new ExperFiltrateUnit();
								unit1.setId(jArray_area.getJSONObject(i).getString(
										"id"));
								unit1.setName(jArray_area.getJSONObject(i).getString(
										"name"));
							
								list_area.add(unit1);
							}
							// The crop list is read only if the area array was read. Its ids come
							// from "fid" rather than "id".
							jArray_flag = new JSONArray(jobj_data.getString("flag"));
															if (jArray_flag != null) {
								ExperFiltrateUnit unit1 = new ExperFiltrateUnit();
								unit1.setId("");
								unit1.setName("全部");
								list_flag.add(unit1);
								for (int i = 0; i < jArray_flag.length(); i++) {
									ExperFiltrateUnit unit2 = new ExperFiltrateUnit();
									unit2.setId(jArray_flag.getJSONObject(i).getString(
											"fid"));
									unit2.setName(jArray_flag.getJSONObject(i).getString(
											"name"));
									list_flag.add(unit2);
								}
							}
							
						}
					}
				}
			}
			}}
			catch(JSONException e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getFiltrateTask = null;
			if (message != null) {
				// The popups are created only on a success code, each one poupwidth wide and half
				// the screen height tall. On failure titlePopup stays null and the menu tap does
				// nothing.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					titlePopup = new PopExhibitionCompany(HospitalActivity.this,
							getViewData(), tv_view, poupwidth,dm.heightPixels/2);
					areaPop = new PopExperFiltrate(HospitalActivity.this,
							getArea(), tv_view, poupwidth,dm.heightPixels/2);
					flagPop = new PopExperFiltrate(HospitalActivity.this,
							getFlag(), tv_view, poupwidth,dm.heightPixels/2);
				} else {
					comFunction.toastMsg(message, HospitalActivity.this);
				}
			} else {
				comFunction.toastMsg(
						HospitalActivity.this
						.getString(R.string.toast_net_link),
						HospitalActivity.this);
			}
			// The first page is requested whatever the filter result, with the area and flag still
			// empty.
			getData();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * These two fields support getViewData's one-time button measurement: time counts measurements
	 * and height holds the measured pixels.
	 */
	private int time = 0;
	private int height;

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// The indicator is ended right after the request is started, not when the task finishes.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// If no request is sent, getData takes this increment back.
		pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
		
	}

}
