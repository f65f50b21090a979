/*
 * Shows a hospital's list of KnowledgeUnit entries page by page in a pull-to-refresh ListView
 * inside HospitalDetailActivity, and opens an entry's detail screen on tap. Pull-down resets to
 * page 1 and clears list_data, while pull-up increments pageCount; both go through getData, which
 * runs at most one GetDataTask at a time. The task posts mId, page and userId taken from
 * HospitalDetailActivity's static fields, appends the parsed rows to list_data and stores the
 * collection status in HospitalDetailActivity.coll. onPostExecute hands list_data to the adapter,
 * updates the host's star icon and closes both refresh indicators.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.adapter.KnowledgeLandscapeAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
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

/**
 * @category 医院活动界面
 * */
public class FraHospitalAct extends Fragment implements OnHeaderRefreshListener,
		OnFooterRefreshListener {
	private ListView listView;
	private PullToRefreshView pullview;
	private List<KnowledgeUnit> list_bak;
	private List<KnowledgeUnit> list_data;//存储请求数据
	private int pageCount = 1;
	private DisplayMetrics dm;// 获取屏幕
	/**
	 * Starts at 1, so the first load from initBodyer shows the progress dialog; pull-down sets it
	 * to 0 to load without the dialog.
	 */
	private int getType = 1; // 0:下拉刷新获取,1:加载更多
	private ProgressDialog pd;
	private KnowledgeLandscapeAdapter adapter;
	private GetDataTask getDataTask;
	/**
	 * Set by a cast in initBodyer, so this fragment must be hosted by HospitalDetailActivity or
	 * the cast throws ClassCastException.
	 */
	private HospitalDetailActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fra_hospital_act, container,
				false);
		initBodyer(view);
		return view;
	}

	private void initBodyer(View view) {		
		pd = new ProgressDialog(getActivity());
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		dm = new DisplayMetrics();
		activity = (HospitalDetailActivity) getActivity();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_bak = new ArrayList<KnowledgeUnit>();
		list_data = new ArrayList<KnowledgeUnit>();
		pullview = (PullToRefreshView) view.findViewById(R.id.pullview_02);
		listView = (ListView) view.findViewById(R.id.list_hospital_act);
		// The adapter gets an eighth of the screen width, for example 160 px on a screen 1280 px
		// wide.
		adapter = new KnowledgeLandscapeAdapter(getActivity(), list_bak, dm.widthPixels / 8);
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Bundle bundle = new Bundle();
				bundle.putString("id", list_bak.get(position).getTid());// 点的是显示着的行
				new IntentToOther(getActivity(), KnowledgeLandscapeDetailActivity.class , bundle);
			}
		});
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		getData();
	}
	/**
	 * Returns right after starting a task, so the code below runs only when no request went out,
	 * either because there is no connection or because a task is already running.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(getActivity())) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
		}
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
		// Closes the footer indicator at once, since this call started no task of its own.
		pullview.onFooterRefreshComplete();
	}
	private void loadMore() {
		getType = 1;
		// The page number goes up before the request; getData steps it back if nothing is sent, so
		// 3 returns to 2.
		pageCount++;
		getData();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getType = 0;
		// Rows are dropped before page 1 is fetched so the refreshed list does not keep earlier
		// pages.
		list_data.clear();
		getData();
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadMore();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String code;
		private String message = null;
		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_data;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(getType == 1)
				pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// These ids are read from HospitalDetailActivity's static fields, so they must be set
			// before this fragment loads.
			paramsList.add(new BasicNameValuePair("mId", HospitalDetailActivity.mid));
			paramsList.add(new BasicNameValuePair("page", pageCount+""));
			paramsList.add(new BasicNameValuePair("userId", HospitalDetailActivity.userId));
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Rows are appended to list_data on the background thread. A missing field throws
			// JSONException, which ends the loop but keeps the rows already added along with the
			// code and message read before it.
			String result = comFunction.getDataFromServer("mpublic_com_question", paramsList, getActivity());
			Log.i("hospital", "==>"+result);
			if (result != null) {
				try {
					jobj = new JSONObject(result);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							// coll is written only on a success code, yet onPostExecute reads it
							// for the star icon after any reply that carries a message.
							HospitalDetailActivity.coll = jobj.getInt("status");
							// The data field and its list field are each read as strings and then
							// parsed again.
							JSONObject jsonObject =new JSONObject(jobj.getString("data"));
							jArray_data = new JSONArray(jsonObject.getString("list"));
							if (jArray_data != null) {
								KnowledgeUnit unit;								
								for (int i = 0; i < jArray_data.length(); i++) {
									unit = new KnowledgeUnit();
									unit.setTid(jArray_data.getJSONObject(i).getString("tid"));
									unit.setFid(jArray_data.getJSONObject(i).getString("fid"));
									unit.setAuthor(jArray_data.getJSONObject(i).getString("author"));
									unit.setTitle(jArray_data.getJSONObject(i).getString("title"));
									unit.setName(jArray_data.getJSONObject(i).getString("name"));
									unit.setAddtime(jArray_data.getJSONObject(i).getString("addtime"));
									unit.setViews(jArray_data.getJSONObject(i).getString("views"));
									unit.setAvatar(jArray_data.getJSONObject(i).getString("avatar"));
									unit.setReplies(jArray_data.getJSONObject(i).getString("replies"));
									unit.setAttachment(jArray_data.getJSONObject(i).getString("attachment"));
									unit.setType(jArray_data.getJSONObject(i).getString("type"));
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
			// Cleared first so a later refresh can still start even when the fragment is detached
			// and the rest of this method is skipped.
			getDataTask = null;
			if (!isAdded())
				return;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				}else if(code.equals(HttpCode.SERVICE_NULL)){
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					comFunction.toastMsg(message, getActivity());
				}else{
					comFunction.toastMsg(message, getActivity());
				}
				//每次请求完毕查看是否收藏医院
				activity.image_hos_coll.setVisibility(View.VISIBLE);
				// A coll of 0 picks star_1; any other value picks star_2.
				activity.image_hos_coll.setImageResource(HospitalDetailActivity.coll==0?R.drawable.star_1:R.drawable.star_2);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
			}
			// Both indicators are closed whichever pull started the request.
			pullview.onHeaderRefreshComplete();
			pullview.onFooterRefreshComplete();
			if (pd.isShowing())
				pd.dismiss();
		}
	}
}
