/*
 * Shows a paged two-column grid of experts that can be narrowed by keyword, area and field.
 * Start-up first runs GetFiltrateTask, which fetches the area and field menus and builds three
 * popups from them. Its onPostExecute then calls getData, so the first expert page loads whether
 * or not the menus arrived. Search, pull-down, pull-up and filter clicks all change the shared
 * keyword, area, flag and pageCount fields and then call getData, which runs at most one
 * GetDataTask at a time. GetDataTask clears the adapter before adding on page 1 and only adds on
 * later pages.
 */
package com.telbetro.yinongbao_hd.activity.expert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.exper.ExperLandscapeAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperFiltrateUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
import com.telbetro.yinongbao_hd.view.PopExhibitionCompany;
import com.telbetro.yinongbao_hd.view.PopExperFiltrate;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找专家：搜索、按地区/领域筛选、分页
 */
public class ExpertLandscapeMainActivity extends Activity implements
		AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private TextView tv_back, tv_title, tv_view;
	private EditText edt_search;
	private PullToRefreshView pullview;
	private GridView mGridView;
	private ExperLandscapeAdapter adapter;
	/**
	 * Backing list handed to the adapter at construction; onItemClick reads expert ids from it by
	 * grid position.
	 */
	private List<ExperUnit> list_bak;

	private PopExhibitionCompany titlePopup;// 筛选方式
	private PopExperFiltrate areaPop, flagPop;// 地区、领域
	/**
	 * Menu entries filled by GetFiltrateTask.readFiltrate, each list headed by a synthetic all
	 * entry with an empty id.
	 */
	private List<ExperFiltrateUnit> list_area, list_flag;
	/**
	 * Current filter state sent with every list request, where an empty string means no filter.
	 * area and flag hold the display names of the chosen entries, not their ids.
	 */
	private String area = "", flag = "", keyword = "";
	/**
	 * 1-based page of the last list request. Pull-up raises it before the request, and it is
	 * lowered again whenever that page is not shown, so it tracks the highest page loaded since
	 * the last reset to 1.
	 */
	private int pageCount = 1;
	/**
	 * Passed to every popup constructor and used as the x offset of the area and field popups. It
	 * is one fifth of the screen height, so a display 800 px tall gives 160.
	 */
	private int poupwidth;
	/**
	 * Measured height of the first filter-mode button; it lowers the field popup by one button
	 * height relative to the area popup.
	 */
	private int btnHeight;

	/**
	 * Non-null only while a list request is running; getData uses it to refuse a second concurrent
	 * request.
	 */
	private GetDataTask getDataTask;
	private GetFiltrateTask getFiltrateTask;
	private sPreferences iSPreferences;
	/**
	 * Shared by both tasks; each shows it in onPreExecute, but only GetDataTask dismisses it.
	 */
	private ProgressDialog pd;
	private DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_landscape_main);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iSPreferences = new sPreferences(this);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		list_bak = new ArrayList<ExperUnit>();
		list_area = new ArrayList<ExperFiltrateUnit>();
		list_flag = new ArrayList<ExperFiltrateUnit>();
		initHeader();
		initBodyer();
		getFiltrate();// 获取筛选条件，完成后加载专家
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_title.setText(getString(R.string.tv_header_exper));
		tv_view = (TextView) findViewById(R.id.tv_landscape_view);
		tv_view.setVisibility(View.VISIBLE);
		tv_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The filter-mode popup exists only after GetFiltrateTask succeeded, so a tap
				// before that, or after a failed menu load, does nothing.
				if (titlePopup != null) {
					titlePopup.showPopupAsDropDown(tv_view, 0, 0);
				}
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		poupwidth = dm.heightPixels / 5;
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		// Pull-up paging is on; onFooterRefresh requests the next page.
		pullview.setHasMore(true);
		mGridView = (GridView) findViewById(R.id.gridview_exper);
		mGridView.setNumColumns(2);
		adapter = new ExperLandscapeAdapter(this, list_bak, dm.widthPixels);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search action starts over from page 1 with the trimmed text and keeps the
				// area and flag filters. Returning false lets the editor continue its default
				// handling of the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					keyword = edt_search.getText().toString().trim();
					pageCount = 1;
					getData();
				}
				return false;
			}
		});
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
	}

	/**
	 * Starts a list request for the current pageCount unless the device is offline or a request is
	 * already running. In either of those cases nothing is fetched, so a page number raised by
	 * pull-up is handed back. For example, pulling up at page 2 while a request runs sets
	 * pageCount to 3, and this returns it to 2.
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
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
	}

	/**
	 * When offline only a toast is shown. Since getData is reached at start-up only through
	 * GetFiltrateTask, no expert page loads in that case.
	 */
	private void getFiltrate() {
		if (comFunction.isWiFi_3G(this)) {
			if (getFiltrateTask == null) {
				getFiltrateTask = new GetFiltrateTask();
				getFiltrateTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * 筛选方式：按地区、按领域
	 */
	private List<Button> getViewData() {
		// Index 0 opens the area popup and index 1 the field popup, so the order of these labels
		// must match that mapping in the click handler.
		String[] string_view = { "按地区", "按领域" };
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < string_view.length; i++) {
			Button btn = new Button(this);
			btn.setTextSize(17f);
			btn.setText(string_view[i]);
			btn.setBackgroundColor(getResources().getColor(R.color.gray1));
			btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hgj_arrow_right, 0);
			btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			if (i == 0) {
				// Measured once from the first button; every button gets the same text size and
				// layout params.
				btnHeight = comFunction.getViewHeight(btn);
			}
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pos == 0) {
						// Both popups are offset poupwidth to the right of tv_view, and the field
						// popup is lowered by btnHeight, the height of one mode button.
						areaPop.showPopupAsDropDown(tv_view, poupwidth, 0);
					} else {
						flagPop.showPopupAsDropDown(tv_view, poupwidth, btnHeight);
					}
				}
			});
			list.add(btn);
		}
		return list;
	}

	/**
	 * 筛选项：第一项为“全部”
	 */
	private List<Button> getFiltrateButtons(final List<ExperFiltrateUnit> units, final boolean isArea) {
		// Builds one button per menu entry, in list order. A click stores the entry's name in area
		// or flag, or an empty string for index 0 (the all entry). It then calls showPopupWindow
		// on that filter popup and on titlePopup and reloads from page 1. For example, with
		// entries all, A and B, tapping B sends area=B.
		List<Button> list = new ArrayList<Button>();
		for (int i = 0; i < units.size(); i++) {
			Button btn = new Button(this);
			btn.setTextSize(17f);
			btn.setText(units.get(i).getName());
			btn.setBackgroundResource(0);
			btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			final int pos = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String value = pos == 0 ? "" : units.get(pos).getName();
					if (isArea) {
						area = value;
						areaPop.showPopupWindow();
					} else {
						flag = value;
						flagPop.showPopupWindow();
					}
					titlePopup.showPopupWindow();
					// A new filter invalidates paging, so the list restarts at page 1.
					pageCount = 1;
					getData();
				}
			});
			list.add(btn);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		// Passes the tapped expert's id to the detail screen; position indexes list_bak.
		bundle.putString("id", list_bak.get(position).getId());
		new IntentToOther(this, ExperLandscapeDetailActivity.class, bundle);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Header pull reloads page 1. The pull view is marked complete at once, not when the
		// request finishes.
		pageCount = 1;
		getData();
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page is advanced first so GetDataTask snapshots the new value; getData or
		// onPostExecute lowers it again if that page does not arrive.
		pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

	/**
	 * 专家列表
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * message stays null unless the response parsed at least as far as its message field;
		 * onPostExecute treats null as a network failure.
		 */
		private String message = null, code;
		private JSONObject jobj;
		private List<NameValuePair> paramsList;
		private List<ExperUnit> list_data;
		/**
		 * Copy of pageCount taken in onPreExecute, so later pulls cannot change how this result is
		 * merged.
		 */
		private int page;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			page = pageCount;
			list_data = new ArrayList<ExperUnit>();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("keyword", keyword));
			paramsList.add(new BasicNameValuePair("page", "" + page));
			paramsList.add(new BasicNameValuePair("area", area));
			paramsList.add(new BasicNameValuePair("flag", flag));
			// The user id comes from the memberId preference.
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_wen_expert_list",
					paramsList, ExpertLandscapeMainActivity.this);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// Items are read only on the success code. A JSONException part way through
					// keeps the items read so far and leaves code and message set, so the success
					// branch still shows them.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONArray jArray = new JSONArray(jobj.getString("data"));
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject item = jArray.getJSONObject(i);
							ExperUnit unit = new ExperUnit();
							unit.setId(item.getString("id"));
							unit.setName(item.getString("name"));
							unit.setAvatar(item.getString("avatar"));
							unit.setCompany(item.getString("company"));
							unit.setPosition(item.getString("position"));
							unit.setMobile(item.getString("mobile"));
							unit.setGroupname(item.getString("groupname"));
							unit.setSkill(item.getString("skill"));
							list_data.add(unit);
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
			// Cleared first so the next getData can start a request.
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Page 1 clears the adapter before adding; later pages only add.
					if (page == 1) {
						adapter.clearList();
					}
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				} else {
					if (page == 1) {// 没有符合条件的专家
						adapter.clearList();
						adapter.notifyDataSetChanged();
					} else {// 没有更多
						pageCount--;
					}
					comFunction.toastMsg(message, ExpertLandscapeMainActivity.this);
				}
			} else {
				// With no usable reply, the pulled-up page is undone so the next pull asks for the
				// same page again.
				if (page > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), ExpertLandscapeMainActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 筛选条件：地区、领域
	 */
	private class GetFiltrateTask extends AsyncTask<Void, Void, Void> {
		private String message = null, code;
		private JSONObject jobj;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The menu request sends no parameters.
			paramsList = new ArrayList<NameValuePair>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_wen_expert_menu",
					paramsList, ExpertLandscapeMainActivity.this);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONObject jobj_data = new JSONObject(jobj.getString("data"));
						// Area entries take their id from key id, and field entries from key fid.
						readFiltrate(new JSONArray(jobj_data.getString("area")), "id", list_area);
						readFiltrate(new JSONArray(jobj_data.getString("flag")), "fid", list_flag);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Prepends an all entry with an empty id, then adds one entry per JSON object. A server
		 * array of n items therefore yields n+1 entries, and button index 0 always means no
		 * filter.
		 */
		private void readFiltrate(JSONArray jArray, String idKey, List<ExperFiltrateUnit> list)
				throws JSONException {
			ExperFiltrateUnit all = new ExperFiltrateUnit();
			all.setId("");
			all.setName("全部");
			list.add(all);
			for (int i = 0; i < jArray.length(); i++) {
				ExperFiltrateUnit unit = new ExperFiltrateUnit();
				unit.setId(jArray.getJSONObject(i).getString(idKey));
				unit.setName(jArray.getJSONObject(i).getString("name"));
				list.add(unit);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before anything else so a later getFiltrate call can start a new request.
			getFiltrateTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Popups are built only on success. On failure they stay null, and the header
					// tap guarded in initHeader does nothing.
					titlePopup = new PopExhibitionCompany(ExpertLandscapeMainActivity.this,
							getViewData(), tv_view, poupwidth, dm.heightPixels / 2);
					areaPop = new PopExperFiltrate(ExpertLandscapeMainActivity.this,
							getFiltrateButtons(list_area, true), tv_view, poupwidth, dm.heightPixels / 2);
					flagPop = new PopExperFiltrate(ExpertLandscapeMainActivity.this,
							getFiltrateButtons(list_flag, false), tv_view, poupwidth, dm.heightPixels / 2);
				} else {
					comFunction.toastMsg(message, ExpertLandscapeMainActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExpertLandscapeMainActivity.this);
			}
			// The list load starts whatever the outcome, unfiltered when the menus failed. pd,
			// shown by this task, is left for that GetDataTask to dismiss.
			getData();
			super.onPostExecute(result);
		}
	}
}
