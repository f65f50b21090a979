/*
 * Shows a paged grid of groups fetched from the server's get_group_hot endpoint, with a pull down
 * to reload from page 1 and a pull up to load the next page. onStart triggers a header refresh,
 * which resets pageCount and calls getData; getData starts a GetDataTask only when a network is
 * available and no task is running, so getDataTask doubles as an in-flight flag. The task appends
 * parsed MyGroupUnit items to list_data, which keeps all pages loaded so far, and onPostExecute
 * copies the whole list into the adapter. Tapping a cell opens GroupInductionLandscapeActivity
 * with the group's id, icon and a type of 0.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.group.GroupInductionLandscapeActivity;
import com.telbetro.yinongbao_hd.adapter.group.GroupListAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.MyGroupUnit;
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

@SuppressLint("NewApi")
public class GroupLandscapeHotFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView pullview;
	private GridView gridView;
	private ArrayList<MyGroupUnit> list_data;
	private GroupListAdapter adapter;
	/**
	 * One-based page number sent as "page"; 1 means the results are rebuilt from scratch.
	 */
	private int pageCount = 1;
	/**
	 * Shown only while pages after the first load; the first page relies on the pull view alone.
	 */
	private ProgressDialog pd;
	private DisplayMetrics dm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pd = new ProgressDialog(getActivity());
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		dm = new DisplayMetrics();
		// Screen metrics are read here because onCreate runs before onCreateView, where initBodyer
		// needs the width.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart comes after onCreateView, so pullview exists; every start of the fragment
		// reloads page 1.
		pullview.headerRefreshing();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View grouphotView = inflater.inflate(R.layout.fragment_gridview, container, false);
		// Accumulates items from every loaded page and is recreated each time the view is built.
		list_data = new ArrayList<MyGroupUnit>();
		initBodyer(grouphotView);
		return grouphotView;
	}

	private void initBodyer(View grouphotView) {
		pullview = (PullToRefreshView) grouphotView.findViewById(R.id.pullview);
		gridView = (GridView) grouphotView.findViewById(R.id.gridview);
		// Passes a tenth of the screen width in pixels, for example 128 on a 1280-pixel-wide
		// display.
		adapter = new GroupListAdapter(getActivity(), dm.widthPixels / 10);
		pullview.setHasMore(true);
		gridView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String itemid = adapter.getItem(position).id;
				Bundle bundle = new Bundle();
				bundle.putString("fid", itemid);
				bundle.putString("icon", adapter.getItem(position).icon);
				bundle.putInt("type", 0);
				new IntentToOther(getActivity(),
						GroupInductionLandscapeActivity.class, bundle);
			}
		});

	}

	private void getData() {
		if (comFunction.isWiFi_3G(getActivity())) {
			// While a task is running a new request is dropped, not queued.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction
					.toastMsg(getString(R.string.toast_net_link), getActivity());
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// Completion is signalled right after the request starts, so the header closes before the
		// data arrives.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page only advances when a request will actually start; pulling up twice while page 2
		// loads keeps pageCount at 2 instead of jumping to 3.
		if (getDataTask == null && comFunction.isWiFi_3G(getActivity()))
			pageCount++;
		getData();
		pullview.onFooterRefreshComplete();
	}

	private GetDataTask getDataTask;

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 discards earlier results; later pages keep them so new items append, and show
			// the progress dialog instead.
			if (pageCount == 1)
				list_data.clear();
			else
				pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The page goes as a string, for example "3".
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_group_hot",
					paramsList, getActivity());
			System.out.println("requery: " + requery);
			// With no response, message stays null and onPostExecute shows the network toast.
			if (requery == null)
				return null;
			// Stays 0 when the server reports a code other than success, so the result is then 0.
			int size = 0;
			try {
				jobj = new JSONObject(requery);
				if (jobj == null)
					return null;
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Only a success code adds items; any other code leaves list_data as it was and
				// its message is shown later.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_questions = jobj.optJSONArray("data");
					if (jArray_questions == null) {
						return null;
					}
					size = jArray_questions.length();
					for (int i = 0; i < size; i++) {
						MyGroupUnit group = new MyGroupUnit(
								jArray_questions.optJSONObject(i));
						list_data.add(group);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return size;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The flag is cleared before the isAdded check, so a later refresh can start a new
			// task even if this result is discarded.
			getDataTask = null;
			if (!isAdded())
				return;
			// message is assigned only after code has been parsed, so code is set whenever message
			// is non-null.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter is refilled with the full accumulated list, so every page load
					// redraws all items, not just the new ones.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					if (result != null && result == 0) {
					}
				} else {
					comFunction.toastMsg(message, getActivity());
				}
			} else
				comFunction.toastMsg(getString(R.string.toast_net_link),
						getActivity());
			// The dialog is showing only for pages after the first, so it is dismissed only then.
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
