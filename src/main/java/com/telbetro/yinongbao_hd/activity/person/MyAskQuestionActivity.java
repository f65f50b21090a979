/*
 * Lists the user's question-and-answer records for one of five categories chosen by the "type"
 * extra. The records are paged from "get_wen_my_question_list" using the stored memberId. The type
 * both indexes TITLES for the header and is sent unchanged to the server, so the array order must
 * follow the server's type numbers. Pulling down reloads page 1, and pulling up appends the next
 * page. Rows collect in list_data, which is handed to MyAskAdapter in full after each load.
 * Tapping a row opens KnowledgeLandscapeDetailActivity with that row's id.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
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

/**
 * 个人中心-我的问答。type：0 我的提问，1 向我提问，2 我的回答，3 追问我的，4 我被采纳的回答
 */
public class MyAskQuestionActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener {

	/**
	 * Indexed by type, so the five entries cover types 0 to 4.
	 */
	private static final int[] TITLES = { R.string.tv_person_myask, R.string.tv_person_askme,
			R.string.tv_person_myreplay, R.string.tv_person_my_ask_replay, R.string.tv_person_my_access_replay };

	private RelativeLayout rl_back;
	private TextView tv_title;
	private PullToRefreshView pullview;
	private ListView listView;
	private MyAskAdapter adapter;
	private ArrayList<AskQuestionUnit> list_data;
	private GetDataTask getDataTask;
	private sPreferences sPreferences;
	private int type;
	/**
	 * The 1-based page number sent to the server.
	 */
	private int pageCount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_ask_question);
		Bundle bundle = getIntent().getExtras();
		type = bundle == null ? 0 : bundle.getInt("type");
		// An out-of-range value such as 7 falls back to 0, so TITLES[type] always stays within
		// bounds.
		if (type < 0 || type >= TITLES.length) {
			type = 0;
		}
		sPreferences = new sPreferences(this);
		list_data = new ArrayList<AskQuestionUnit>();
		initHeader();
		initView();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(TITLES[type]));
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
		adapter = new MyAskAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		pullview.headerRefreshing();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A refresh that arrives while a task is running sends no new request.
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
		new IntentToOther(this, KnowledgeLandscapeDetailActivity.class, bundle);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pageCount++;
		getData();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private List<AskQuestionUnit> list_page;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			list_page = new ArrayList<AskQuestionUnit>();
			paramsList = new ArrayList<NameValuePair>();
			// The server request is keyed by the memberId saved in preferences.
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("type", type + ""));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_wen_my_question_list", paramsList,
					MyAskQuestionActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONArray jArray = jobj.optJSONArray("data");
						if (jArray != null) {
							for (int i = 0; i < jArray.length(); i++) {
								list_page.add(new AskQuestionUnit(jArray.optJSONObject(i)));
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
			// A null message means there was no response or the JSON could not be parsed.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Page 1 starts over; later pages add to the rows already collected.
					if (pageCount == 1) {
						list_data.clear();
					}
					list_data.addAll(list_page);
					// The adapter is cleared and then handed the whole accumulated list after each
					// load.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				} else {
					// A failure code on a later page rolls pageCount back, so the next pull-up
					// asks for the same page again.
					if (pageCount == 1) {
						// 第一页没有数据：清空列表
						list_data.clear();
						adapter.clearList();
						adapter.notifyDataSetChanged();
					} else {
						pageCount--;
					}
					comFunction.toastMsg(message, MyAskQuestionActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), MyAskQuestionActivity.this);
			}
			// Both indicators are closed because either pull direction may have started this load.
			pullview.onHeaderRefreshComplete();
			pullview.onFooterRefreshComplete();
		}
	}
}
