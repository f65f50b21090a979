/*
 * Shows a paged, two-column grid of groups fetched from "get_group_recommond_lists" for the "fid"
 * extra, and opens a group's introduction screen on tap. A background task posts fid and the
 * current page, parses the data array into MyGroupUnit entries, appends them to a shared list, and
 * then gives the whole list to the adapter. Pull-down resets pageCount to 1, which makes the task
 * clear the list first. Pull-up advances pageCount only when a new request can actually start.
 * getDataTask is non-null while a request runs and blocks a second one; each task clears it when
 * it finishes.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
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

public class GroupSearchListLandscapeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView pullview;
	private GridView gridView;
	private GroupListAdapter adapter;
	private ArrayList<MyGroupUnit> list_data;
	private TextView tv_title, tvback;
	private GetDataTask getDataTask;
	private DisplayMetrics dm;
	private ProgressDialog pd;
	private int pageCount = 1;
	/**
	 * Filter id sent as fId; it stays "" when reading the extras fails.
	 */
	private String fid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_showfour);

		Bundle bundle = getIntent().getExtras();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(this.getString(R.string.pd_data_link));

		list_data = new ArrayList<MyGroupUnit>();

		// getExtras can return null; the resulting exception is caught, and fid keeps its empty
		// default.
		try {
			fid = bundle.getString("fid");
		} catch (Exception e) {
		}
		// execute() runs onPreExecute immediately, so pd and list_data must already exist.
		// onPostExecute runs on the UI thread after onCreate returns, by which time adapter and
		// gridView are set up.
		getData();

		initHeader();
		initBodyer();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_group));
		tvback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		gridView = (GridView) findViewById(R.id.gridview);
        gridView.setNumColumns(2);
		// Grid item size is a tenth of the screen width; 1080 pixels gives 108.
		adapter = new GroupListAdapter(this, dm.widthPixels / 10);
		gridView.setAdapter(adapter);

		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The tapped group's id is passed as "fid" to the introduction screen.
				String itemid = adapter.getItem(arg2).id;
				Bundle bundle = new Bundle();
				bundle.putString("fid", itemid);
				new IntentToOther(GroupSearchListLandscapeActivity.this, GroupInductionLandscapeActivity.class, bundle);
			}
		});
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(this.getString(R.string.toast_net_link), this);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances only when getData will start a task (no request running and a network
		// available), so a blocked pull keeps the same page for the next try.
		if (getDataTask == null && comFunction.isWiFi_3G(this))
			pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<NameValuePair> paramsList;

		private String code, message = null;
		private JSONObject jobj;
		private JSONArray jArray_questions;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pageCount == 1) {
				// Page 1 clears the accumulated list before new rows are appended in the
				// background.
				list_data.clear();
			}
			// The dialog is shown for every page here, including the first.
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("fId", fid));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Integer doInBackground(Void... params) {

			String requery = comFunction.getDataFromServer("get_group_recommond_lists", paramsList,
					GroupSearchListLandscapeActivity.this);
			System.out.println("requery: " + requery);
			int length = 0;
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
							MyGroupUnit q = new MyGroupUnit(jArray_questions.optJSONObject(i));
							list_data.add(q);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return length;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter receives the entire accumulated list, so after page 2 it holds
					// pages 1 and 2.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					if (result != null && result == 0) {
					}
					gridView.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message, GroupSearchListLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(GroupSearchListLandscapeActivity.this.getString(R.string.toast_net_link),
						GroupSearchListLandscapeActivity.this);
			}
			// Header completion is signalled again here, once the data has arrived, in addition to
			// the immediate call in onHeaderRefresh.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}

}
