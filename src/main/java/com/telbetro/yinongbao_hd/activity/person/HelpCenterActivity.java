/*
 * Pages through the help-center list from the "get_help_list" service. Pulling down reloads page
 * 1, and pulling up asks for the next page. Two lists are kept in step: list_data holds the parsed
 * units used on tap, and list_title holds their content strings, which the ArrayAdapter shows.
 * Only one GetDataTask runs at a time. pageCount is moved forward before a pull-up request and
 * moved back when no request goes out or a later page fails, so the next pull-up asks for the same
 * page again. Tapping a row opens HelpCenterDetailActivity with that unit's id and content.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.HelpCenterUnit;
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

/**
 * 个人中心-帮助中心
 */
public class HelpCenterActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener {

	private RelativeLayout rl_back;
	private TextView tv_title;
	private PullToRefreshView pullview;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private List<HelpCenterUnit> list_data;
	/**
	 * Backs the adapter and matches list_data index for index, so both are cleared and filled
	 * together.
	 */
	private List<String> list_title;
	/**
	 * Non-null only while a request is running; onPostExecute resets it to null.
	 */
	private GetDataTask getDataTask;
	/**
	 * The 1-based page number sent to the server.
	 */
	private int pageCount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_c);
		list_data = new ArrayList<HelpCenterUnit>();
		list_title = new ArrayList<String>();
		initHeader();
		initView();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_helpcenter));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		adapter = new ArrayAdapter<String>(this, R.layout.item_help_center_list, R.id.tv_title, list_title);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		pullview.headerRefreshing();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// If a task is already running, no second request is sent; control falls through to
			// the rollback and the refresh indicators close.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
		// 没有发出请求：上拉时加的页码退回，结束刷新
		if (pageCount > 1)
			pageCount--;
		// Both indicators are closed because either pull direction may have started this call.
		pullview.onHeaderRefreshComplete();
		pullview.onFooterRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		// The position indexes list_data directly, which works because list_title, the adapter's
		// data, mirrors it row for row.
		bundle.putString("id", list_data.get(position).id);
		bundle.putString("title", list_data.get(position).content);
		new IntentToOther(this, HelpCenterDetailActivity.class, bundle);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Raised before the request; getData or onPostExecute lowers it again if this page is not
		// loaded. For example, an offline pull-up from page 2 goes to 3 and then back to 2.
		pageCount++;
		getData();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private List<HelpCenterUnit> list_page;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			list_page = new ArrayList<HelpCenterUnit>();
			paramsList = new ArrayList<NameValuePair>();
			// The page is captured here, so a later change to pageCount does not alter the request
			// already sent.
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_help_list", paramsList, HelpCenterActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					// message becomes non-null only if both "code" and "message" parse; a missing
					// key throws, and the result is then treated as a network failure.
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// A missing or non-array "data" gives null, which leaves this page empty
						// rather than failing.
						JSONArray jArray = jobj.optJSONArray("data");
						if (jArray != null) {
							for (int i = 0; i < jArray.length(); i++) {
								list_page.add(new HelpCenterUnit(jArray.optJSONObject(i)));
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
			super.onPostExecute(result);
			getDataTask = null;
			// A null message means there was no response or it could not be parsed.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Page 1 replaces the contents; later pages are appended after the rows
					// already shown.
					if (pageCount == 1) {
						list_data.clear();
						list_title.clear();
					}
					for (HelpCenterUnit unit : list_page) {
						list_data.add(unit);
						list_title.add(unit.content);
					}
					adapter.notifyDataSetChanged();
				} else {
					// A failure code on page 1 empties the list; on a later page it only rolls the
					// page number back so the page can be asked for again.
					if (pageCount == 1) {
						list_data.clear();
						list_title.clear();
						adapter.notifyDataSetChanged();
					} else {
						pageCount--;
					}
					comFunction.toastMsg(message, HelpCenterActivity.this);
				}
			} else {
				if (pageCount > 1)
					pageCount--;
				comFunction.toastMsg(getString(R.string.toast_net_link), HelpCenterActivity.this);
			}
			pullview.onHeaderRefreshComplete();
			pullview.onFooterRefreshComplete();
		}
	}
}
