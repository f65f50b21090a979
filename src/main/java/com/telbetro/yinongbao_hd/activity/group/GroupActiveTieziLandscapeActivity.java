/*
 * Shows a paged, pull-to-refresh list of entries for the group whose id arrives as extra "fid".
 * GetDataTask requests "get_group_my_thread" with that id and pageCount, appends parsed
 * ActiveTiezi records to list_data, and hands the whole list to the adapter. Header refresh and a
 * result from the post screen reset to page 1, which clears the list; footer refresh moves to the
 * next page and appends. Tapping an entry opens its detail screen.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.adapter.group.GroupActiveTieziAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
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

public class GroupActiveTieziLandscapeActivity extends Activity implements
OnHeaderRefreshListener, OnItemClickListener, OnFooterRefreshListener {

	private TextView tv_title, tv_right; // 标题
	private PullToRefreshView pullview; // 刷新ListView

	private ListView listView;
	private DisplayMetrics dm; // 屏幕
	private ArrayList<ActiveTiezi> list_data; // 数据
	private GroupActiveTieziAdapter adapter; // 数据适配器

	private String fid;

	private ProgressDialog pd;
	private TextView tvback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_tiezi);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		Bundle bundle=getIntent().getExtras();
		// Without extras the screen closes. Android skips onResume after finish in onCreate, so
		// the views that were never set are not touched.
		if(bundle == null)
			finish();
		else{
			fid = bundle.getString("fid");
			list_data = new ArrayList<ActiveTiezi>();
			initHeader();
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground starts the pull view's header refresh.
		pullview.headerRefreshing();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_right = (TextView) findViewById(R.id.tv_headerright);
		tv_title.setText(getString(R.string.txt_group_dynamic));
		tvback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_right.setText(getString(R.string.tv_header_right_post));
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setClickable(true);
		tv_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putString("groupId", fid);
				Intent intent=new Intent(GroupActiveTieziLandscapeActivity.this,
						GroupBioPostLandscapeActivity.class);
				intent.putExtras(bundle);
				// Uses request code 1; onActivityResult reacts only to result code 1.
				startActivityForResult(intent,1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code. Result 1 reloads from page 1,
		// discarding pages appended earlier.
		switch (resultCode) {
		case 1:// 刷新当前页面数据
			pageCount=1;
			getData();
			break;
		default:
			break;
		}
	}

	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		listView = (ListView) findViewById(R.id.list_exper);
		// Passes one tenth of the screen width to the adapter; a 1280 px wide screen gives 128.
		adapter = new GroupActiveTieziAdapter(this, dm.widthPixels / 10);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Starts at 1. Header refresh and post results set it back to 1, and footer refresh increments
	 * it.
	 */
	private int pageCount=1; // 当前页码

	private GetDataTask getDataTask;
	private void getData() {
		int i=0;
		i++;
		Log.v("ms", "i-->" + i);
		if (comFunction.isWiFi_3G(this)) {
			// While a task is running this call does nothing; onPostExecute clears the field.
			if (null == getDataTask) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle=new Bundle();
		// The detail screen receives the entry's tid under key "id".
		bundle.putString("id", adapter.getItem(position).tid);
		new IntentToOther(GroupActiveTieziLandscapeActivity.this,GroupBioDetailActivity.class,bundle);
	}

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		private List<NameValuePair> paramsList;

		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 replaces the list, so earlier items are cleared first; later pages append and
			// show the progress dialog.
			if (pageCount==1) {
				list_data.clear();
			}else{
				pd.show();
			}
			paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("fId",fid));
			paramsList.add(new BasicNameValuePair("page", ""+pageCount));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Returns null with no response or no "data" array. Otherwise it returns the number of
			// items parsed: 10 for a page of 10, or 0 on a non-success code or parse error.
			Integer result = null;
			String requery = comFunction.getDataFromServer("get_group_my_thread",paramsList,GroupActiveTieziLandscapeActivity.this);
			int size = 0;
			System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_questions = jobj.optJSONArray("data");
							if (jArray_questions == null) {
								return result;
							}
							size=jArray_questions.length();
							for (int i = 0; i < size; i++) {
								ActiveTiezi tiezi = new ActiveTiezi(
										jArray_questions.optJSONObject(i));
								// Items are appended straight into the activity's list_data.
								list_data.add(tiezi);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = size;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// On success the adapter is reloaded from the whole accumulated list, not just
					// this page.
					adapter.clearList();
					adapter.setList(list_data);
					if(result != null && result == 0){
					}
					listView.setVisibility(View.VISIBLE);
				} else if(!code.equals(HttpCode.SERVICE_NULL)){

					comFunction.toastMsg(message, GroupActiveTieziLandscapeActivity.this);
				}
			} else {
				// A null message means no response or a parse failure before the message was read.
				comFunction.toastMsg(getString(R.string.toast_net_link), GroupActiveTieziLandscapeActivity.this);
			}
			// Header refresh completes and the dialog closes after every outcome.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resetting to the first page makes the task clear the list before loading.
		pageCount = 1;
		getData();
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances only when a load can actually start, so a blocked or offline attempt
		// does not skip a page; after page 2, the next footer pull requests page 3.
		if (getDataTask == null && comFunction.isWiFi_3G(this))
			pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}
}
