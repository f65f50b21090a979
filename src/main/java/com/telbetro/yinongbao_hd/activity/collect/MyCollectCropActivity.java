/*
 * Shows the signed-in user's collected crops in a paged grid and lets them select entries and
 * cancel those collections. Loading goes through getData, which starts a GetDataTask that posts
 * "get_fav_my_type" with the member id, search keyword and page number, then appends the parsed
 * CropUnit items to list_data and hands that list to the adapter. The header button switches the
 * adapter into a selection mode in which taps toggle entries and the bottom bar appears. The
 * bottom bar's cancel button sends the selected ids through FocusTask, which then removes those
 * entries from list_data. The getDataTask and focusTask fields are non-null only while a request
 * runs, and each task resets its field in onPostExecute.
 */
package com.telbetro.yinongbao_hd.activity.collect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeActivity;
import com.telbetro.yinongbao_hd.adapter.collect.MyCollectZuoWuAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.CropUnit;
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

public class MyCollectCropActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener{

	private TextView tvback,tv_title, tv_update;
	private GridView listView;
	private ArrayList<CropUnit> list_data;
	private EditText edt_search;
	private Button btn_all, btn_cancel;
	/**
	 * One-based page number sent as "page"; resetting it to 1 makes the next GetDataTask clear
	 * list_data first, so results replace the list instead of extending it.
	 */
	private int pageCount = 1;
	private RelativeLayout rl_bottom;
	private GetDataTask getDataTask;
	private MyCollectZuoWuAdapter adapter;
	private sPreferences sPreferences;
	private ProgressDialog pd;

	/**
	 * IS_UPDATE mirrors the adapter's selection mode; IS_ALL records whether the select-all button
	 * last checked or cleared every entry.
	 */
	private boolean IS_UPDATE = false;
	private boolean IS_ALL = false;

	private FocusTask focusTask;

	private PullToRefreshView pullview;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collect_zuowu);
		sPreferences = new sPreferences(this);

		list_data = new ArrayList<>();
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(this.getString(R.string.pd_data_link));

		initHeader();
		initView();
		initBottom();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, such as coming back from KnowledgeLandscapeActivity,
		// so the list is reloaded from the first page each time.
		pageCount = 1;
		getData();
	}
	private void initHeader() {
		tvback = (TextView) this.findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_update = (TextView) this.findViewById(R.id.tv_landscape_view);

		tv_title.setText(this.getString(R.string.tv_header_collect_crop));

		tvback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_update.setBackgroundResource(0);
		tv_update.setText(this.getString(R.string.tv_header_right_update));
		tv_update.setVisibility(View.VISIBLE);
		tv_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection the press is ignored silently and the mode does not
				// change.
				if(comFunction.isWiFi_3G(MyCollectCropActivity.this)) {
					IS_UPDATE = !IS_UPDATE;
					// Resetting IS_ALL means the first select-all press after a mode change always
					// checks everything.
					IS_ALL = false;
					adapter.setIS_UPDATE(IS_UPDATE);
					if(IS_UPDATE) {
						rl_bottom.setVisibility(View.VISIBLE);
						tv_update.setText(MyCollectCropActivity.this.getString(R.string.tv_header_right_finish));
					}else {
						// Leaving selection mode drops every check so stale selections cannot be
						// cancelled later.
						adapter.clearCheck();
						rl_bottom.setVisibility(View.GONE);
						tv_update.setText(MyCollectCropActivity.this.getString(R.string.tv_header_right_update));
					}
				}
			}
		});
	}
	private void initView() {
		edt_search = (EditText)this.findViewById(R.id.edt_landscape_search);
		pullview = (PullToRefreshView)this.findViewById(R.id.pullview);
		listView = (GridView)this.findViewById(R.id.list_exper);
		adapter = new MyCollectZuoWuAdapter(MyCollectCropActivity.this);
		// Only footer loading is enabled; the list refreshes from the top through onStart or a
		// search.
		pullview.setHasRefresh(false);
		pullview.setHasMore(true);
		pullview.setOnFooterRefreshListener(this);
		listView.setOnItemClickListener(this);


		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 修改回车键功能
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pageCount = 1;
					getData();
				}
				// Returning false leaves the editor action unconsumed, so the keyboard's default
				// handling still runs after the search starts.
				return false;
			}
		});

	}
	private void initBottom() {
		rl_bottom = (RelativeLayout)this.findViewById(R.id.rl_bottom);
		btn_all = (Button)this.findViewById(R.id.btn_all);
		btn_cancel = (Button)this.findViewById(R.id.btn_cancel);
		btn_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IS_ALL = !IS_ALL;
				if(IS_ALL) {
					adapter.checkAll();
				}else {
					adapter.clearCheck();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a comma-joined id string with a trailing comma, e.g. selected positions 0
				// and 2 holding ids 5 and 9 give "5,9,"; that full string is what gets sent, and
				// the trimmed form is only printed.
				String ids = "";
				for (int i = 0; i < adapter.indexList.size(); i++) {
					ids += list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId()+",";
				}
				// An empty selection produces an empty string and no request.
				if(ids.length()>0) {
					focus(ids);
					System.out.println("ids: "+ids.substring(0,ids.length()-1));
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1,
			int position, long id) {
		// In selection mode a tap only toggles the check at that position; otherwise the crop's id
		// opens the knowledge screen under the "type" key.
		if(adapter.getIS_UPDATE()) {
			adapter.changeState(position);
		}else {
			String types = adapter.getItem(position).id;
			System.out.println("id: "+types);
			Bundle bundle = new Bundle();
			bundle.putString("type", types);
			new IntentToOther(MyCollectCropActivity.this,KnowledgeLandscapeActivity.class,bundle);
		}
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances only when no load is running and the network is up, so repeated pulls
		// during a load cannot skip a page; getData still runs and simply does nothing while a
		// task exists.
		if (getDataTask == null && comFunction.isWiFi_3G(this))// 只在发出请求时翻页
			pageCount++;
		getData();
		// The footer spinner is closed at once rather than when the load finishes.
		pullview.onFooterRefreshComplete();
	}

	private void getData() {
		if(comFunction.isWiFi_3G(MyCollectCropActivity.this)) {
			// A call made while a load is running is dropped, not queued.
			if(getDataTask==null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else {
			comFunction.toastMsg(this.getString(R.string.toast_net_link), MyCollectCropActivity.this);
		}
	}
	private void focus(String ids) {
		if(comFunction.isWiFi_3G(MyCollectCropActivity.this)) {
			// As with loading, a second cancel request while one runs is ignored.
			if(focusTask==null) {
				focusTask = new FocusTask();
				focusTask.execute(ids);
			}
		}else {
			comFunction.toastMsg(this.getString(R.string.toast_net_link), MyCollectCropActivity.this);
		}
	}
	//取消关注
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private String code, message = null;

		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(MyCollectCropActivity.this.getString(R.string.pd_data_upload));
			pd.show();
			//构建参数列表
			paramsList = new ArrayList<NameValuePair>();
			// The member id falls back to an empty string when none is stored.
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getSp().getString("memberId", "")));
		}

		@Override
		protected Void doInBackground(String... parms) {
			paramsList.add(new BasicNameValuePair("typeId", parms[0]));
			String requery = comFunction.getDataFromServer("cancel_attention_wen_type", paramsList, MyCollectCropActivity.this);
			System.out.println("requery: "+requery);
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
			// Clearing the guard first lets the user start another cancel once this one has ended.
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Success needs both a parsed message and the success code; a missing response, bad
			// JSON or absent field leaves message null and shows the network toast.
			if (message != null && code.equals(HttpCode.SERVICE_SUCCESS)) {
				// Units are collected before any removal because removing as positions are read
				// would shift later positions, e.g. deleting position 0 first would move the item
				// at 2 to 1.
				List<CropUnit> list = new ArrayList<CropUnit>();
				for (int i = 0; i < adapter.indexList.size(); i++) {
					list.add(list_data.get(Integer.valueOf(adapter.indexList.get(i)).intValue()));
				}
				for (CropUnit unit : list) {
					// Removes the first element equal to each selected unit.
					list_data.remove(unit);
				}
				adapter.clearList();
				adapter.setList(list_data);
				adapter.notifyDataSetChanged();
				comFunction.toastMsg(message, MyCollectCropActivity.this);
			} else {
				comFunction.toastMsg(message != null ? message : MyCollectCropActivity.this.getString(R.string.toast_net_link), MyCollectCropActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	//获取收藏的作物列表
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A first-page load clears the shared list before the request so results are not
			// appended to old ones.
			if(pageCount==1) {
				list_data.clear();
			}
			pd.show();
			//构建参数列表
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
			// The trimmed search text is sent even when empty.
			paramsList.add(new BasicNameValuePair("keyword", edt_search.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("page", pageCount+""));
			System.out.println(sPreferences.getStringValues("memberId")+" "+pageCount);
		}

		@Override
		protected Void doInBackground(Void... parms) {
			String requery = comFunction.getDataFromServer("get_fav_my_type", paramsList, MyCollectCropActivity.this);
			System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						// Items are added only when the code is the success code; on any other
						// code list_data keeps what it already holds.
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_questions = jobj.optJSONArray("data");
							if (jArray_questions != null) {
								for (int i = 0; i < jArray_questions.length(); i++) {
									CropUnit question = new CropUnit(jArray_questions.optJSONObject(i));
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
				// On success the adapter is refilled from list_data and reattached to the grid.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					listView.setAdapter(adapter);
				}else if(code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					listView.setAdapter(adapter);
					comFunction.toastMsg(message, MyCollectCropActivity.this);
				}else {
					comFunction.toastMsg(message, MyCollectCropActivity.this);
				}
			} else {
				// A null message means no usable response, so the generic network toast is shown.
				comFunction.toastMsg(MyCollectCropActivity.this.getString(R.string.toast_net_link), MyCollectCropActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

}
