/*
 * Builds the video home screen. One GetDataTask fetches get_video_index, makes a VideoMainUnit
 * with its list of videos for each category, and passes the result to ExhibitionMainAdapter.
 * Tapping a category title opens VideoTypeLandscapeActivity with type 0 and that category's id and
 * name. The keyboard search action opens the same screen with type 1 and the query text. A single
 * progress dialog covers the load, and failures or a missing network show toasts.
 */
package com.telbetro.yinongbao_hd.activity.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionMainAdapter;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionMainAdapter.OnItemTitleClickListener;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.video.VideoMainUnit;
import com.telbetro.yinongbao_hd.unit.video.VideoUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频首页：按分类显示视频
 */
public class VideoLandscapeActivity extends Activity {
	private ListView listView;
	private TextView tv_back, tv_title;
	private EditText edt_search;
	private DisplayMetrics dm;
	/**
	 * list_data is filled by the task and read on title taps; list_bak is only the adapter's
	 * starting list and is replaced through setList once data arrives.
	 */
	private List<VideoMainUnit> list_data, list_bak;
	private ExhibitionMainAdapter<VideoMainUnit> adapter;
	private GetDataTask getDataTask;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the exhibition layout, so the view ids below come from that screen.
		setContentView(R.layout.activity_exhibition_landscape_main);
		// initData must run first: initBodyer reads dm and list_bak, and getData shows pd.
		initData();
		initHeader();
		initBodyer();
		getData();
	}

	private void initData() {
		pd = new ProgressDialog(VideoLandscapeActivity.this);
		pd.setMessage(getString(R.string.pd_data_link));
		pd.setIndeterminate(true);
		pd.setCancelable(true);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_bak = new ArrayList<VideoMainUnit>();
		list_data = new ArrayList<VideoMainUnit>();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);

		tv_title.setText(getString(R.string.tv_header_video));

		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				VideoLandscapeActivity.this.finish();
			}
		});

		// Shows a search action on the keyboard; only that action starts a search.
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putString("search", edt_search.getText().toString());
					new IntentToOther(VideoLandscapeActivity.this,
							VideoTypeLandscapeActivity.class, bundle);
					// Clears the box so it is empty when the user comes back.
					edt_search.setText("");
				}
				// Returning false leaves the action unconsumed.
				return false;
			}
		});
	}

	private void initBodyer() {
		listView = (ListView) findViewById(R.id.listview);
		adapter = new ExhibitionMainAdapter<VideoMainUnit>(
				VideoLandscapeActivity.this, list_bak, dm.widthPixels);
		adapter.setOnItemTitleClickListener(new OnItemTitleClickListener() {
			@Override
			public void onTitleClick(int position) {
				Bundle bundle = new Bundle();
				// position indexes list_data, the list handed to the adapter after loading, so
				// title rows line up with categories.
				bundle.putString("id", list_data.get(position).getCatId());
				bundle.putString("title", list_data.get(position).getCatName());
				bundle.putInt("type", 0);
				new IntentToOther(VideoLandscapeActivity.this,
						VideoTypeLandscapeActivity.class, bundle);
			}
		});
		listView.setAdapter(adapter);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(VideoLandscapeActivity.this)) {
			// Only one load runs at a time; calls made while a task is running start nothing.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					VideoLandscapeActivity.this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_data;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Emptied before the request so a reload does not duplicate categories.
			list_data.clear();
			paramsList = new ArrayList<NameValuePair>();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("get_video_index",
					paramsList, VideoLandscapeActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// data and each picturelist are parsed from their string form. A missing
						// key or malformed entry throws and ends the loop, which leaves only the
						// categories already added in list_data.
						jArray_data = new JSONArray(jobj.getString("data"));
						for (int i = 0; i < jArray_data.length(); i++) {
							VideoMainUnit unit = new VideoMainUnit();
							unit.setCatId(jArray_data.getJSONObject(i).getString("catid"));
							unit.setCatName(jArray_data.getJSONObject(i).getString("catname"));
							JSONArray jArray_p = new JSONArray(jArray_data.getJSONObject(i).getString("picturelist"));
							List<VideoUnit> list = new ArrayList<VideoUnit>();
							for (int j = 0; j < jArray_p.length(); j++) {
								VideoUnit unit_p = new VideoUnit();
								unit_p.setId(jArray_p.getJSONObject(j).getString("id"));
								unit_p.setVid(jArray_p.getJSONObject(j).getString("vid"));
								unit_p.setThumb(jArray_p.getJSONObject(j).getString("thumb"));
								unit_p.setTitle(jArray_p.getJSONObject(j).getString("title"));
								list.add(unit_p);
							}
							unit.setPicturelist(list);
							list_data.add(unit);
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
			// Cleared first so getData can start a new load.
			getDataTask = null;
			// message is read after code, so a non-null message means code is set.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Clears the adapter's current list, then passes it list_data.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				} else {
					comFunction.toastMsg(message, VideoLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						VideoLandscapeActivity.this);
			}
			// The dialog is cancelable, so the user may already have dismissed it.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
