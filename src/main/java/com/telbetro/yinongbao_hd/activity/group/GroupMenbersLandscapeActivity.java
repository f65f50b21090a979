/*
 * Shows a paged list of one group's members in a pull-to-refresh list, and opens a member's detail
 * screen when a row is tapped. Each load runs a background task. The task posts the group id and
 * the current page to "get_group_member", parses the returned array into User objects, appends
 * them to a shared list, and then hands that whole list to the adapter. pageCount is shared
 * between the refresh callbacks and the task. onResume and header refresh reset it to 1, which
 * makes the task clear the accumulated list. Footer refresh increments it so the next page is
 * appended. getData starts no new task while getDataTask is non-null.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.contact.User;
import com.telbetro.yinongbao_hd.adapter.group.GroupMenberAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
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

public class GroupMenbersLandscapeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView pullview;
	private ListView listView;
	private ArrayList<User> list_data;
	private GetDataTask getDataTask;
	/**
	 * Page number sent with the next request; a value of 1 makes onPreExecute clear list_data
	 * before loading.
	 */
	private int pageCount = 1;
	private ProgressDialog pd;
	private DisplayMetrics dm;
	private GroupMenberAdapter adapter;
	private TextView tv_back, tv_title;
	/**
	 * Group id read from the "groupId" extra; it is sent as fId and passed on to the detail
	 * screen.
	 */
	private String gid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_shenhe_landscape);
		gid = getIntent().getStringExtra("groupId");
		list_data = new ArrayList<User>();

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(this.getString(R.string.pd_data_link));

		initHeader();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so this performs the first load, and returning from the
		// detail screen reloads from page 1.
		pageCount = 1;
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_group_member));
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		listView = (ListView) findViewById(R.id.list);
		// The size argument scales with screen width: on a 1080-pixel-wide display, 1080 / 54 = 20
		// (integer division), and 20 * 5 = 100.
		adapter = new GroupMenberAdapter(this, dm.widthPixels / 54 * 5);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A request already in flight turns this call into a no-op; onPostExecute clears the
			// field so a later refresh can start a new task.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(this.getString(R.string.toast_net_link), this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		private List<NameValuePair> paramsList;

		private String code, message = null;
		private JSONObject jobj;
		private JSONArray jArray_questions;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first page loads without the progress dialog; later pages show it until
			// onPostExecute dismisses it.
			if (pageCount == 1) {
				// Clearing happens on the UI thread before doInBackground appends rows, so a
				// page-1 load replaces the list instead of adding to it.
				list_data.clear();
			} else
				pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("fId", gid));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// Runs off the UI thread; a null response returns null and leaves message null, which
			// onPostExecute reports with the network toast.
			String requery = comFunction.getDataFromServer("get_group_member", paramsList,
					GroupMenbersLandscapeActivity.this);
			int length = 0;
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null)
						return null;

					code = jobj.getString("code");
					message = jobj.getString("message");

					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jArray_questions = jobj.optJSONArray("data");
						if (jArray_questions == null)
							return null;
						length = jArray_questions.length();
						for (int i = 0; i < length; i++) {
							User q = new User(jArray_questions.optJSONObject(i));
							// Rows go into the activity's shared list from the background thread;
							// the adapter only receives them in onPostExecute.
							list_data.add(q);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Result is the size of this page's data array, or 0 when the code was not a
				// success.
				return length;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first, so the next getData call can start a task.
			getDataTask = null;
			// message is set only when the response parsed as JSON with both "code" and "message",
			// so null covers a missing response and malformed JSON alike.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter always gets the full accumulated list, so after page 3 it holds
					// pages 1 to 3.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					comFunction.toastMsg(message, GroupMenbersLandscapeActivity.this);
				} else
					comFunction.toastMsg(message, GroupMenbersLandscapeActivity.this);
			} else {
				comFunction.toastMsg(GroupMenbersLandscapeActivity.this.getString(R.string.toast_net_link),
						GroupMenbersLandscapeActivity.this);
			}
			// Only pages after the first showed the dialog, hence the check before dismissing.
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

		User user = adapter.getItem(position);

		Bundle bundle = new Bundle();
		// The detail screen reads exactly these two keys, "personId" and "groupId".
		bundle.putString("personId", user.uid);
		bundle.putString("groupId", gid);
		System.out.println("id: " + user.uid + "gid: " + gid);
		new IntentToOther(this, GroupPersonInfoLandscape.class, bundle);

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// Completion is signalled as soon as the load is requested, not when the data arrives.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Incremented before getData, whether or not getData actually starts a task.
		pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

}
