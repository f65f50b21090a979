/*
 * Shows a paged grid of shop items fetched from the "get_shop_list" endpoint, filtered by a
 * category id and a keyword taken from the launching intent. onCreate reads the extras, builds the
 * header, search box and grid, builds a popup of category buttons when type is 0, and then calls
 * getData. Every refresh path (keyword search, category button, pull-down and pull-up) first
 * changes id, search or pageCount and then calls getData, which runs at most one GetDataTask at a
 * time. The task reads those shared fields in onPreExecute and clears the shared list_data on page
 * 1. It then appends its parsed page to list_data on the UI thread in onPostExecute.
 */
package com.telbetro.yinongbao_hd.activity.exhibition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailGVAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionTypeUnit;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionUnit;
import com.telbetro.yinongbao_hd.view.PopExhibitionCompany;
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
 * 类型列表
 */
public class ExhibitionLandscapeTypeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	
	private PullToRefreshView pullview;
	private GridView mGridView;
	
	private TextView tv_title,tv_back;
	private EditText edt_search;
	private ImageView iv_menu;
	
	private ExperDetailGVAdapter adapter;
	
	private List<ExhibitionUnit> list_data;
	
	private GetDataTask getDataTask;
	
	private DisplayMetrics dm;
	
	
	/**
	 * Overwritten in onCreate by getStringExtra, which yields null when the extra is absent, so
	 * the "" default does not survive a missing extra.
	 */
	private String id="";
	private String title="";
	/**
	 * Read from the "type" int extra; when it is 0 the title and the category unit are also read,
	 * and the category popup is built.
	 */
	private int type =0;// 为0时显示分类菜单和搜索框
	private String search="";
	/**
	 * 1-based page number sent as "page"; every new query resets it to 1 and each pull-up raises
	 * it by one.
	 */
	private int pageCount=1;
	
	private List<Button> listBtn;
	private ExhibitionTypeUnit unit;
	private PopExhibitionCompany popType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_landscape_main);
		dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_data=new ArrayList<ExhibitionUnit>();
		listBtn=new ArrayList<Button>();
		
		//获取出传递过来的值
		try{
			// A failure while reading extras is only logged, so the activity goes on with whatever
			// values were set before the failure.
			type=getIntent().getIntExtra("type", 0);
			id=getIntent().getStringExtra("id");
			search=getIntent().getStringExtra("search");
			if(type==0)
			{
				title=getIntent().getStringExtra("title");
				unit=(ExhibitionTypeUnit) getIntent().getSerializableExtra("unit");
			}
			Log.v("ms", "id="+id+" type="+type);
			Log.v("search", "search=="+search);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// initHeader must come first because initSearch and initType use edt_search and iv_menu
		// found there; initBodyer creates the adapter that GetDataTask.onPreExecute notifies, so
		// it must precede getData.
		initHeader();
		initSearch();
		initBodyer();
		if(type==0)
			initType();
		
		getData();
	}
	
	private void initHeader()
	{
		tv_back=(TextView) findViewById(R.id.tvback);
		tv_title=(TextView) findViewById(R.id.tv_landscape_headertitle);
		edt_search=(EditText) findViewById(R.id.edt_landscape_search);
		iv_menu=(ImageView) findViewById(R.id.img_landscape_menu);
		
		if(type==0)
		tv_title.setText(title);
		else
		tv_title.setText(getString(R.string.tv_header_exhibition_type));
		
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	private void initSearch()
	{
		if(type==0)
			iv_menu.setVisibility(View.VISIBLE);
		else
		{
			iv_menu.setVisibility(View.INVISIBLE);
			edt_search.setVisibility(View.GONE);
		}
		// Pressing the keyboard's search action replaces the keyword, restarts at page 1 and
		// fetches; returning false lets the editor also run its default handling.
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search = edt_search.getText().toString();
					pageCount=1;
					getData();
				}
				return false;
			}
		});
		
		iv_menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// popType is only built when type is 0, so otherwise this click does nothing.
				if(popType!=null)
					popType.showPopupWindow();
			}
		});
	}
	private void initType()
	{
		// Builds one Button per category in unit.getC_types() and collects them in listBtn, which
		// is handed to the popup below.
		for(int i=0;i<unit.getC_types().size();i++)
		{
			Button btn=new Button(this);
			btn.setText(unit.getC_types().get(i).getCatname());
			btn.setBackgroundResource(R.drawable.btn_exhibition_company_type_style);
			btn.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
			btn.setGravity(Gravity.CENTER);
			// pos captures the loop index so that each click handler reads its own category.
			final int pos=i;
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A category click calls showPopupWindow, switches id to that category's
						// catid, clears the keyword in both the field and search, and reloads from
						// page 1.
						popType.showPopupWindow();
						id=unit.getC_types().get(pos).getCatid();
						search="";
						edt_search.setText("");
						pageCount=1;
						getData();
					}
				});
			
			listBtn.add(btn);
		}
		if(popType!=null)
			popType=null;
		// The popup is anchored on iv_menu and sized to a fifth of the screen width and half its
		// height, e.g. 256 by 400 px on a 1280×800 display.
		popType=new PopExhibitionCompany(this,listBtn, iv_menu, dm.widthPixels/5, dm.heightPixels/2);
	}
	
	private void initBodyer()
	{
		pullview=(PullToRefreshView) findViewById(R.id.pullview);
		pullview.setHasMore(true);
		mGridView=(GridView) findViewById(R.id.gridview_exper);
		// The integer division happens first: on a 1280 px wide screen 1280/189 is 6, giving 6*40
		// = 240 px for both sizes.
		adapter=new ExperDetailGVAdapter(this,list_data,dm.widthPixels/189*40,dm.widthPixels/189*40);
		mGridView.setAdapter(adapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Bundle bundle=new Bundle();
				// position indexes list_data, the same list the adapter shows, and the item's id
				// is passed on as "id".
				bundle.putString("id", list_data.get(position).getId());
				new IntentToOther(ExhibitionLandscapeTypeActivity.this, ExhibitionLandscapeDetailActivity.class, bundle);
			}
		});

		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
	}
	
	/**
	 * 获取数据
	 */
	private void getData()
	{
		// A task starts only when the network check passes and no task is running; if a task is
		// already running, the call falls through without a request.
		if(comFunction.isWiFi_3G(this))
		{
			if(getDataTask==null){
			getDataTask=new GetDataTask();
			getDataTask.execute();
			return;
			}
		}
		else
		{
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
		// For example, a pull-up during a pending load moves pageCount from 2 to 3, and this step
		// brings it back to 2, so the next pull-up asks for page 3 again.
		if(pageCount>1)
			pageCount--;// 没有发出请求：上拉加的页数退回
	}
	
	
	@Override
	public void onFooterRefresh(PullToRefreshView arg0) {
		pageCount=pageCount+1;
		getData();
		// The footer spinner is closed as soon as getData returns, not when the task finishes.
		pullview.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView arg0) {
		// Pull-down restarts at page 1, and onPreExecute then clears list_data before the new
		// first page is appended.
		pageCount=1;
		getData();
		pullview.onHeaderRefreshComplete();
	}


	/**
	 * 获取数据的异步
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void>{

		private JSONArray jArray_data;
		private JSONObject jobj;
		private ProgressDialog pd;
		private String message = null;
		/**
		 * Collects this request's items so that list_data is only changed on the UI thread, in
		 * onPostExecute.
		 */
		private List<ExhibitionUnit> list_page = new ArrayList<ExhibitionUnit>();
		
		private List<NameValuePair> paramsList;
		private String code;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExhibitionLandscapeTypeActivity.this);
			pd.setIndeterminate(true);
			// Cancelling only hides the dialog; the task keeps running.
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();

			if(pageCount==1) {
			list_data.clear();
			adapter.notifyDataSetChanged();
			}
			paramsList = new ArrayList<NameValuePair>();
			// id and search are read here on the UI thread, so later changes to these fields do
			// not affect a request already in flight.
			paramsList.add(new BasicNameValuePair("catId", id));
			paramsList.add(new BasicNameValuePair("keyword", search));
			paramsList.add(new BasicNameValuePair("page", "" + pageCount));
		}
		@Override
		protected Void doInBackground(Void... pragm) {
			// Runs off the UI thread; a null response leaves message null, which onPostExecute
			// reports as a network failure.
			String requery = comFunction.getDataFromServer("get_shop_list", paramsList,ExhibitionLandscapeTypeActivity.this);
			System.out.println("requery: "+requery);
			if(requery!=null){
				try {
					jobj = new JSONObject(requery);
				if(jobj!=null){
				// The reply must hold string "code" and "message", and "data" is parsed as an
				// array only on success. A JSONException, such as from a missing item key, is only
				// logged, and items parsed before it stay in list_page.
				code=jobj.getString("code");
				message = jobj.getString("message");
				System.out.println("message:"+message);
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
				jArray_data = new JSONArray(jobj.getString("data"));
					if(jArray_data!=null){
						for(int i=0;i<jArray_data.length();i++)
						{
							ExhibitionUnit unit=new ExhibitionUnit();
							unit.setId(jArray_data.getJSONObject(i).getString("id"));
							unit.setThumb(jArray_data.getJSONObject(i).getString("pic_url"));
							unit.setTitle(jArray_data.getJSONObject(i).getString("title"));
							
							list_page.add(unit);
						}
					}
				}
				}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that a later getData can start a new task.
			getDataTask = null;
			// message is non-null only after code was read, so code.equals below always has a
			// parsed code.
			if(message!=null)
			{
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
				// Appends after whatever list_data already holds, so page 2 follows page 1.
				list_data.addAll(list_page);
				adapter.notifyDataSetChanged();
				}
				else
				{
					adapter.notifyDataSetChanged();// 没有数据：清掉上一次的结果
					comFunction.toastMsg(message, ExhibitionLandscapeTypeActivity.this);
				}
			}
			else
			{
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionLandscapeTypeActivity.this);
			}
			if(pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
