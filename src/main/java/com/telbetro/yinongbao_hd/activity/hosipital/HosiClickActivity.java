/*
 * Shows a paged list of question entries for one hospital, loaded from one of two server methods
 * picked by the "type" extra, with pull-down reloading page one and pull-up loading the next. Both
 * pulls go through getData, which starts a GetDataTask only when the network is up and no task is
 * already running, and otherwise undoes the page step. The task adds each page's rows to
 * list_data, which is cleared only when page one is requested, and then hands the whole list to
 * the adapter. getDataTask doubles as the "request in flight" flag: it is set in getData and
 * cleared in onPostExecute.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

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
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.adapter.MyAskAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.AskQuestionUnit;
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

public class HosiClickActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener {

	private RelativeLayout rl_back;// 返回箭头
	private TextView tv_title;// 顶部标题

	private ProgressDialog pd;
	private PullToRefreshView pullview;
	private ListView listView;
	private GetDataTask getDataTask;// 获取数据task
	private int type;// 0=回答，1=赞

	private String actionMethodName;// 接口方法名

	private String titleContent;// 标题内容

	private MyAskAdapter adapter;
	private ArrayList<AskQuestionUnit> list_data;
	private String mId;

	private sPreferences sPreferences;
	private int pageCount = 1;// 当前页数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hosi_click);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(this.getString(R.string.pd_data_link));

		Bundle bundle = getIntent().getExtras();
		// The hospital id comes from HospitalDetailActivity's static mid field, not from the
		// intent extras.
		mId = HospitalDetailActivity.mid;
		// With no extras the activity finishes and none of the views, listeners or lists below are
		// set up.
		if (bundle == null) {
			this.finish();
		} else {
			type = bundle.getInt("type");
			// Only 0 and 1 choose a method and title; any other value leaves actionMethodName and
			// titleContent null.
			switch (type) {
			case 0:
				actionMethodName = "mpublic_com_expert_answer";
				titleContent = getString(R.string.tv_click_acc2);
				break;
			case 1:
				actionMethodName = "mpublic_com_expert_dig";
				titleContent = getString(R.string.tv_click_zan2);
				break;
			default:
				break;
			}
			sPreferences = new sPreferences(this);
			list_data = new ArrayList<AskQuestionUnit>();
			initHeader();
			initView();
		}

	}

	/*
	 * 初始化头部
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(titleContent);
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HosiClickActivity.this.finish();

			}
		});
	}

	/*
	 * 初始化内容
	 */
	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		adapter = new MyAskAdapter(this);
		listView.setAdapter(adapter);

		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		pullview.setHasMore(true);
		listView.setOnItemClickListener(this);

		// Runs after both refresh listeners are registered, so the refresh it starts reaches this
		// activity.
		pullview.headerRefreshing();
	}

	/**
	 * 加载数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}

		} else {
			comFunction.toastMsg(this.getString(R.string.toast_net_link), this);
		}
		// Reached only when no request was sent. For example, a pull-up moves pageCount from 2 to
		// 3 while a task is still running, so it is set back to 2. A pull-down has already set it
		// to 1, so it stays 1.
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
		pullview.onFooterRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Bundle bundle = new Bundle();
		// The id comes from the adapter's own item at the clicked position, not from list_data.
		bundle.putString("id", adapter.getItem(position).id);// 点的是显示着的行
		new IntentToOther(this, KnowledgeLandscapeDetailActivity.class, bundle);

	}

	/**
	 * 获取数据后台联网
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String message = null;
		private List<NameValuePair> paramsList;
		private int size = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page one starts a fresh list without a dialog; later pages keep the rows already
			// loaded and show the progress dialog instead.
			if (pageCount == 1) {
				list_data.clear();
			} else {
				pd.show();
			}

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("mId", mId));
			paramsList.add(new BasicNameValuePair("page", "" + pageCount));
			System.out.println(sPreferences.getStringValues("memberId") + " " + pageCount);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer count = null;
			// A null response leaves count null and message null, which onPostExecute reports as a
			// network failure.
			String requery = comFunction.getDataFromServer(actionMethodName,
					paramsList, HosiClickActivity.this);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null) {
						return count;
					}
					code = jobj.getString("code");
					message = jobj.getString("message");

					// Rows are parsed only on the success code. Each element of "data" becomes one
					// AskQuestionUnit appended after the earlier pages.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jArray_questions = jobj.optJSONArray("data");

						if (jArray_questions != null) {
							size = jArray_questions.length();
							for (int i = 0; i < size; i++) {
								AskQuestionUnit question = new AskQuestionUnit(
										jArray_questions.optJSONObject(i));
								list_data.add(question);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set whenever a response string arrived, even if parsing threw, so it can be 0 on
				// a failed parse.
				count = size;
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Clearing this first lets the next pull start a new request.
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					comFunction.toastMsg(message, HosiClickActivity.this);
				} else {
					comFunction.toastMsg(message, HosiClickActivity.this);
				}
			} else {
				comFunction.toastMsg(HosiClickActivity.this
						.getString(R.string.toast_net_link),
						HosiClickActivity.this);
			}

			// Both indicators are ended because either pull could have started this request.
			pullview.onHeaderRefreshComplete();
			pullview.onFooterRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
	}

	/*
	 * 加载更多数据
	 */
	private void loadMore() {
		pageCount++;
		getData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadMore();
	}

}
