/*
 * Shows a paged list of the answers, comments or group replies for one item, chosen by the id and
 * type extras of the starting intent. getData runs one GetDataTask at a time. The task calls a
 * different server function per type, parses each item with readItem and, in onPostExecute, merges
 * the page into list_data. initData then builds a type-specific adapter on page 1 and only
 * notifies it on later pages. Tapping a row opens the detail screen with the type and the parsed
 * item.
 */
package com.telbetro.yinongbao_hd.activity.knowledge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.KnowledgeQuestionAdapter;
import com.telbetro.yinongbao_hd.adapter.KnowledgeQuestionExpAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeAnswersUnit;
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
 * 全部问答(type 0)、评论(type 1)、圈子帖子回复(type 2)
 */
public class KnowLedgeLandscapeQuestionActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private TextView tv_back, tv_title;
	private ListView mListView;
	private PullToRefreshView pullview;
	private BaseAdapter adapter;
	private List<KnowledgeAnswersUnit> list_data;
	private GetDataTask getDataTask;
	private sPreferences iSPreferences;
	private DisplayMetrics dm;
	/**
	 * Id of the item whose entries are listed; it is sent as tId.
	 */
	private String id;
	private int type = 0;// 0:问答 1:评论 2:圈子回复
	private int pageCount = 1;
	/**
	 * Set by GetDataTask from a type 0 reply, and passed to the answer adapter only when initData
	 * constructs it.
	 */
	private boolean isPerson = false;// 是否提问者
	private boolean isAccess = false;// 是否已采纳

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_shenhe_landscape);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iSPreferences = new sPreferences(this);
		list_data = new ArrayList<KnowledgeAnswersUnit>();
		id = getIntent().getStringExtra("id");
		// Any value other than 0 or 1 is treated as a group reply list.
		type = getIntent().getIntExtra("type", 0);
		initHeader();
		initBodyer();
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		if (type == 0) {
			tv_title.setText(getString(R.string.label_knowledge_question));
		} else if (type == 1) {
			tv_title.setText(getString(R.string.label_knowledge_comment));
		} else {
			tv_title.setText(getString(R.string.tv_header_group_bio_deatil_list));
		}
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		mListView = (ListView) findViewById(R.id.list);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				Bundle bundle = new Bundle();
				bundle.putInt("type", type);
				// The whole parsed item goes to the detail screen, so KnowledgeAnswersUnit must
				// stay Serializable.
				bundle.putSerializable("unit", list_data.get(position));
				new IntentToOther(KnowLedgeLandscapeQuestionActivity.this,
						KnowLedgeLandscapeQuestionDetailActivity.class, bundle);
			}
		});
	}

	/**
	 * If no request starts, a page number raised by pull-up is handed back, for example 3 back to
	 * 2.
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

	/**
	 * A new adapter on page 1 picks up fresh isPerson and isAccess values for type 0. Later pages
	 * keep the existing adapter and only notify it of the appended rows.
	 */
	private void initData(int page) {
		if (page == 1 || adapter == null) {
			if (type == 0) {// 问答：带提问者、采纳状态
				adapter = new KnowledgeQuestionExpAdapter(this, list_data, 0,
						dm.widthPixels, isPerson, isAccess, id);
			} else if (type == 1) {
				adapter = new KnowledgeQuestionAdapter(this, list_data, 1, dm.widthPixels);
			} else {
				adapter = new KnowledgeQuestionAdapter(this, list_data, 0, dm.widthPixels);
			}
			mListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Header pull restarts at page 1, and the pull view is released at once rather than on
		// completion.
		pageCount = 1;
		getData();
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page is advanced first so the task snapshots the next page; it is stepped back if
		// that page is not delivered.
		pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Each task creates, shows and dismisses its own dialog.
		 */
		private ProgressDialog pd;
		private String message = null, code;
		private List<NameValuePair> paramsList;
		private List<KnowledgeAnswersUnit> list;
		private int page;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(KnowLedgeLandscapeQuestionActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			// page snapshots pageCount, so the merge in onPostExecute uses the page actually
			// requested.
			page = pageCount;
			list = new ArrayList<KnowledgeAnswersUnit>();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("tId", id));
			paramsList.add(new BasicNameValuePair("page", "" + page));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String fn;
			// The endpoint depends on type; all three take the same tId, page and userId
			// parameters.
			if (type == 0) {
				fn = "get_wen_question_answers";
			} else if (type == 1) {
				fn = "get_wen_question_comments";
			} else {
				fn = "get_group_thread_replies";
			}
			String requery = comFunction.getDataFromServer(fn, paramsList,
					KnowLedgeLandscapeQuestionActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONArray jArray;
						// Type 0 data is an object holding the asker and accepted flags plus the
						// list, while other types get the list directly as data. A flag counts as
						// set only when it equals the string 1.
						if (type == 0) {
							JSONObject jobj_data = new JSONObject(jobj.getString("data"));
							isPerson = "1".equals(jobj_data.getString("tidstatus"));
							isAccess = "1".equals(jobj_data.getString("accepted"));
							jArray = new JSONArray(jobj_data.getString("list"));
						} else {
							jArray = new JSONArray(jobj.getString("data"));
						}
						for (int i = 0; i < jArray.length(); i++) {
							list.add(readItem(jArray.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		// 解析一条问答/评论/回复
		private KnowledgeAnswersUnit readItem(JSONObject item) throws JSONException {
			// Fields common to all types are read first. A missing key throws JSONException, which
			// ends the page parse in doInBackground and keeps the items read so far.
			KnowledgeAnswersUnit unit = new KnowledgeAnswersUnit();
			unit.setId(item.getString("id"));
			unit.setAuthor(item.getString("author"));
			unit.setAddtime(item.getString("addtime"));
			unit.setContent(item.getString("content"));
			unit.setName(item.getString("name"));
			unit.setAvatar(item.getString("avatar"));
			List<String> urls = new ArrayList<String>();
			// Comments carry no images, so their urls stay an empty list; answers and replies read
			// authorid and a urls array.
			if (type == 1) {// 评论
				unit.setIsbest(item.getString("isbest"));
				unit.setGroupname(item.getString("groupname"));
			} else {
				unit.setAuthorid(item.getString("authorid"));
				JSONArray jArray_urls = new JSONArray(item.getString("urls"));
				for (int j = 0; j < jArray_urls.length(); j++) {
					urls.add(jArray_urls.getString(j));
				}
			}
			unit.setUrls(urls);
			if (type == 0) {// 问答
				unit.setPid(item.getString("pid"));
				unit.setGroupname(item.getString("groupname"));
				unit.setDiggtimes(item.getString("diggtimes"));
				// isbest is read with getInt, which also accepts a numeric string, and stored back
				// as text, so 1 becomes the string 1.
				unit.setIsbest(item.getInt("isbest") + "");
				// Follow-ups are split into two parallel lists, where index j of the content list
				// pairs with index j of the utype list.
				JSONArray jArray = new JSONArray(item.getString("add_wenlist"));
				List<String> aList = new ArrayList<String>();
				List<String> cList = new ArrayList<String>();
				for (int j = 0; j < jArray.length(); j++) {
					aList.add(jArray.getJSONObject(j).getString("content"));
					cList.add(jArray.getJSONObject(j).getString("utype"));
				}
				unit.setAdd_wenlist(aList);
				unit.setChooList(cList);
			} else if (type == 2) {// 圈子回复
				// Group replies always get an empty group name.
				unit.setGroupname("");
			}
			return unit;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Page 1 replaces the rows; later pages append.
					if (page == 1) {
						list_data.clear();
					}
					list_data.addAll(list);
					initData(page);
				} else {
					if (page > 1) {// 没有更多
						pageCount--;
					}
					comFunction.toastMsg(message, KnowLedgeLandscapeQuestionActivity.this);
				}
			} else {
				// With no usable reply, a pulled-up page is stepped back so the next pull asks for
				// it again.
				if (page > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), KnowLedgeLandscapeQuestionActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
