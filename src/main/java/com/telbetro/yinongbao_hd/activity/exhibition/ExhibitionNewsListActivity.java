/*
 * Loads a single, unpaged list of news titles for one company from the "get_shop_company_news"
 * endpoint and shows it in a ListView. onCreate reads the "id" extra as the company id and calls
 * getData, which starts a GetDataTask only when the network check passes and no task is running.
 * The task adds each parsed item to list_data. On success, onPostExecute calls initData, which
 * attaches a new adapter over list_data and a click handler that opens the web detail screen for
 * the tapped item's id, with type 1.
 */
package com.telbetro.yinongbao_hd.activity.exhibition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionNewsAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionNewsUnit;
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
 * 展会公司新闻列表页
 */
public class ExhibitionNewsListActivity extends Activity{
	
	private RelativeLayout rl_back;//标题栏
	private TextView tv_title;//标题栏
	private ListView mListView;//列表
	
	private ExhibitionNewsAdapter adapter;
	
	private GetDataTask getDataTask;
	
	private List<ExhibitionNewsUnit> list_data;
	
	/**
	 * Company id from the "id" extra, sent as "companyId"; it stays null when the extra is absent.
	 */
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_list);
		list_data=new ArrayList<ExhibitionNewsUnit>();
		try{
			id=getIntent().getStringExtra("id");
		}
		catch(Exception e){}
		initHeader();
		initBodyer();
		getData();
	}
	private void initHeader()
	{
		rl_back=(RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title=(TextView) findViewById(R.id.tv_header_title);
		
		tv_title.setText(getString(R.string.label_exhibition_company_new));
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void initBodyer()
	{
		// No adapter or click listener is set here; initData adds them once a load succeeds, so
		// the list stays empty until then.
		mListView=(ListView) findViewById(R.id.listview);
	}

	/**
	 * 获取数据
	 */
	private void getData()
	{
		
		// With no paging, one request loads the whole list.
		if(comFunction.isWiFi_3G(this)){
			if(getDataTask==null){
			getDataTask=new GetDataTask();
			getDataTask.execute();
			}
		}
		else
		{
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	/**
	 * 初始化数据
	 */
	private void initData()
	{
		adapter=new ExhibitionNewsAdapter(this,list_data);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			
				Bundle bundle=new Bundle();
				// position indexes list_data, which the adapter wraps.
				bundle.putString("id", list_data.get(position).getId());
				//添加一个type，下一级为WEB
				bundle.putInt("type", 1);
				new IntentToOther(ExhibitionNewsListActivity.this, ExhibitionLandscapeWebDetailActivity.class, bundle);
			}
			
		});
		mListView.setAdapter(adapter);
	}

	/**
	 * 获取数据的异步
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void>{

		private JSONArray jArray;
		private JSONObject jobj;
		private ProgressDialog pd;
		private String message = null;
		private List<NameValuePair> paramsList;
		private String code;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExhibitionNewsListActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("companyId", id));
		}
		@Override
		protected Void doInBackground(Void... pragm) {
			// Runs off the UI thread; a null response leaves message null, which onPostExecute
			// reports as a network failure.
			String requery = comFunction.getDataFromServer("get_shop_company_news", paramsList,ExhibitionNewsListActivity.this);
			System.out.println("requery: "+requery);
			if(requery!=null){
				try {
					jobj = new JSONObject(requery);
				if(jobj!=null){
				// The reply must hold string "code" and "message"; "data" is parsed only on
				// success, and a JSONException is only logged.
				code=jobj.getString("code");
				message = jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					jArray = new JSONArray(jobj.getString("data"));
					if(jArray!=null){
						for(int i=0;i<jArray.length();i++)
						{
							ExhibitionNewsUnit unit=new ExhibitionNewsUnit();
							unit.setId(jArray.getJSONObject(i).getString("id"));
							unit.setTitle(jArray.getJSONObject(i).getString("title"));
							
							list_data.add(unit);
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
			// Cleared so that a later getData can start a new task.
			getDataTask = null;
			if(message!=null)
			{
				// On failure the server's message is shown as a toast and no adapter is attached.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
				initData();
				}
				else
				{
					comFunction.toastMsg(message, ExhibitionNewsListActivity.this);
				}
			}
			else
			{
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionNewsListActivity.this);
			}
			// The dialog may already be gone if the user cancelled it, hence the check.
			if(pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
