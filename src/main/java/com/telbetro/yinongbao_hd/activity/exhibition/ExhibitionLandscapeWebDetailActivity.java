/*
 * Shows one company news item or technology article, chosen by the intent's "id" and "type"
 * extras. The type selects both the header title and the server endpoint: 1 means news and any
 * other value means technology. GetDataTask fetches title, time and HTML content off the UI thread
 * and fills the views on success, or shows a toast with the server message or a network error;
 * getDataTask is non-null only while that request runs.
 */
package com.telbetro.yinongbao_hd.activity.exhibition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展会公司新闻详情（type=1）、技术详情（type=0）
 */
public class ExhibitionLandscapeWebDetailActivity extends Activity {

	private TextView tv_back, tv_header_title;
	private TextView tv_title, tv_date;
	private WebView web_content;

	private GetDataTask getDataTask;

	private String id;
	/**
	 * Defaults to 0, the technology variant; only the value 1 selects news.
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibition_landscape_technology_detail);
		// Any exception while reading the extras is swallowed, leaving id null and type 0.
		try {
			id = getIntent().getStringExtra("id");
			type = getIntent().getIntExtra("type", 0);
		} catch (Exception e) {
		}
		initHeader();
		initBodyer();
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_header_title = (TextView) findViewById(R.id.tv_header_title);
		// The header depends on type, so the extras must be read before initHeader runs.
		if (type == 1)
			tv_header_title.setText(getString(R.string.tv_header_exhibition_news_detail));
		else
			tv_header_title.setText(getString(R.string.tv_header_exhibition_technology_detail));
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBodyer() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_date = (TextView) findViewById(R.id.tv_date);
		web_content = (WebView) findViewById(R.id.web_content);
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A load already running is not started again.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * 获取数据的异步
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj, jobj_data;
		private ProgressDialog pd;
		private String message = null;
		private List<NameValuePair> paramsList;
		private String code;
		private String title, date, content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExhibitionLandscapeWebDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
		}

		@Override
		protected Void doInBackground(Void... pragm) {
			// The same type test as the header picks the endpoint, so title and content always
			// agree.
			String requery = comFunction.getDataFromServer(type == 1 ? "get_shop_company_news_detail"
					: "get_shop_company_tech_detail", paramsList, ExhibitionLandscapeWebDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// "data" is read as text and parsed again, so it may arrive as a nested
						// object or as an encoded string.
						jobj_data = new JSONObject(jobj.getString("data"));
						title = jobj_data.getString("title");
						date = jobj_data.getString("inputtime");
						content = jobj_data.getString("content");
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
			if (message != null) {
				// content is the last field parsed, so a non-null value means title and date were
				// read as well.
				if (code.equals(HttpCode.SERVICE_SUCCESS) && content != null) {
					tv_title.setText(title);
					tv_date.setText(date);
					web_content.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
				} else {
					comFunction.toastMsg(message, ExhibitionLandscapeWebDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionLandscapeWebDetailActivity.this);
			}
			// The dialog is closed whatever the result.
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
