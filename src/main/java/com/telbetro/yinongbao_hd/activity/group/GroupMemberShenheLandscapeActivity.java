/*
 * Lists pending join requests for the group named by the "groupId" extra and lets the user approve
 * or ignore each one. Paging works through getData, GetDataTask, pageCount and list_data. Only one
 * load runs at a time, page 1 clears the list and later pages append to it. Approve and ignore
 * both run ManageMemberTask, with status "1" or "0", and mark the row at once. Once the server
 * replies, the task reloads from page 1 so the list matches the server.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.group.GroupMenberShenheAdapter;
import com.telbetro.yinongbao_hd.unit.GroupMemberShenhe;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberShenheLandscapeActivity extends Activity implements 
        PullToRefreshView.OnHeaderRefreshListener,AdapterView.OnItemClickListener,
		PullToRefreshView.OnFooterRefreshListener {
	private TextView tvback,tv_title;
	private PullToRefreshView pullview;
	private ListView listView;
	private GroupMenberShenheAdapter adapter;
	private ProgressDialog pd;
	
	private ArrayList<GroupMemberShenhe> list_data;
	
	private String 	 gid;
	private sPreferences sPreferences;
	/**
	 * Non-null only while a page load runs, which stops getData from starting an overlapping load.
	 */
	private GetDataTask getDataTask;
	/**
	 * The page number sent as "page" is reset to 1 on resume, on pull-down and after each approve
	 * or ignore, and goes up by one on pull-up.
	 */
	private int pageCount=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_member_shenhe_landscape);
		gid = getIntent().getStringExtra("groupId");
		sPreferences = new sPreferences(this);
		list_data = new ArrayList<GroupMemberShenhe>();
		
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
		// Every return to the screen reloads from the first page.
		pageCount = 1;
		getData();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		
		tv_title.setText("群成员审核");
		
		tvback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	
	private void initView() {
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list);
		
        adapter = new GroupMenberShenheAdapter(this);
        listView.setAdapter(adapter);
        pullview.setHasMore(true);
        pullview.setOnHeaderRefreshListener(this);
        pullview.setOnFooterRefreshListener(this);
        
        listView.setOnItemClickListener(this);
        
        adapter.setOptionListener(new GroupMenberShenheAdapter.OptionListener() {
			@Override
			public void option(int position) {
				GroupMemberShenhe member=adapter.getItem(position);
				String optionId="1";//1审核,0忽略		
				
				// The request goes out before the row changes; the local status change lasts only
				// until ManageMemberTask reloads page 1.
				new ManageMemberTask().execute(new String[]{member.uid,optionId});	
				member.status=optionId;
				adapter.updateMember(position, member);
			}
		});
        
        adapter.setIgnoreListener(new GroupMenberShenheAdapter.IgnoreListener() {
			@Override
			public void ignore(int position) {
				GroupMemberShenhe member=adapter.getItem(position);
				String optionId="0";//1审核,0忽略
				new ManageMemberTask().execute(new String[]{member.uid,optionId});
				
				member.status=optionId;
                adapter.updateMember(position, member);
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
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// The header is released at once, not when the task finishes.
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
		private String message = null;
		private JSONObject jobj;
		private JSONArray  jArray_questions;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 starts a new list with no dialog, while later pages keep the loaded rows and
			// show the dialog.
			if(pageCount==1){
				list_data.clear();
			}else{
				pd.show();
			}
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences
					.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("fId", gid));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer = null;
			// This network call runs on the worker thread; a null reply leaves integer null.
			String requery = comFunction.getDataFromServer(
					"get_group_checklist", paramsList, GroupMemberShenheLandscapeActivity.this); 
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

					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jArray_questions = jobj.optJSONArray("data");
						if (jArray_questions == null) {
							return integer;
						}
						size = jArray_questions.length();
						for (int i = 0; i < size; i++) {
							GroupMemberShenhe member = new GroupMemberShenhe(
									jArray_questions.optJSONObject(i));
							list_data.add(member);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached whenever a reply came back, even after a parse error, so the result is
				// this page's count or 0.
				integer = size;
			}					
			return integer;
		}

		protected void onPostExecute(Integer result) {
			// Cleared first so the next getData can start, whatever the outcome of this load.
			getDataTask = null;
			// message is read after code, so a non-null message means code is non-null too.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					if (result != null && result == 0) {
					}
					// The list is made visible after any successful load, even one that returned
					// no rows.
					listView.setVisibility(View.VISIBLE);
				} else {
					// After a failed page-1 load, the adapter is refilled from list_data, which
					// onPreExecute cleared, so the old rows disappear; a failed later page keeps
					// the rows already shown.
					if(pageCount==1){
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					comFunction.toastMsg(message, GroupMemberShenheLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						GroupMemberShenheLandscapeActivity.this);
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
		private String message;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared dialog switches to the upload message and stays up until this task's
			// onPostExecute.
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));//当前登录用户id
			paramsList.add(new BasicNameValuePair("fId", gid));//当前群id
		}

		@Override
		protected Void doInBackground(String... params) {
			paramsList.add(new BasicNameValuePair("uId", params[0]));//得到点击后上传成员id
			paramsList.add(new BasicNameValuePair("status", params[1]));//审核还是忽略
			String requery = comFunction.getDataFromServer("get_group_check", paramsList, GroupMemberShenheLandscapeActivity.this);
			System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null) {
						return null;
					}
					code = jobj.getString("code");
					message = jobj.getString("message");
					// On success, data "1" picks the success text and any other non-empty value
					// the failure text; empty data leaves optResult null.
					if(code.equals(HttpCode.SERVICE_SUCCESS)){
						String data=jobj.optString("data");
						if(!TextUtils.isEmpty(data)){
							if(data.equals("1")){
								optResult = getString(R.string.tv_group_check_succeed);
							}else{
								optResult = getString(R.string.tv_group_check_failed);
							}
						}
					}else{
						// A non-success code passes the server's own message through as the toast
						// text.
						optResult = message;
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
			comFunction.toastMsg(optResult, getApplicationContext());
			// Reloads from page 1 so the handled request is refreshed from the server; if a load
			// is already running, getData does nothing.
			pageCount = 1;
			getData();
			// The page-1 reload does not show the dialog, so this dismiss ends the upload wait.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}		
	}
}
