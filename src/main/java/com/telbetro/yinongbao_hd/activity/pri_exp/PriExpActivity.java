/*
 * Lists the experts that the "member_sin_expertlist" service returns for the stored memberId, page
 * by page, with keyword search and pull to refresh. When the "bool" extra is true it acts as a
 * picker. Ids passed in "expertId" mark entries as chosen, and the confirm button returns the
 * chosen ids and "@name" list as the activity result. getDataTask lets only one request run at a
 * time. list_data accumulates the pages and is handed to the adapter after each successful load.
 */
package com.telbetro.yinongbao_hd.activity.pri_exp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.help.Regular;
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

public class PriExpActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private TextView tv_back,tv_landscape_view,tv_title;
	private EditText edt_search;
	private GridView gridView;
	private PriExpAdapter adapter;
	/**
	 * list_bak is only the empty list the adapter starts with; list_data holds the fetched
	 * entries.
	 */
	private List<PriExp> list_data, list_bak;
	private PullToRefreshView pullview;
	private GetDataTask getDataTask;
	private sPreferences sPreferences;
	private DisplayMetrics dm;
	/**
	 * Ids already chosen by the caller, compared with each fetched entry's expertid.
	 */
	private String[] expertIds;
	private String expertId;
	private ProgressDialog pd;
	/**
	 * Taken from the "bool" extra; it shows the confirm button and is passed to the adapter.
	 */
	private boolean choose;
	private int pageCount = 1;
	/**
	 * 1 makes the next load show the progress dialog; the header pull sets it back to 0 for a
	 * silent reload.
	 */
	private int getType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pri_exp);
		sPreferences = new sPreferences(this);
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// One dialog is kept for the whole activity and reused by every load that shows it.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);

		list_bak = new ArrayList<PriExp>();
		list_data = new ArrayList<PriExp>();
		choose = this.getIntent().getExtras().getBoolean("bool");
		if (choose) {
			expertId = this.getIntent().getExtras().getString("expertId");
			if (Regular.stringIsEmpty(expertId))
				expertIds = expertId.split(",");
		}
		initHeader();
		initBodyer();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_title.setText(getString(R.string.header_pri_exp));
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		tv_landscape_view = (TextView) this.findViewById(R.id.tv_landscape_view);
		tv_landscape_view.setVisibility(choose ? View.VISIBLE : View.GONE);
		tv_landscape_view.setText(this.getString(R.string.confirm));
		tv_landscape_view.setCompoundDrawables(null,null, null, null);
		tv_landscape_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds comma-separated lists from the entries marked chosen in the adapter's
				// list. For chosen ids 5 and 9 named A and B, this yields "5,9" and "@A,@B". With
				// nothing chosen, both extras are put as null.
				StringBuilder expid = null, expname = null;
				int chosen = 0;
				if (adapter != null) {
					list_data = adapter.getList();
					for (int i = 0; i < list_data.size(); i++) {
						if (list_data.get(i).isChoose()) {
							if (chosen == 0) {
								expid = new StringBuilder();
								expname = new StringBuilder();
								expid.append(list_data.get(i).getExpertid());
								expname.append("@")
										.append(list_data.get(i).getRealname());
								chosen++;
							} else {
								expid.append(",")
										.append(list_data.get(i).getExpertid());
								expname.append(",@")
										.append(list_data.get(i).getRealname());
							}
						}
					}
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				if (expid != null) {
					bundle.putString("expid", expid.toString());
					bundle.putString("expname", expname.toString());
				} else {
					bundle.putString("expid", null);
					bundle.putString("expname", null);
				}

				intent.putExtras(bundle);
				// 设置结果，并进行传送
				setResult(233, intent);
				finish();
			}
		});
		gridView = (GridView) this.findViewById(R.id.gridview_exper);
		gridView.setSelector(new ColorDrawable(Color.WHITE));
		// Results reach the adapter through setList after each successful load.
		adapter = new PriExpAdapter(this, list_bak, dm.widthPixels, choose);
		gridView.setAdapter(adapter);
		
		edt_search = (EditText) this.findViewById(R.id.edt_landscape_search);
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					getType = 1;
					pageCount = 1;
					getData();
					break;
				}
				return false;
			}
		});

		edt_search = (EditText) this.findViewById(R.id.edt_landscape_search);
		pullview = (PullToRefreshView)this.findViewById(R.id.pullview);
		pullview.setHasMore(true);
		
		gridView.setSelector(new ColorDrawable(Color.WHITE));
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					pageCount = 1;
					getData();
					break;
				}
				return false;
			}
		});

		pullview.setOnFooterRefreshListener(this);
		pullview.setOnHeaderRefreshListener(this);
		// The first page loads as soon as the views are ready.
		this.getData();
	}

	/**
	 * Starts a request only when the network check passes and no task is running. Otherwise a
	 * footer pull's increment is undone, so pageCount returns to the page still being shown.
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
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		// The pull header is not closed here; onPostExecute closes it when the request ends.
		getType = 0;
		this.getData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pageCount++;
		this.getData();
		// The footer is closed here and closed again in onPostExecute.
		pullview.onFooterRefreshComplete();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null, code;
		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_exper;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 empties list_data, so a reload or a new search replaces earlier results,
			// while later pages add to it.
			if(pageCount == 1)
				list_data.clear();
			if(getType == 1)
				pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The keyword is read from the field when the task starts, so a pull refresh keeps the
			// current filter. The user id comes from the "memberId" preference.
			paramsList.add(new BasicNameValuePair("keyword", edt_search.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
			paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("member_sin_expertlist", paramsList,PriExpActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_exper = new JSONArray(jobj.getString("data"));
							if (jArray_exper != null) {
								for (int i = 0; i < jArray_exper.length(); i++) {
									PriExp unit = new PriExp();
									unit.setAvatar(jArray_exper.getJSONObject(i).getString("avatar"));
									// In picker mode an entry is marked chosen when its expertid
									// is in expertIds. With ids {"3","7"}, entry "7" is marked,
									// and the inner loop stops at the first match.
									if (choose) {
										unit.setChoose(false);
										if (expertIds != null)
											for (int j = 0; j < expertIds.length; j++) {
												if (expertIds[j]
														.equals(jArray_exper
																.getJSONObject(i)
																.getString(
																		"expertid"))) {
													unit.setChoose(true);
													break;
												}
											}
									} else {
										unit.setChoose(false);
									}
									unit.setExpertid(jArray_exper.getJSONObject(i).getString("expertid"));
									unit.setGroupname(jArray_exper.getJSONObject(i).getString("groupname"));
									unit.setRealname(jArray_exper.getJSONObject(i).getString("realname"));
									unit.setSkill(jArray_exper.getJSONObject(i).getString("skill"));
									list_data.add(unit);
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
			// message is set right after code, so a non-null message means code is set. Null means
			// there was no response, or the response could not be parsed that far.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Replaces the adapter contents with the whole accumulated list_data, not just
					// the newly fetched page.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					gridView.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message, PriExpActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),PriExpActivity.this);
			}
			// Both pull indicators close whatever the result, and the dialog is dismissed if it
			// was shown.
			pullview.onHeaderRefreshComplete();
			pullview.onFooterRefreshComplete();
			if(pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
