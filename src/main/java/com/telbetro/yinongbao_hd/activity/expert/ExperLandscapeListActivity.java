/*
 * Shows a paged list of one expert's items loaded from a server: question threads when the "type"
 * extra is 0, technology blog posts otherwise, keyed by the "id" extra. onCreate builds the header
 * and the pull-to-refresh view, then calls getData, which runs at most one GetDataTask at a time.
 * The task parses the JSON reply off the UI thread into its own lists, and onPostExecute merges
 * them into the activity lists and calls initData. pageCount is shared state: the pull handlers
 * set it, the task sends it as the page, and initData uses it to choose between building an
 * adapter and refreshing it.
 */
package com.telbetro.yinongbao_hd.activity.expert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailListAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperBlogUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperThreadUnit;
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

public class ExperLandscapeListActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private TextView tv_back,tv_title;
	private ListView mListView;//列表
	private PullToRefreshView pullview;//刷新
	/**
	 * Both lists always exist, but only the one matching type ever receives items; the other stays
	 * empty.
	 */
	private List<ExperThreadUnit> list_thread;
	private List<ExperBlogUnit> list_blog;
	private ExperDetailListAdapter adapter;
	private GetDataTask getDataTask;
	private int type = 0;//0:问答   1：技术
	/**
	 * One-based page number sent as "page"; header pull resets it to 1, footer pull raises it by
	 * one.
	 */
	private int pageCount = 1;//分页
	private String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_shenhe_landscape);
		list_thread = new ArrayList<ExperThreadUnit>();
		list_blog = new ArrayList<ExperBlogUnit>();
		// With no extras, type stays 0 and id stays null; any exception here is ignored.
		try{
			type = this.getIntent().getIntExtra("type", 0);	
			id = this.getIntent().getStringExtra("id");
		}catch(Exception e){}
		initHeader();
		initBodyer();
		// Must run after initBodyer, because initData, reached from the task, uses mListView.
		getData();
	}
	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		if(type == 0){
			tv_title.setText(getString(R.string.label_exper_detail_question));
		}else{
			tv_title.setText(getString(R.string.label_exper_detail_technology));
		}
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void initBodyer() {
		mListView = (ListView)findViewById(R.id.list);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
	}
	/**
	 * A request goes out only with a connection and no task already running; otherwise a footer's
	 * increment is undone so the next pull asks for the same page, e.g. page 3 requested while a
	 * task runs drops back to 2.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
	}
	private void initData(int result) {
		// Page 1 builds a fresh adapter over the list for the current type and binds clicks to
		// open the matching detail screen with that item's id; later pages only notify the
		// adapter, so they rely on an earlier page-1 load having created it.
		if(pageCount == 1){
			if(type == 0){
				adapter = new ExperDetailListAdapter<ExperThreadUnit>(this, list_thread);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Bundle b = new Bundle();
						b.putString("id", list_thread.get(position).getId());
						new IntentToOther(ExperLandscapeListActivity.this, KnowledgeLandscapeDetailActivity.class, b);
					}
				});
			}else{
				adapter = new ExperDetailListAdapter<ExperBlogUnit>(this, list_blog);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Bundle b = new Bundle();
						b.putString("id", list_blog.get(position).getId());
						new IntentToOther(ExperLandscapeListActivity.this, ExperLandscapeTechnologyDetailActivity.class, b);
					}
				});
			}
			mListView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Incremented before getData, which rolls it back when nothing is sent.
		pageCount++;
		getData();
		// Completes at once rather than on arrival, since getData only starts the task.
		pullview.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Back to the first page; onPostExecute then clears the lists before adding.
		pageCount = 1;
		getData();
		pullview.onHeaderRefreshComplete();
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog pd;
		private String message = null;
		private JSONObject jobj;
		private JSONArray jArray_exper_thread,jArray_exper_blog;
		private String code;
		private List<NameValuePair> paramsList;
		/**
		 * Filled on the background thread and merged on the UI thread, so the adapter's lists
		 * change only on the UI thread.
		 */
		private List<ExperThreadUnit> threads = new ArrayList<ExperThreadUnit>();// 后台解析到这里，界面线程再加入列表
		private List<ExperBlogUnit> blogs = new ArrayList<ExperBlogUnit>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExperLandscapeListActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			// Built on the UI thread, so the page number is fixed when the task starts.
			paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
			paramsList.add(new BasicNameValuePair("page", ""+pageCount));
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// Stays null when no reply came back; otherwise becomes the item count, or 0 on a JSON
			// error or failure code.
			Integer result = null;
			int count = 0;
			String requery;
			if(type == 0){
				requery = comFunction.getDataFromServer("get_wen_expert_threadlist", paramsList, ExperLandscapeListActivity.this);
			}else{
				requery = comFunction.getDataFromServer("get_wen_expert_bloglist", paramsList, ExperLandscapeListActivity.this);
			}
			System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							if(type == 0){
								// "data" is read as a string and parsed again as an array; threads
								// take their id from "tid", blogs from "id".
								jArray_exper_thread = new JSONArray(jobj.getString("data"));
								count = jArray_exper_thread.length();
								for (int i = 0; i < jArray_exper_thread.length(); i++) {
									ExperThreadUnit threadUnit = new ExperThreadUnit();
									threadUnit.setId(jArray_exper_thread.getJSONObject(i).getString("tid"));
									threadUnit.setSubject(jArray_exper_thread.getJSONObject(i).getString("subject"));
									threadUnit.setAddtime(jArray_exper_thread.getJSONObject(i).getString("addtime"));
									threads.add(threadUnit);
								}	
							}else{
								jArray_exper_blog = new JSONArray(jobj.getString("data"));
								count = jArray_exper_blog.length();
								for (int i = 0; i < jArray_exper_blog.length(); i++) {
									ExperBlogUnit blogUnit = new ExperBlogUnit();
									blogUnit.setId(jArray_exper_blog.getJSONObject(i).getString("id"));
									blogUnit.setTitle(jArray_exper_blog.getJSONObject(i).getString("title"));
									blogUnit.setType(jArray_exper_blog.getJSONObject(i).getString("type"));
									blogUnit.setAddtime(jArray_exper_blog.getJSONObject(i).getString("addtime"));
									blogs.add(blogUnit);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = count;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Clearing this first lets the next getData start a new task.
			getDataTask = null;
			// message is null when there was no reply or parsing failed before "message" was read,
			// which gives the network toast.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Page 1 replaces the contents, later pages append; both lists are touched,
					// but the task filled only one.
					if(pageCount == 1){
						list_thread.clear();
						list_blog.clear();
					}
					list_thread.addAll(threads);
					list_blog.addAll(blogs);
					initData(result);
				} else {
					comFunction.toastMsg(message, ExperLandscapeListActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExperLandscapeListActivity.this);
			}
			// The dialog is dismissed on every outcome, as this runs after success, server error
			// and network failure alike.
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
