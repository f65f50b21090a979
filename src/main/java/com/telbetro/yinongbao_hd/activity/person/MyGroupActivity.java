/*
 * Shows the user's groups, fetched page by page from the server, with pull-down refresh and a
 * footer button for loading more. onHeaderRefresh resets pageCount to 1 and loadMore increments
 * it; both go through getData, which checks the network and starts at most one GetDataTask at a
 * time. The task sends the stored memberId and the page number to the get_fav_my_group call and
 * appends the parsed MyGroupUnit items to list_data. On completion it rebinds the whole list to
 * the adapter and sets the footer's visibility. Tapping a group opens its detail screen.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.group.GroupInductionLandscapeActivity;
import com.telbetro.yinongbao_hd.adapter.MyGroupAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.MyGroupUnit;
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
 * @MyGroupActivity
 * @TODO 我的圈子
 * 
 */

public class MyGroupActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener {

	// 添加控件
	private TextView tv_title, tv_more;
	private RelativeLayout rl_back;
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView;

	/**
	 * Shared progress dialog, shown by GetDataTask only for pages after the first.
	 */
	private ProgressDialog pd;
	private sPreferences sPreferences;
	private MyGroupAdapter adapter;
	private GetDataTask getDataTask;

	private ArrayList<MyGroupUnit> list_data;
	/**
	 * Page number sent to the server; 1 means a fresh load that clears list_data.
	 */
	private int pageCount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_group);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		sPreferences = new sPreferences(this);

		list_data = new ArrayList<MyGroupUnit>();
		
		initHeader();
		initView();
	}

	/**
	 * 此段代码用于初始化界面Start
	 */

	// 初始化头部
	private void initHeader() {

		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText("我的群组");

		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 初始化界面
	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);

		footView = getLayoutInflater().inflate(R.layout.widget_listview_foot,
				null);
		tv_more = (TextView) footView.findViewById(R.id.tv_more);
		tv_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});

		// The footer holding tv_more is added before setAdapter, as ListView requires on older
		// Android releases.
		listView.addFooterView(footView);
		adapter = new MyGroupAdapter(this);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);
		// No direct getData call is made here; loads start only from onHeaderRefresh or loadMore.
		pullview.headerRefreshing();
	}

	/**
	 * 此段代码用于初始化界面End
	 */

	/**
	 * 此段代码用于获取服务端数据Start
	 */

	// 从服务器获取数据
	private void getData() {
		// Without Wi-Fi or mobile data only a toast is shown and no request is made.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	// 后台获取数据
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		private JSONObject jobj;
		private JSONArray jArray_groups;
		private List<NameValuePair> paramsList;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 replaces the list, so old items are cleared before new ones are appended;
			// later pages keep them and show the dialog instead.
			if (pageCount == 1) {
				list_data.clear();
			} else {
				pd.show();
			}

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences
					.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
			System.out.println(sPreferences.getStringValues("memberId") + " "
					+ pageCount);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Integer integer = null;

			// A null reply leaves message null and returns null, which onPostExecute reports as a
			// network failure.
			String requery = comFunction.getDataFromServer(
					"get_fav_my_group", paramsList, MyGroupActivity.this);
			int size = 0;
			System.out.println("requery: " + requery);
			if (requery != null) {

				try {
					jobj = new JSONObject(requery);
					if (jobj == null) {
						return integer;
					}

					// getString throws if code or message is absent; the JSONException is caught,
					// and if message was never set the network toast follows.
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {

						jArray_groups = jobj.optJSONArray("data");

						// size counts only this page, e.g. 10 new items on page 3 give result 10
						// even though list_data then holds every loaded page.
						size = jArray_groups.length();
						for (int i = 0; i < size; i++) {

							MyGroupUnit group = new MyGroupUnit(
									jArray_groups.optJSONObject(i));
							list_data.add(group);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				integer = size;
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;
			// message is only set when the reply was non-null, which also set result, so result is
			// safe to unbox in this branch.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					// An empty page hides the footer's more button; any non-empty page shows it
					// again.
					if (result == 0) {
						tv_more.setVisibility(View.GONE);
					} else {
						tv_more.setVisibility(View.VISIBLE);
					}
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					// SERVICE_NULL on page 1 rebinds the emptied list so stale items disappear; on
					// later pages the existing list stays.
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					tv_more.setVisibility(View.GONE);
					comFunction.toastMsg(message, MyGroupActivity.this);
				} else {
					comFunction.toastMsg(message, MyGroupActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MyGroupActivity.this);
			}
			// Runs in every outcome so the pull header always stops refreshing.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * 此段代码用于获取服务端数据End
	 */

	/**
	 * 此段代码用于下拉刷新和加载更多的监听事件的编写Start
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		// Passes the group's id as fid, its icon, and type 1 to GroupInductionLandscapeActivity
		// through IntentToOther.
		bundle.putString("fid", adapter.getItem(position).id);
		bundle.putString("icon", adapter.getItem(position).icon);
		bundle.putInt("type", 1);
		new IntentToOther(MyGroupActivity.this,
				GroupInductionLandscapeActivity.class, bundle);
	}

	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
	}

	// 加载更多
	private void loadMore() {
		// Requests the next page; its items are appended to list_data and the whole list is
		// rebound.
		pageCount++;
		getData();
	}

	/**
	 * 此段代码用于下拉刷新和加载更多的监听事件的编写End
	 */
}
