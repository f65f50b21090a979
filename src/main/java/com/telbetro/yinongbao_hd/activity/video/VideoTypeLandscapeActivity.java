/*
 * Shows a four-column, pull-to-refresh grid of videos for either one category or a search keyword,
 * chosen by the "type" intent extra. onCreate reads the extras, builds the header and the grid,
 * and then calls getData. getData starts one GetDataTask at a time; header pulls reset pageCount
 * to 1 and footer pulls advance it. The task posts catId or keyword plus the page to
 * "get_video_list" and parses the items into its own list. On success it appends them to
 * list_data, which the grid adapter shares; page 1 clears list_data first, so a refresh replaces
 * the grid and paging adds to it.
 */
package com.telbetro.yinongbao_hd.activity.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailGVAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.video.VideoUnit;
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

/**
 * 视频列表页、搜索页
 * */
public class VideoTypeLandscapeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	
	/**
	 * Both stay "" unless the type 0 extras supply them; getStringExtra returns null when an extra
	 * is absent.
	 */
	private String id = "", title = "";//视频列表ID、title
	private TextView tvback, tv_title;
	private int type = 0; //type=0.视频列表、type=1.搜索
	private String search = ""; //搜索内容
	/**
	 * Non-null while a request is in flight; getData uses it as a guard, and onPostExecute sets it
	 * back to null.
	 */
	private GetDataTask getDataTask;
	
	private PullToRefreshView pullview;
	private GridView mGridView;
	private List<VideoUnit> list_data;
	private ExperDetailGVAdapter adapter;
	/**
	 * 1-based page sent to the server: footer pulls raise it, header pulls reset it to 1, and
	 * getData lowers it again when it sends nothing.
	 */
	private int pageCount = 1;
	private DisplayMetrics dm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_showfour);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_data = new ArrayList<VideoUnit>();
		// Any exception while reading the extras is swallowed, leaving the defaults in place.
		try
		{
			type = getIntent().getIntExtra("type", 0);
			if(type == 0)
			{
				id = getIntent().getStringExtra("id");
				title = getIntent().getStringExtra("title");
			}else{
				search = getIntent().getStringExtra("search");
			}
			System.out.println("id: "+id);
			System.out.println("search: "+search);
		}catch(Exception e){}
		
		initHeader();
		initBodyer();
		getData();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		if(type == 0)
		{
			tv_title.setText(title);
		}else{
			tv_title.setText(getString(R.string.tv_header_video_type));
		}
		tvback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void initBodyer() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true); //有无更多
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setNumColumns(4);
		// Item sizes come from the screen width with integer division at each step: at 1280 px,
		// (1280/21)*4 = 60*4 = 240 and 1280/7 = 182.
		adapter = new ExperDetailGVAdapter<VideoUnit>(VideoTypeLandscapeActivity.this, list_data, ((dm.widthPixels) / 21) * 4, dm.widthPixels / 7);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Bundle bundle = new Bundle();
				// Tapping a cell passes that item's id and vid to the detail screen.
				bundle.putString("id", list_data.get(position).getId());
				bundle.putString("vid", list_data.get(position).getVid());
				new IntentToOther(VideoTypeLandscapeActivity.this, VideoDesLandscapeActivity.class, bundle);
			}
		});
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
	}
	
	private void getData()
	{
		if(comFunction.isWiFi_3G(VideoTypeLandscapeActivity.this))
		{
			if(getDataTask == null)
			{
				getDataTask = new GetDataTask();
				getDataTask.execute();
				return;
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link), VideoTypeLandscapeActivity.this);
		}
		// Reached when there is no network or a task is already running. For example, a footer
		// pull raises pageCount from 2 to 3, the request is skipped, and pageCount drops back to 2
		// so the next pull asks for page 3 again. Page 1 is never lowered.
		if(pageCount > 1)
			pageCount--;// 没有发出请求：上拉加的页数退回
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// The pull indicator is reset as soon as getData returns, not when the task finishes; the
		// progress dialog covers the wait.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pageCount ++;
		getData();
		pullview.onFooterRefreshComplete();
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private List<NameValuePair> paramsList;//请求
		private String code;//返回码
		private JSONArray jArray_data;
		private String message = null;
		private ProgressDialog pd;
		/**
		 * Items of this one page only; they are merged into list_data in onPostExecute on the UI
		 * thread.
		 */
		private List<VideoUnit> list_page = new ArrayList<VideoUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(VideoTypeLandscapeActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			// Page 1 means a fresh load, so old items are cleared before the request rather than
			// after it.
			if(pageCount == 1)
			{
				list_data.clear();
				adapter.notifyDataSetChanged();
			}
			paramsList = new ArrayList<NameValuePair>();
			if(type == 0)
			{
				paramsList.add(new BasicNameValuePair("catId", id));
			}else{
				paramsList.add(new BasicNameValuePair("keyword", search));
			}
			paramsList.add(new BasicNameValuePair("page", ""+pageCount));
		}

		@Override
		protected Void doInBackground(Void... pragm) {
			String requery = comFunction.getDataFromServer("get_video_list", paramsList, VideoTypeLandscapeActivity.this);
			System.out.println("requery: " + requery);
			if(requery != null)
			{
				try {
					jobj = new JSONObject(requery);
					if(jobj != null)
					{
						code = jobj.getString("code");
						message = jobj.getString("message");
						if(code.equals(HttpCode.SERVICE_SUCCESS))
						{
							// The "data" field is read as a string and reparsed as an array. A
							// missing key in an item throws JSONException and stops the loop, but
							// items already added stay in list_page and are still appended,
							// because code was already set to success.
							jArray_data = new JSONArray(jobj.getString("data"));
							if (jArray_data != null) {
								for (int i = 0; i < jArray_data.length(); i++) {
									VideoUnit unit = new VideoUnit();
									unit.setId(jArray_data.getJSONObject(i).getString("id"));
									unit.setVid(jArray_data.getJSONObject(i).getString("vid"));
									unit.setThumb(jArray_data.getJSONObject(i).getString("thumb"));
									unit.setTitle(jArray_data.getJSONObject(i).getString("title"));
									list_page.add(unit);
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
			// Cleared so the next refresh or page pull can start a new task.
			getDataTask = null;
			// message is set only after code has been read, so a non-null message means a parsed
			// server reply. A null message means there was no response or the JSON could not be
			// parsed, and the network toast is shown.
			if(message != null)
			{
				if(code.equals(HttpCode.SERVICE_SUCCESS))
				{
					list_data.addAll(list_page);
					adapter.notifyDataSetChanged();
				}else{
					comFunction.toastMsg(message, VideoTypeLandscapeActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), VideoTypeLandscapeActivity.this);
			}
			if(pd.isShowing())
			{
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
