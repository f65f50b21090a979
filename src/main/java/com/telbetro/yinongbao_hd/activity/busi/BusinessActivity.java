/*
 * Shows a searchable, paged list of companies that can be narrowed by area, industry and type;
 * tapping a row opens that company's detail screen. On start, GetFiltrateTask fetches the three
 * option lists, builds the menu popup and the option popups, and then triggers the first
 * GetDataTask. Searches, option choices and pull refreshes reset or advance pageCount and call
 * getData, which runs one GetDataTask at a time. Rows accumulate in list_data across pages and are
 * copied into list_bak, the list the adapter shows and onItemClick reads.
 */
package com.telbetro.yinongbao_hd.activity.busi;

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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperFiltrateUnit;
import com.telbetro.yinongbao_hd.view.PopExhibitionCompany;
import com.telbetro.yinongbao_hd.view.PopExperFiltrate;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.view.PullToRefreshView.OnFooterRefreshListener;
import com.telbetro.yinongbao_hd.view.PullToRefreshView.OnHeaderRefreshListener;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找企业
 * 
 */

public class BusinessActivity extends Activity implements
		android.view.View.OnClickListener, OnItemClickListener,
		OnHeaderRefreshListener, OnFooterRefreshListener {

	private TextView tv_title, tv_view;
	private TextView tv_back;

	private EditText edt_search;
	/**
	 * Placeholder until initBodyer sets it from the screen height.
	 */
	private int poupwidth = 100;
	private PopExhibitionCompany titlePopup;
	private PopExperFiltrate areaPop, flagPop, typePop;

	/**
	 * Selected option ids sent with every GetDataTask; choosing the leading option of a popup puts
	 * them back to the leading entry's empty id.
	 */
	private String area = "";
	private String hangye = "";
	private String type = "";
	/**
	 * Page the next GetDataTask requests. A value of 1 makes that task clear list_data before
	 * requesting.
	 */
	private int pageCount = 1;
	private List<ExperFiltrateUnit> list_area, list_hangye, list_type;
	/**
	 * The same list object the adapter holds, so its indexes always match the rows on screen.
	 */
	private List<Busi> list_bak;
	/**
	 * Rows gathered by GetDataTask across pages; they reach the adapter only in onPostExecute on
	 * the main thread.
	 */
	private List<Busi> list_data;
	/**
	 * Non-null while the task runs. Each task's onPostExecute resets its own field, which lets the
	 * next request start.
	 */
	private GetDataTask getDataTask;
	private GetFiltrateTask getFiltrateTask;
	private PullToRefreshView pullview;
	private ListView listView;
	private DisplayMetrics dm;
	/**
	 * Measured height of the first menu button, used to push the second and third option popups
	 * down.
	 */
	private int height;
	/**
	 * Stays above 0 once height is measured, so only the first button built is measured.
	 */
	private int time = 0;
	private BusiAdapter adapter;
	
	
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		// The lists must exist before initBodyer hands list_bak to the adapter. The views and the
		// dialog must exist before getFiltrate starts the task that uses them.
		list_area = new ArrayList<ExperFiltrateUnit>();
		list_hangye = new ArrayList<ExperFiltrateUnit>();
		list_type = new ArrayList<ExperFiltrateUnit>();
		list_bak = new ArrayList<Busi>();
		list_data = new ArrayList<Busi>();
		initHeader();
		initBodyer();
		getFiltrate();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_view = (TextView) findViewById(R.id.tv_landscape_view);
		tv_view.setVisibility(View.VISIBLE);
		tv_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// titlePopup stays null until the option lists load successfully, so taps before
				// then, or after a failed load, do nothing.
				if (titlePopup != null) {
					titlePopup.showPopupAsDropDown(tv_view, 0, 0);
				}
			}
		});
		tv_title.setText(getString(R.string.tv_main_btn_busi));
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusinessActivity.this.finish();
			}
		});
	}

	/**
	 * 初始化
	 */
	private void initBodyer() {
		// A fifth of the screen height, e.g. 160 on an 800-pixel-high screen. It is passed to the
		// popup constructors and used as the x offset of the option popups.
		poupwidth = dm.heightPixels / 5;

		edt_search = (EditText) findViewById(R.id.edt_landscape_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true);
		listView = (ListView) findViewById(R.id.gridview_busi);
		listView
				.setSelector(new ColorDrawable(Color.WHITE));
		adapter = new BusiAdapter(this, list_bak, dm.widthPixels);
		listView.setAdapter(adapter);
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A search restarts at page 1 so earlier results are dropped. Returning false
				// leaves the editor's default handling of the action in place.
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
	 * Starts a GetDataTask only when a network is present and no task is running. Otherwise
	 * nothing is sent, including when a task is still in flight: pageCount 3 after a pull-up then
	 * falls back to 2.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}
		} else
			comFunction
					.toastMsg(getString(R.string.toast_net_link), BusinessActivity.this);
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
	}

	/**
	 * If a filter task is already running, this does nothing. Without a network, it only shows a
	 * toast, so neither popups nor the first page are loaded.
	 */
	private void getFiltrate() {
		if (comFunction.isWiFi_3G(this)) {
			if (getFiltrateTask == null) {
				getFiltrateTask = new GetFiltrateTask();
				getFiltrateTask.execute();
			}
		} else
			comFunction
					.toastMsg(getString(R.string.toast_net_link), BusinessActivity.this);
	}
	
	/**
	 * 筛选条件数据
	 */
	private List<Button> getViewData() {
		// The menu buttons are in the same order as the popups their clicks open: 0 area, 1
		// industry, 2 type.
		String[] string_view = { "按地区", "按行业", "按类型" };
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < string_view.length; i++) {
			Button btn = new Button(this);
			btn.setTextSize(17.f);
			btn.setText(string_view[i]);
			btn.setBackgroundColor(getResources().getColor(R.color.gray1));
			// 设置位图的位置
			btn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.hgj_arrow_right, 0);
			btn.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			// Measuring happens before the button is attached, through comFunction.getViewHeight,
			// because getHeight is still 0 at this point.
			if (time == 0) {
				height = comFunction.getViewHeight(btn);
				time++;
			}
			Log.v("ms", btn.getHeight() + "");
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each option popup is pushed down by one more button height; with a 60-pixel
					// button, the offsets are 0, 60 and 120.
					if (pos == 0) {
						areaPop.showPopupAsDropDown(tv_view, poupwidth, 0);
					} else if (pos == 1) {
						flagPop.showPopupAsDropDown(tv_view, poupwidth, height);
					} else if (pos == 2) {
						typePop.showPopupAsDropDown(tv_view, poupwidth,
								height * 2);
					}

				}
			});
			list.add(btn);
		}
		return list;
	}

	/**
	 * Builds one button per entry of list_area, in order, so it must run after GetFiltrateTask has
	 * filled that list. An empty list gives no buttons.
	 */
	private List<Button> getArea() {
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < list_area.size(); i++) {
			Button btn = new Button(this);
			btn.setTextSize(17.f);
			btn.setText(list_area.get(i).getName());
			btn.setBackgroundResource(0);
			btn.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Index 0 is the leading entry GetFiltrateTask inserts with an empty id, so
					// choosing it clears the area choice; any other index takes that option's id.
					// Paging restarts at 1 so results for the old choice are dropped.
					if (pos == 0)
						area = "";
					else
						area = list_area.get(pos).getId();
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

	/**
	 * Same pattern as getArea, built from list_hangye and setting hangye.
	 */
	private List<Button> getFlag() {
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < list_hangye.size(); i++) {
			Button btn = new Button(this);
			btn.setTextSize(17.f);
			btn.setText(list_hangye.get(i).getName());
			btn.setBackgroundResource(0);
			btn.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pos == 0) {
						hangye = "";
					} else
						hangye = list_hangye.get(pos).getId();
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

	/**
	 * Same pattern as getArea, built from list_type and setting type.
	 */
	private List<Button> getType() {
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < list_type.size(); i++) {
			Button btn = new Button(this);
			btn.setTextSize(17.f);
			btn.setText(list_type.get(i).getName());
			btn.setBackgroundResource(0);
			btn.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pos == 0) {
						type = "";
					} else
						type = list_type.get(pos).getId();
					typePop.showPopupWindow();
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
	public void onClick(View v) {
	}

	/**
	 * Loads the three option lists, appending to list_area, list_hangye and list_type without
	 * clearing them.
	 */
	private class GetFiltrateTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj, jobj_data;
		private JSONArray jArray_area, jArray_flag, jArray_type;
		private List<NameValuePair> paramsList;
		/**
		 * message stays null when there is no response or parsing fails before it is read;
		 * onPostExecute uses this to tell a network failure from a server error. code is read
		 * first, so it is set whenever message is.
		 */
		private String code, message = null;

		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(
					getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
		}

		/**
		 * Parsing is nested: industries are read only after areas parse, and types only after
		 * industries. A JSONException therefore stops at the failing key and leaves the lists
		 * filled up to that point. Each list starts with a leading all entry with an empty id,
		 * ahead of the server's entries.
		 */
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(
					"company_search_suoyin", paramsList, BusinessActivity.this);

			if (requery != null) {

				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");

						if (code.equals(HttpCode.SERVICE_SUCCESS)) {

							jobj_data = new JSONObject(jobj.getString("data"));

							if (jobj_data != null) {
								jArray_area = new JSONArray(jobj_data
										.getString("area"));
								if (jArray_area != null) {
									ExperFiltrateUnit unit = new ExperFiltrateUnit();
									unit.setId("");
									unit.setName("全部");
									list_area.add(unit);
									for (int i = 0; i < jArray_area.length(); i++) {
										unit = new ExperFiltrateUnit();
										unit.setId(jArray_area.getJSONObject(i)
												.getString("aid"));
										unit.setName(jArray_area
												.getJSONObject(i).getString(
														"name"));
										list_area.add(unit);
									}

									jArray_flag = new JSONArray(jobj_data
											.getString("hangye"));
									if (jArray_flag != null) {
										ExperFiltrateUnit unit_flag = new ExperFiltrateUnit();
										unit_flag.setId("");
										unit_flag.setName("全部");
										list_hangye.add(unit_flag);
										for (int i = 0; i < jArray_flag
												.length(); i++) {
											unit_flag = new ExperFiltrateUnit();
											unit_flag.setId(jArray_flag
													.getJSONObject(i)
													.getString("hid"));
											unit_flag.setName(jArray_flag
													.getJSONObject(i)
													.getString("name"));
											list_hangye.add(unit_flag);
										}

										jArray_type = new JSONArray(jobj_data
												.getString("type"));
										if (jArray_type != null) {
											ExperFiltrateUnit unit_type = new ExperFiltrateUnit();
											unit_type.setId("");
											unit_type.setName("全部");
											list_type.add(unit_type);
											for (int i = 0; i < jArray_type
													.length(); i++) {
												unit_type = new ExperFiltrateUnit();
												unit_type.setId(jArray_type
														.getJSONObject(i)
														.getString("tid"));
												unit_type.setName(jArray_type
														.getJSONObject(i)
														.getString("name"));
												list_type.add(unit_type);
											}
										}
									}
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
			// Cleared first so a later getFiltrate can start a new task.
			getFiltrateTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					
					// Popups are built here, on the main thread, from the filled lists. The type
					// popup is a third of the screen height; the others are half.
					titlePopup = new PopExhibitionCompany(BusinessActivity.this,
							getViewData(), tv_view, poupwidth,
							dm.heightPixels / 2);
					areaPop = new PopExperFiltrate(BusinessActivity.this,
							getArea(), tv_view, poupwidth, dm.heightPixels / 2);
					flagPop = new PopExperFiltrate(BusinessActivity.this,
							getFlag(), tv_view, poupwidth, dm.heightPixels / 2);
					typePop = new PopExperFiltrate(BusinessActivity.this,
							getType(), tv_view, poupwidth, dm.heightPixels / 3);

				} else
					comFunction.toastMsg(message, BusinessActivity.this);
			} else
				comFunction.toastMsg(
						getString(R.string.toast_net_link), BusinessActivity.this);
			// Runs whatever the outcome, so the first company page always follows this request.
			// That GetDataTask also dismisses the dialog shown in onPreExecute.
			getData();
			super.onPostExecute(result);
		}
	}

	
	/**
	 * Fetches one page of companies for the current keyword, page and options, and refreshes the
	 * list.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private JSONArray jArray_data;
		private List<NameValuePair> paramsList;
		private String message = null, code;

		protected void onPreExecute() {
			super.onPreExecute();
			// Later pages append to list_data, so it holds every page loaded since the last reset
			// to page 1.
			if (pageCount == 1)
				list_data.clear();
			paramsList = new ArrayList<NameValuePair>();
			// Parameters are read here on the main thread, since views may not be touched from
			// doInBackground.
			paramsList.add(new BasicNameValuePair("keyword", edt_search
					.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
			paramsList.add(new BasicNameValuePair("area", area));
			paramsList.add(new BasicNameValuePair("hangye", hangye));
			paramsList.add(new BasicNameValuePair("type", type));

		}

		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_company_lists",
					paramsList, BusinessActivity.this);
			Log.i("jsonjson", "==>" + requery);
			if (requery != null) {

				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");

						if (code.equals(HttpCode.SERVICE_SUCCESS)) {

							jArray_data = new JSONArray(jobj
									.getString("data"));

							if (jArray_data != null) {

								// A JSONException in any row ends the loop; rows already added
								// stay in list_data.
								for (int i = 0; i < jArray_data.length(); i++) {
									Busi unit = new Busi();
									unit.setCid(jArray_data.getJSONObject(i)
											.getString("cid"));
									unit.setIntroduce(jArray_data
											.getJSONObject(i).getString(
													"introduce"));
									unit.setLogo(jArray_data.getJSONObject(i)
											.getString("logo"));
									unit.setName(jArray_data.getJSONObject(i)
											.getString("name"));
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
			// Cleared first so the next getData can start a task.
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter is emptied and refilled with every accumulated row: after two
					// pages of 10 rows each, it shows 20.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);

				} else {
					adapter.clearList();// 没有数据：不再显示上一次的结果
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					comFunction.toastMsg(message, BusinessActivity.this);
				}
			} else
				comFunction.toastMsg(
						getString(R.string.toast_net_link), BusinessActivity.this);

			// Dismisses the dialog left open by GetFiltrateTask, if it is still showing.
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		bundle.putString("id", list_bak.get(position).getCid());// 点的是显示着的行
		bundle.putString("company", list_bak.get(position).getName());
		new IntentToOther(this, ExhibitionLandscapeCompanyActivity.class,
				bundle);
	}

	/**
	 * Completes the refresh indicator at once, before the request returns. getData takes the page
	 * back if it sends nothing.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

	/**
	 * Pull-down restarts at page 1, so the accumulated rows are cleared when the task begins.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		pullview.onHeaderRefreshComplete();
	}
}
