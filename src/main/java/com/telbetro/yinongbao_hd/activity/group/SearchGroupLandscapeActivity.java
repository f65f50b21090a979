/*
 * Searches groups by keyword and shows the results in a two-column grid with pull-to-refresh
 * paging. A keyword comes from the launching intent's search extra or from the search field's IME
 * action. Every new search resets pageCount to 1 and goes through getData, which starts a
 * GetDataTask only if none is running and a network is available. The task clears the shared
 * list_data on page 1, appends each fetched page to it and hands the whole list to the adapter, so
 * the grid shows every page loaded so far. Tapping a group opens its detail screen with the group
 * id passed as fid.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.group.GroupListAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.MyGroupUnit;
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

public class SearchGroupLandscapeActivity extends Activity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private TextView tv_back;
	private TextView tv_title;
	private GridView gridview;
	private GroupListAdapter adapter;// 小组列表适配器
	private ArrayList<MyGroupUnit> list_data;
	private DisplayMetrics dm;
	private ProgressDialog pd;
	/**
	 * Page to request next; 1 means a new search that clears the list first.
	 */
	private int pageCount;
	private GetDataTask getDataTask;
	private PullToRefreshView pullview;
	/**
	 * Keyword from the intent. It is used for the first request and then blanked, so that later
	 * requests read the search field instead.
	 */
	private String mypreEdit;
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_landscape_search);
		pageCount = 1;
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));

		list_data = new ArrayList<MyGroupUnit>();
		try {
			mypreEdit = getIntent().getStringExtra("search");
			Log.v("ms", "SearchGroupLandscapeActivity-->mypreEdit==" + mypreEdit);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This fetch runs before the views exist. onPreExecute then reads only mypreEdit, because
		// it is non-blank here, so the still-null search field is not touched.
		if (!comFunction.isNullorSpace(mypreEdit))
			getData();

		initHeader();
		initBodyer();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		mEditText = (EditText) findViewById(R.id.edt_landscape_search);

		tv_title.setText(getString(R.string.tv_header_group));

		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SearchGroupLandscapeActivity.this.finish();
			}
		});
	}

	private void initBodyer() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		gridview = (GridView) findViewById(R.id.grid_exper);

		adapter = new GroupListAdapter(this, dm.widthPixels / 10);
		gridview.setAdapter(adapter);
		gridview.setNumColumns(2);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String itemid = adapter.getItem(arg2).id;
				Bundle bundle = new Bundle();
				bundle.putString("fid", itemid);
				new IntentToOther(SearchGroupLandscapeActivity.this,
						GroupInductionLandscapeActivity.class, bundle);
			}
		});

		// When onCreate has already started a task, this second getData finds getDataTask still
		// set and does nothing, because the task cannot finish before onCreate returns. Blanking
		// mypreEdit afterwards makes later requests use the field text.
		if (mypreEdit != null) {
			pageCount = 1;
			getData();
			mEditText.setText(mypreEdit);
			mypreEdit = "";
		}
		mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pageCount = 1;
					getData();
				}
				// Returning false lets the editor's default action handling continue.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Any click routed to this listener starts a fresh search from page 1.
		pageCount = 1;
		getData();
	}

	/**
	 * 访问服务器，取数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	// ------------ 刷新加载 -------------\\

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// The refresh indicator is closed right away; onPostExecute closes it again when the data
		// arrives.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances only when a request will actually start, so a blocked load does not
		// skip a page. For example, with page 2 loaded and no task running, page 3 is requested.
		if (getDataTask == null && comFunction.isWiFi_3G(this))
			pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

	// -----------------------------------\\

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Page 1 means a new search, so earlier results are dropped before the request is
			// sent.
			if (pageCount == 1) {
				list_data.clear();
			}

			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			// The intent keyword wins while it is set. Once initBodyer blanks it, the field text
			// is sent instead.
			if (!comFunction.isNullorSpace(mypreEdit)) {
				paramsList.add(new BasicNameValuePair("keyword", mypreEdit));
			} else {
				paramsList.add(new BasicNameValuePair("keyword", mEditText
						.getText().toString()));// 加入关键词列表
			}
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));// 加入分页信息
		}

		/**
		 * 返回数字代表此次请求取得的数据条数，无数据时为null
		 */
		@Override
		protected Integer doInBackground(Void... arg0) {
			// Returns null when there is no response, no JSON object or no data array. Otherwise
			// it returns the number of items received, which is 0 when the server reports failure.
			Integer integer = null;
			String requery = comFunction.getDataFromServer("get_group_hot",
					paramsList, SearchGroupLandscapeActivity.this);
			System.out.println("requery: " + requery);
			int len = 0;
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null) {
						return integer;
					} else {
						code = jobj.getString("code");
						message = jobj.getString("message");

						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_questions = jobj.optJSONArray("data");
							if (jArray_questions == null) {
								return integer;
							} else {
								len = jArray_questions.length();
								for (int i = 0; i < len; i++) {
									JSONObject object = jArray_questions
											.optJSONObject(i);

									MyGroupUnit group = new MyGroupUnit(object);
									// Items are appended to list_data on the background thread;
									// onPostExecute then passes the whole list to the adapter.
									list_data.add(group);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// After a parse error, the count is however many items were read before it, which
				// is often 0.
				integer = len;
			}

			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so that the next getData call can start a new task.
			getDataTask = null;

			// message is set only after code, so a non-null message means code has been read.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter is refilled with every page loaded so far, not just the page
					// that just arrived.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					if (result != null && result == 0) {
					}

					gridview.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message,
							SearchGroupLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						SearchGroupLandscapeActivity.this);
			}

			pullview.onHeaderRefreshComplete();

			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
