/*
 * Shows a paged grid of pest entries from the "get_gallery_list" service, filtered by a category
 * id and a keyword. Intent extras choose the mode: type 0 shows a title, a search box and a
 * category menu built from a PestTypeUnit, while any other type hides the search box and uses a
 * fixed title. Search, menu picks and pull gestures reset or advance pageCount and then call
 * getData, which starts at most one GetDataTask at a time. The task empties the grid for page 1 on
 * the UI thread, parses the page in the background and appends it when it finishes.
 */
package com.telbetro.yinongbao_hd.activity.pest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailGVAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.pest.PestTypeUnit;
import com.telbetro.yinongbao_hd.unit.pest.PestUnit;
import com.telbetro.yinongbao_hd.view.PopExhibitionType;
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

public class PestTypeLandscapeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
	PullToRefreshView.OnFooterRefreshListener,PopExhibitionType.OnMyItemClickListener{
	private ImageView iv_menu;
	private EditText edt_search;
	private TextView tv_back ,tv_title;
	private GridView mGridView;
	private PullToRefreshView pullview;
	private DisplayMetrics dm;
	private GetDataTask getDataTask;
	private PopExhibitionType<PestTypeUnit> popType;
	private PestTypeUnit unit;
	private List<PestUnit>  list_data;
	private ExperDetailGVAdapter adapter;
	private int pageCount = 1;//页数
	/**
	 * id is sent as catId and search as keyword; both change on search and on menu picks.
	 */
	private String id = "",title = "",search = "";
	private int type = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_landscape_main);
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		list_data = new ArrayList<PestUnit>();
		// Any exception while reading extras is swallowed, so the fields keep whatever was set
		// before it was thrown.
		try {
			type = this.getIntent().getIntExtra("type", 0);
			id = this.getIntent().getStringExtra("id");
			search = this.getIntent().getStringExtra("search");
			if(type == 0){
				title = this.getIntent().getStringExtra("title");
				unit = (PestTypeUnit) this.getIntent().getSerializableExtra("unit");
			}
			Log.v("ms", unit.getCatname() + " ");
		} catch (Exception e) {}
		
		// The views and adapter must exist before getData, because the task's onPreExecute uses
		// the adapter.
		initHeader();
		initBodyer();
		if(type == 0)
			initType();
		this.getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);
		iv_menu = (ImageView) findViewById(R.id.img_landscape_menu);
		if(type == 0){
			tv_title.setText(title);
			iv_menu.setVisibility(View.VISIBLE);
		}else{
			tv_title.setText(this.getString(R.string.tv_header_pest_type));
			edt_search.setVisibility(View.GONE);
		}
		// The keyboard offers a search action; on it the field text becomes the keyword and
		// loading restarts at page 1. Returning false lets the editor also do its default
		// handling.
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				switch (arg1) {
				case EditorInfo.IME_ACTION_SEARCH:
					search = edt_search.getText().toString();
					pageCount = 1;
					getData();
					break;
				}
				return false;
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popType != null)
					popType.showPopupWindow();
			}
		});
	}

	private void initBodyer() {
		pullview = (PullToRefreshView)findViewById(R.id.pullview);
		pullview.setHasMore(true);
		
		mGridView = (GridView) this.findViewById(R.id.gridview_exper);
		// Both sizes come from the screen width, with the integer division done first: for 1260
		// px, 1260 / 21 * 4 = 240 and 1260 / 7 = 180.
		adapter = new ExperDetailGVAdapter<PestUnit>(this, list_data,dm.widthPixels / 21 * 4, dm.widthPixels / 7);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Bundle bundle = new Bundle();
				// position indexes list_data, the same list the adapter was built on, so the
				// tapped entry's id is passed on under "id".
				bundle.putString("id",list_data.get(position).getId());
				new IntentToOther(PestTypeLandscapeActivity.this, PestDetailLandscapeActivity.class, bundle);
			}
		});
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
	}

	private void initType() {
		// The popup gets the full screen width and 17/20 of the screen height, dividing first: for
		// 800 px, 800 / 20 * 17 = 680.
		popType = new PopExhibitionType<PestTypeUnit>(this, unit.getList(),tv_back, dm.widthPixels, dm.heightPixels / 20 * 17);
		popType.setOnMyItemClickListener(this);
	}

	@Override
	public void onMyItemClick(int pPosition, int cPosition) {
		popType.showPopupWindow();
		// pPosition picks the top-level category in unit's list and cPosition the subcategory
		// inside it. Its catid becomes the filter, and the keyword is cleared so the two do not
		// combine.
		id = unit.getList().get(pPosition).getList().get(cPosition).getCatid();
		search = "";
		edt_search.setText("");
		pageCount = 1;
		getData();
	}

	/**
	 * Starts a request only when the network check passes and no task is running. Otherwise a
	 * footer pull's increment is undone: pulling for page 3 while page 2 still loads leaves
	 * pageCount at 2.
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
		this.getData();
		// The pull header closes at once; the task's own dialog shows that loading is under way.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pageCount++;
		this.getData();
		pullview.onFooterRefreshComplete();

	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * message stays null unless a response parsed far enough to read it, and onPostExecute
		 * treats that as a network failure. code is set just before message, so a non-null message
		 * means code is set too.
		 */
		private String message = null, code;
		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_data;
		private ProgressDialog pd;
		/**
		 * Parsed entries collect here in the background and reach list_data only in onPostExecute,
		 * on the UI thread.
		 */
		private List<PestUnit> list_page = new ArrayList<PestUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(PestTypeLandscapeActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// A first-page load empties the grid before the request, so refreshes and new filters
			// replace the results while later pages append.
			if(pageCount == 1) {
				list_data.clear();
				adapter.notifyDataSetChanged();
			}
			paramsList.add(new BasicNameValuePair("catId", id));
			paramsList.add(new BasicNameValuePair("keyword", search));
			paramsList.add(new BasicNameValuePair("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_gallery_list",paramsList,PestTypeLandscapeActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						// Data is parsed only for the success code; for other codes list_page
						// stays empty and the message is shown as a toast.
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_data = new JSONArray(jobj.getString("data"));
							if (jArray_data != null) {
								for (int i = 0; i < jArray_data.length(); i++) {
									PestUnit unit = new PestUnit();
									unit.setId(jArray_data.getJSONObject(i).getString("id"));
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
			// Cleared first so that the next getData call can start a new task.
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					list_data.addAll(list_page);
					adapter.notifyDataSetChanged();
				}else{
					comFunction.toastMsg(message, PestTypeLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),PestTypeLandscapeActivity.this);
			}
			if(pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
