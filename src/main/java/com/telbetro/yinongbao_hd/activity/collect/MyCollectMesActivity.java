/*
 * Shows the user's collected news messages as a paged, keyword-filtered list loaded from the
 * server, and lets the user select entries and cancel their collection. onStart resets to page one
 * and calls getData, which starts a GetDataTask that fills the shared list_data and binds it to
 * the adapter. The header toggle puts the adapter into selection mode and shows the bottom bar,
 * whose cancel button joins the selected items' tids and runs a FocusTask; on success that task
 * removes those items from list_data. Both tasks share one progress dialog, and because getData
 * and focus only create a task when its field is null, at most one of each kind runs at a time.
 */
package com.telbetro.yinongbao_hd.activity.collect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MessageDetailActivity;
import com.telbetro.yinongbao_hd.adapter.collect.MyCollectKnowledgeAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.view.PullToRefreshView.OnFooterRefreshListener;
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
 * 消息收藏-页面
 */
public class MyCollectMesActivity extends Activity implements OnItemClickListener, OnFooterRefreshListener {
	private TextView tvback, tv_update, tv_title;
	private Button btn_all, btn_cancel;
	private GetDataTask getDataTask;
	private FocusTask focusTask;
	private EditText edt_search;
	private ListView listView;
	private RelativeLayout rl_bottom;
	private ProgressDialog pd;
	private ArrayList<KnowledgeUnit> list_data;
	private sPreferences sPreferences;
	private MyCollectKnowledgeAdapter adapter;
	private PullToRefreshView pullview;
	/**
	 * 1-based page number sent to the server; set back to 1 on start and on search, which makes
	 * GetDataTask clear list_data before loading.
	 */
	private int pageCount = 1;
	/**
	 * IS_UPDATE mirrors the adapter's selection mode; IS_ALL records whether the bottom button
	 * last checked all rows, and every header toggle resets it so the next press checks all.
	 */
	private boolean IS_UPDATE = false, IS_ALL = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collect_video);
		sPreferences = new sPreferences(this);
		list_data = new ArrayList<KnowledgeUnit>();
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		initHeader();
		initView();
		initBottom();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading page one on every onStart replaces the list, for example when coming back from
		// the detail screen, because page 1 clears list_data in onPreExecute.
		pageCount = 1;
		getData();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_update = (TextView) findViewById(R.id.tv_landscape_view);
		tv_title.setText(getString(R.string.tv_header_collect_mes));
		tvback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCollectMesActivity.this.finish();
			}
		});
		tv_update.setBackgroundResource(0);
		tv_update.setText(getString(R.string.tv_header_right_update));
		tv_update.setVisibility(View.VISIBLE);
		tv_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection mode only toggles when comFunction.isWiFi_3G passes; leaving it clears
				// the adapter's checks and hides the bottom bar.
				if (comFunction.isWiFi_3G(MyCollectMesActivity.this)) {
					IS_UPDATE = !IS_UPDATE;
					IS_ALL = false;
					adapter.setIS_UPDATE(IS_UPDATE);
					if (IS_UPDATE) {
						rl_bottom.setVisibility(View.VISIBLE);
						tv_update.setText(getString(R.string.tv_header_right_finish));
					} else {
						adapter.clearCheck();
						rl_bottom.setVisibility(View.GONE);
						tv_update.setText(getString(R.string.tv_header_right_update));
					}
				}
			}
		});
	}

	private void initView() {
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		adapter = new MyCollectKnowledgeAdapter(this);
		pullview.setHasRefresh(false);
		pullview.setHasMore(true);
		pullview.setOnFooterRefreshListener(this);
		listView.setOnItemClickListener(this);
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					pageCount = 1;
					getData();
					break;
				default:
					break;
				}
				// Returning false leaves the editor's default handling of the action in place
				// after the search starts.
				return false;
			}
		});
	}

	private void initBottom() {
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag flips on each press regardless of rows checked by hand, so the first
				// press checks all rows and the second clears every check.
				IS_ALL = !IS_ALL;
				if (IS_ALL) {
					adapter.checkAll();
				} else {
					adapter.clearCheck();
				}
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each selected position in adapter.indexList is looked up in list_data and its
				// tid appended with a comma, so tids 7 and 9 give "7,9,"; the trailing comma is
				// sent as is and only the printed copy trims it, and an empty selection sends
				// nothing.
				String ids = "";
				for (int i = 0; i < adapter.indexList.size(); i++) {
					ids += list_data.get(Integer.valueOf(adapter.indexList.get(i))).getTid() + ",";
				}
				if (ids.length() > 0) {
					focus(ids);
					System.out.println("ids: " + ids.substring(0, ids.length() - 1));
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In selection mode a tap toggles that row's check; otherwise the row's tid and modelId
		// are passed as "id" and "modelId" to MessageDetailActivity.
		if (adapter.getIS_UPDATE()) {
			adapter.changeState(position);
		} else {
			String tid = adapter.getItem(position).getTid();
			String modelId = adapter.getItem(position).getModelId();
			Bundle bundle = new Bundle();
			bundle.putString("id", tid);
			bundle.putString("modelId", modelId);
			new IntentToOther(this, MessageDetailActivity.class, bundle);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances only when a new request will actually start, so a pull while a load is
		// running or while offline does not skip a page; the footer is marked complete at once,
		// not when data arrives.
		if (getDataTask == null && comFunction.isWiFi_3G(this))// 只在发出请求时翻页
			pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * 获取数据-异步数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * message stays null unless the response parsed and carried a message, and onPostExecute
		 * treats null as a network failure.
		 */
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page one replaces the list; later pages append to the existing list_data, so the
			// list grows page by page.
			if (pageCount == 1) {
				list_data.clear();
			}
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("keyword", edt_search.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
			System.out.println(sPreferences.getStringValues("memberId") + " " + pageCount);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_fav_my_news", paramsList, MyCollectMesActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						// Items are added only for the success code, in server order; a missing
						// "data" array leaves the list unchanged.
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_questions = jobj.optJSONArray("data");
							if (jArray_questions != null) {
								for (int i = 0; i < jArray_questions.length(); i++) {
									KnowledgeUnit question = new KnowledgeUnit(jArray_questions.optJSONObject(i));
									list_data.add(question);
								}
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
			getDataTask = null;
			if (message != null) {
				// Success and SERVICE_NULL both rebind the accumulated list_data, so an empty
				// first-page search result still clears the display; SERVICE_NULL also shows the
				// server's message, while earlier pages stay when a later page returns it.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					listView.setAdapter(adapter);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					listView.setAdapter(adapter);
					comFunction.toastMsg(message, MyCollectMesActivity.this);
				} else {
					comFunction.toastMsg(message, MyCollectMesActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectMesActivity.this);
			}
			// The dialog is dismissed whatever the outcome, including the failure branches above.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 取消关注
	 */
	private void focus(String ids) {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				focusTask.execute(ids);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * 取消关注-异步任务
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private String code, message = null;
		private JSONObject jobj;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared dialog keeps this message afterwards, since GetDataTask shows it without
			// setting its own.
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// memberId is read straight from the SharedPreferences with an empty-string default,
			// unlike GetDataTask, which uses getStringValues.
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getSp().getString("memberId", "")));
		}

		@Override
		protected Void doInBackground(String... parms) {
			// The whole comma-joined id string goes in one "Id" parameter, added here because the
			// ids arrive only as the task argument.
			paramsList.add(new BasicNameValuePair("Id", parms[0]));
			String requery = comFunction.getDataFromServer("cancel_attention_news", paramsList, MyCollectMesActivity.this);
			Log.i("Id", parms[0]);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Selected items are first gathered by index and then removed by object, because
			// removing by index would shift later positions; with positions 0 and 2 selected,
			// removing 0 first would move the old item 2 to index 1.
			if (message != null && code.equals(HttpCode.SERVICE_SUCCESS)) {
				List<KnowledgeUnit> list = new ArrayList<>();
				for (int i = 0; i < adapter.indexList.size(); i++) {
					list.add(list_data.get(Integer.valueOf(adapter.indexList.get(i)).intValue()));
				}
				for (KnowledgeUnit unit : list) {
					list_data.remove(unit);
				}
				// The adapter is given the shortened list and redrawn locally, without asking the
				// server for the list again.
				adapter.clearList();
				adapter.setList(list_data);
				adapter.notifyDataSetChanged();
				comFunction.toastMsg(message, MyCollectMesActivity.this);
			} else {
				// When nothing was parsed from the response, the network-error string is shown
				// instead of the server's message.
				comFunction.toastMsg(message != null ? message : getString(R.string.toast_net_link), MyCollectMesActivity.this);
			}
			super.onPostExecute(result);
		}
	}
}
