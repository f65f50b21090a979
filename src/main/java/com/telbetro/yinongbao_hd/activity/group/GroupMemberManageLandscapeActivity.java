/*
 * Shows the members of the group named by the "groupId" extra in a pull-to-refresh list and lets
 * the user apply an action to each member. Page loads go through getData, which starts at most one
 * GetDataTask at a time. The task sends the logged-in user id, the group id and pageCount, appends
 * the parsed members to list_data and then gives the whole list to the adapter. pageCount and
 * list_data are shared by the refresh callbacks and the task: page 1 clears the list and later
 * pages add to it. Member actions run ManageMemberTask and change the row at once, without waiting
 * for the reply.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.group.GroupMenberManageAdapter;
import com.telbetro.yinongbao_hd.unit.GroupMemberManage;
import com.telbetro.yinongbao_hd.unit.HttpCode;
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

public class GroupMemberManageLandscapeActivity extends Activity implements 
        PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener{
	private TextView tvback,tv_title;
	private PullToRefreshView pullview;
	private ListView listview;
	private GroupMenberManageAdapter adapter;
	private ProgressDialog pd;
	private DisplayMetrics dm;
	/**
	 * Holds every member loaded since the last page-1 load, and the adapter is refilled from it
	 * after each successful fetch.
	 */
	private ArrayList<GroupMemberManage> list_data;
	private String gid;
	private sPreferences sPreferences;
	/**
	 * Non-null only while a page load runs; getData checks it so a second load is not started, and
	 * onPostExecute clears it.
	 */
	private GetDataTask getDataTask;
	/**
	 * The page number sent as "page" starts at 1, is reset to 1 on resume and on pull-down, and
	 * goes up by one on pull-up.
	 */
	private int pageCount=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_member_shenhe_landscape);
		gid = getIntent().getStringExtra("groupId");
		sPreferences = new sPreferences(this);
		list_data = new ArrayList<GroupMemberManage>();
		dm = new DisplayMetrics();
		// The metrics are read before initView because the screen width sizes the adapter.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		initHeader();
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen reloads from the first page, and the task clears list_data
		// when pageCount is 1.
		pageCount=1;
		getData();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		
		tv_title.setText(getString(R.string.tv_header_group_member_manage));
		
		tvback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	
	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listview = (ListView) findViewById(R.id.list);
		
		// The adapter gets one ninth of the screen width in pixels by integer division, e.g. 1280
		// / 9 = 142.
		adapter = new GroupMenberManageAdapter(this, dm.widthPixels/9);
		
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		
		adapter.setOptionListener(new GroupMenberManageAdapter.OptionListener() {
			@Override
			public void option(int position, int optionIndex) {
				GroupMemberManage member=adapter.getItem(position);
				// The chosen option is kept on the member as a string and also sent as "status",
				// so the row shows it before the server answers.
				member.flag=optionIndex+"";
				new ManageMemberTask().execute(new String[]{member.uid,optionIndex+""});
				// option 5 removes the member from the list
				if (optionIndex!=5){
					adapter.updateMember(position, member);
				} else {
					adapter.deleteMember(position);
				}				
			}
		});
	}
	
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// If a load is already running, this request is dropped, not queued.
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
		bundle.putString("personId", adapter.getItem(position).uid);
		bundle.putString("groupId", gid);
		Log.v("ms", adapter.getItem(position).uid + "gid: " + gid);
		
		new IntentToOther(this, GroupPersonInfoLandscape.class, bundle);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount=1;
		getData();
		// The header is released right away, not when the task finishes.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// pageCount only goes up when a load will really start, so a pull-up while offline or
		// during a running load does not skip a page.
		if (getDataTask == null && comFunction.isWiFi_3G(this))
			pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private String code;
		@SuppressWarnings("unused")
		private String message = null;
		private JSONObject jobj;
		private JSONArray  jArray_questions;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 starts a new list with no dialog, while later pages keep the loaded rows and
			// show the progress dialog while they append.
			if(pageCount==1){
				list_data.clear();
			}else{
				pd.show();
			}
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences
					.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("fId",gid));
			paramsList.add(new BasicNameValuePair("page", pageCount+""));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer = null;

			// This network call runs on the worker thread; a null reply leaves integer null.
			String requery = comFunction.getDataFromServer(
					"get_group_my_memberlist", paramsList,
					GroupMemberManageLandscapeActivity.this); 
			System.out.println("requery: " + requery);
			int size = 0;
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null) {
						return integer;
					}
					code = jobj.getString("code");
					message = jobj.getString("message");

					// Only a success code adds members; for other codes, message is still kept so
					// onPostExecute can show it.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jArray_questions = jobj.optJSONArray("data");
						if (jArray_questions == null) {
							return integer;
						}
						size = jArray_questions.length();
						for (int i = 0; i < size; i++) {
							GroupMemberManage member = new GroupMemberManage(
									jArray_questions.optJSONObject(i));
							list_data.add(member);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached whenever a reply came back, even after a parse error, so the result is
				// this page's member count or 0.
				integer = size;
			}
			return integer;
		}

		protected void onPostExecute(Integer result) {
			// Cleared first so the next getData can start a new load, whatever the outcome of this
			// one.
			getDataTask = null;
			// message is read after code, so a non-null message means code is non-null as well.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					if (result != null && result == 0) {
					}
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					comFunction.toastMsg(message, GroupMemberManageLandscapeActivity.this);
				} else {
					comFunction.toastMsg(message, GroupMemberManageLandscapeActivity.this);
				}
			} else {
				// Handles both no reply and a parse failure that happened before message was read.
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						GroupMemberManageLandscapeActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	
	
	private class ManageMemberTask extends AsyncTask<String,Void , Void>{
		private JSONObject jobj;
		private List<NameValuePair> paramsList;
		private String optResult;
		private String code;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("fId", gid));
		}

		@Override
		protected Void doInBackground(String... params) {
			// The member id and the chosen option come from the execute arguments and follow the
			// user and group parameters.
			paramsList.add(new BasicNameValuePair("uId", params[0]));
			paramsList.add(new BasicNameValuePair("status", params[1]));
			String requery = comFunction.getDataFromServer("get_group_operate", paramsList, GroupMemberManageLandscapeActivity.this);
			System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null) {
						return null;
					}
					code = jobj.getString("code");
					// optResult is set only for a success code with non-empty data: "1" gives the
					// success text and any other value gives the failure text.
					if(code.equals(HttpCode.SERVICE_SUCCESS)){
						String data=jobj.optString("data");
						if(!TextUtils.isEmpty(data)){
							if(data.equals("1")){
								optResult = "操作成功";
							}else{
								optResult = "操作失败";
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
			// Nothing is reloaded here because the option listener already updated the adapter.
			comFunction.toastMsg(optResult, getApplicationContext());
		}		
	}
}
