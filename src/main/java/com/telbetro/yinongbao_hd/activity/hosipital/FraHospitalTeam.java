/*
 * Shows a paged list of team experts with pull-to-refresh. A header pull restarts at page 1 and
 * clears the accumulated list, and a footer pull asks for the next page. GetDataTask posts mId,
 * page and userId to "mpublic_com_expert" and appends the parsed HospitalTeam rows to list_data on
 * the background thread. onPostExecute then hands the whole list to the adapter and updates the
 * host activity's star from the shared static coll. Only one request runs at a time, and a footer
 * pull that cannot send rolls pageCount back.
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
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专家，团队
 *
 */
public class FraHospitalTeam extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Accumulates rows across pages; only a header refresh empties it.
	 */
	private List<HospitalTeam> list_data;
	/**
	 * Only the adapter's starting list; after the first successful load the adapter is given
	 * list_data instead.
	 */
	private List<HospitalTeam> list_bak;
	private HospitalTeamAdapter adapter;
	private ProgressDialog pd;
	private GetDataTask getDataTask;
	/**
	 * Pages are 1-based, and the value is sent as the "page" parameter.
	 */
	private int pageCount = 1;
	/**
	 * 0 means first load or header refresh, 1 means footer load. It stays 1 after a footer pull
	 * until the next header refresh.
	 */
	private int getType = 0;
	private ListView listView;
	private PullToRefreshView pullview;
	private DisplayMetrics dm ;
	private HospitalDetailActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View maintainView = inflater.inflate(R.layout.fra_hospital_team,
				container, false);
		initBodyer(maintainView);
		return maintainView;
	}

	private void initBodyer(View maintainView) {
		pd = new ProgressDialog(getActivity());
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		activity = (HospitalDetailActivity) getActivity();
		list_bak = new ArrayList<HospitalTeam>();
		list_data = new ArrayList<HospitalTeam>();
		pullview = (PullToRefreshView) maintainView.findViewById(R.id.pullview);
		listView = (ListView) maintainView.findViewById(R.id.list_hospital_team);
		// Each item gets half the screen width, for example 540 px on a 1080-pixel-wide display.
		adapter = new HospitalTeamAdapter(getActivity(), list_bak, dm.widthPixels/2);
		listView.setAdapter(adapter);
		// Footer loading stays enabled, since nothing here ever sets it to false.
		pullview.setHasMore(true);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		getData();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(getActivity())) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					getActivity());
		}
		// For example, a footer pull raises the page from 2 to 3. If offline or a request is still
		// running, it falls back to 2. Page 1 is never lowered.
		if (pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
		pullview.onFooterRefreshComplete();
	}

	private void loadMore() {
		getType = 1;
		pageCount++;
		getData();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getType = 0;
		// Clearing here makes the page-1 reply replace the list rather than append to it.
		list_data.clear();
		getData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadMore();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		String message = null, code;
		private JSONObject jobj;
		private JSONArray jArray_exper;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only footer loads show the dialog; header pulls rely on the pull view's own
			// indicator.
			if (getType == 1) {
				pd.show();
			}
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("mId", HospitalDetailActivity.mid));
			paramsList.add(new BasicNameValuePair("page", "" + pageCount));
			paramsList.add(new BasicNameValuePair("userId", HospitalDetailActivity.userId));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("mpublic_com_expert",
					paramsList, getActivity());
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_exper = new JSONArray(jobj.getString("data"));
							if (jArray_exper != null) {
								// Unlike the detail fragment, "status" is read from the top-level
								// object, not from an array element.
								HospitalDetailActivity.coll = jobj.getInt("status");
								for (int i = 0; i < jArray_exper.length(); i++) {
									HospitalTeam unit = new HospitalTeam();
									unit.setAvatar(jArray_exper.getJSONObject(i).getString("avatar"));
									unit.setBio(jArray_exper.getJSONObject(i).getString("bio"));
									unit.setExpertid(jArray_exper.getJSONObject(i).getString("expertid"));
									unit.setGroupname(jArray_exper.getJSONObject(i).getString("groupname"));
									unit.setRealname(jArray_exper.getJSONObject(i).getString("realname"));
									unit.setMobile(jArray_exper.getJSONObject(i).getString("mobile"));
									// list_data is changed off the UI thread; the adapter only
									// receives it in onPostExecute.
									list_data.add(unit);
								}
								if (!list_data.isEmpty()) {
									Log.i("json3", "==>" + list_data.get(0).getAvatar());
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
			if (!isAdded())
				return;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter's list is cleared and replaced with the whole accumulated
					// list_data, not just the new page.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				}else{
					comFunction.toastMsg(message, getActivity());
				}
				// The star is refreshed for any parsed reply, including error codes, so it may
				// show a coll value from an earlier reply.
				activity.image_hos_coll.setVisibility(View.VISIBLE);
				activity.image_hos_coll.setImageResource(HospitalDetailActivity.coll == 0 ? R.drawable.star_1
						: R.drawable.star_2);
			}else{
				// A null message means no reply or an unparsable one, so the network toast is
				// shown.
				comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
			}
			// Both indicators are closed regardless of which pull started the request.
			pullview.onHeaderRefreshComplete();
			pullview.onFooterRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

}
