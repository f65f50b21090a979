/*
 * Lists enterprises page by page, each as a map holding id, title and the member's collect status,
 * and hands them to AddListAdapter. Loading follows one pattern: page 1 on start and on every
 * keyboard search, the next page on a footer pull, one GetDataTask at a time, and pageCount moved
 * back whenever a page is not fetched or comes back failed.
 */
package com.telbetro.yinongbao_hd.activity.exhibition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.AddListAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.view.PullToRefreshView.OnFooterRefreshListener;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加收藏的商铺
 */
public class AddShopActivity extends Activity implements OnFooterRefreshListener {
	private sPreferences sPreferences;
	private ProgressDialog pd;
	private TextView tvback, tv_title;
	private EditText edt_search;
	private PullToRefreshView pullview;
	private ListView listView;
	/**
	 * Each row is a map with keys id, title and status, filled in doInBackground.
	 */
	private List<HashMap<String, String>> list_data;
	private AddListAdapter adapter;
	/**
	 * Set while a request runs and reset in onPostExecute; it is the lock that keeps requests one
	 * at a time.
	 */
	private GetDataTask getDataTask;
	/**
	 * Next page to request, 1-based; the task reads it when it starts.
	 */
	private int pageCount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collect_video);
		sPreferences = new sPreferences(this);
		list_data = new ArrayList<HashMap<String, String>>();
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		initHeader();
		initView();
		getData();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_title.setText(getString(R.string.tv_header_addshop));
		findViewById(R.id.tv_landscape_view).setVisibility(View.GONE);
		findViewById(R.id.rl_bottom).setVisibility(View.GONE);
		tvback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		pullview.setHasRefresh(false);
		pullview.setHasMore(true);
		pullview.setOnFooterRefreshListener(this);
		adapter = new AddListAdapter(this, list_data, 0);
		listView.setAdapter(adapter);

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Searching resets to page 1 so the results replace the list.
					pageCount = 1;
					getData();
				}
				return false;
			}
		});
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Footer pulls during a running request only close the footer, leaving pageCount alone.
		if (getDataTask == null) {
			pageCount++;
			getData();
		}
		pullview.onFooterRefreshComplete();
	}

	private void getData() {
		// Falls through to the rollback below whenever the request is not started.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
		// Example: a footer pull raises pageCount from 1 to 2, the device is offline, so it
		// returns to 1.
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
	}

	/** 获取全部商铺及当前用户的收藏状态 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * code and message are only set when the reply is JSON with both fields.
		 */
		private String code, message = null;
		private List<NameValuePair> paramsList;
		private List<HashMap<String, String>> list_page = new ArrayList<HashMap<String, String>>();
		private int page;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The page is fixed at start, so onPostExecute rolls back or clears based on the page
			// that was really requested.
			page = pageCount;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("keyword", edt_search.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("page", page + ""));
			// area, hangye and type are sent empty; only keyword and page vary between requests.
			paramsList.add(new BasicNameValuePair("area", ""));
			paramsList.add(new BasicNameValuePair("hangye", ""));
			paramsList.add(new BasicNameValuePair("type", ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_company_lists", paramsList, AddShopActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONArray jArray = new JSONArray(jobj.getString("data"));
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject obj = jArray.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							// Server field cid becomes key id and name becomes title; a missing
							// status is stored as "0".
							map.put("id", obj.getString("cid"));
							map.put("title", obj.getString("name"));
							map.put("status", obj.optString("status", "0"));
							list_page.add(map);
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
			// Reset before the result is used so new requests are accepted.
			getDataTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				// A reply for page 1 replaces the rows, even when its code is not success.
				if (page == 1) {
					list_data.clear();
				}
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					list_data.addAll(list_page);
				} else {
					// A rejected later page lowers pageCount so the same page is asked for next
					// time.
					if (page > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, AddShopActivity.this);
				}
				adapter.notifyDataSetChanged();
			} else {
				// Nothing readable came back: roll back a later page and show the network message.
				if (page > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), AddShopActivity.this);
			}
			super.onPostExecute(result);
		}
	}
}
