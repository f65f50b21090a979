/*
 * Shows the signed-in member's posts in a pull-to-refresh list, loaded one page at a time from the
 * get_my_blog_list service. A header pull resets pageCount to 1 and a footer pull advances it, and
 * both then call getData, which runs at most one GetDataTask at a time. The task reads pageCount
 * and the stored memberId when it starts and parses the reply off the UI thread. Back on the UI
 * thread it replaces or extends list_data, which TieziAdapter renders directly. Tapping a row
 * opens the technology detail screen with that post's id.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeTechnologyDetailActivity;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.MyTieziUnit;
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
 * 个人中心-我的帖子（专家发布的技术文章）
 */
public class MyTieziActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener {

	private TextView tvback;
	private TextView tv_title;
	private TextView tv_right;
	private PullToRefreshView pullview;
	private ListView listView;
	private TieziAdapter adapter;
	/**
	 * Backing list shared by TieziAdapter and onItemClick; list positions index straight into it,
	 * so it changes only on the UI thread and is followed by notifyDataSetChanged.
	 */
	private List<MyTieziUnit> list_data;
	private GetDataTask getDataTask;
	private sPreferences sPreferences;
	/**
	 * 1-based page number sent with each request; the task reads it in onPreExecute, so callers
	 * set it before calling getData.
	 */
	private int pageCount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_tiezi);
		sPreferences = new sPreferences(this);
		list_data = new ArrayList<MyTieziUnit>();
		initHeader();
		initView();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_right = (TextView) findViewById(R.id.tv_headerright);
		tv_title.setText(getString(R.string.tv_header_mypost));
		tv_right.setVisibility(View.GONE);
		tvback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		adapter = new TieziAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		// Puts the view into its header-refresh state on open; onCreate never calls getData
		// itself, so the first load depends on this.
		pullview.headerRefreshing();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A non-null task means a request is in flight; further calls start nothing until
			// onPostExecute clears it.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		bundle.putString("id", list_data.get(position).id);
		new IntentToOther(this, ExperLandscapeTechnologyDetailActivity.class, bundle);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Advanced before the request; if the server answers with a failure code, onPostExecute
		// steps it back so the next footer pull asks for the same page.
		pageCount++;
		getData();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private List<MyTieziUnit> list_page;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			list_page = new ArrayList<MyTieziUnit>();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_my_blog_list", paramsList, MyTieziActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					// getString throws when a key is missing, so a reply without code or message
					// leaves message null, which onPostExecute reports as a connection problem.
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// optJSONArray gives null when data is absent or not an array; that case
						// is kept as an empty page rather than an error.
						JSONArray jArray = jobj.optJSONArray("data");
						if (jArray != null) {
							for (int i = 0; i < jArray.length(); i++) {
								list_page.add(new MyTieziUnit(jArray.optJSONObject(i)));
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
			// Cleared first so the next pull can start a new task.
			getDataTask = null;
			// message is read after code, so whenever message is non-null, code has been set too.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Page 1 replaces the list and later pages append: a footer pull after the
					// first load sends page=2 and adds those rows below page 1.
					if (pageCount == 1) {
						list_data.clear();
					}
					list_data.addAll(list_page);
					adapter.notifyDataSetChanged();
				} else {
					// A failure on page 1 empties the list so old rows do not stay; on a later
					// page pageCount rolls back, e.g. from 3 to 2, so the next footer pull
					// requests page 3 again.
					if (pageCount == 1) {
						list_data.clear();
						adapter.notifyDataSetChanged();
					} else {
						pageCount--;
					}
					comFunction.toastMsg(message, MyTieziActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), MyTieziActivity.this);
			}
			// Both indicators are closed whichever pull started the load.
			pullview.onHeaderRefreshComplete();
			pullview.onFooterRefreshComplete();
		}
	}

	private class TieziAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public MyTieziUnit getItem(int position) {
			return list_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is passed in; recycled rows are refilled
			// below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_my_tiezi_list, parent, false);
			}
			// The view and reply counts are inserted in place of $number$ in their string
			// resources.
			MyTieziUnit unit = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_title)).setText(unit.title);
			((TextView) convertView.findViewById(R.id.tv_type)).setText(unit.catname);
			((TextView) convertView.findViewById(R.id.tv_date)).setText(unit.addtime);
			((TextView) convertView.findViewById(R.id.tv_view)).setText(
					getString(R.string.tv_konwledge_look).replace("$number$", unit.viewnum));
			((TextView) convertView.findViewById(R.id.tv_reply)).setText(
					getString(R.string.tv_konwledge_replay).replace("$number$", unit.replynum));
			return convertView;
		}
	}
}
