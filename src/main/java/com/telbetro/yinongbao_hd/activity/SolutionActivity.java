/*
 * Shows one server article: a solution for type 1 or an event for type 2, taken from the intent
 * with a default of 1. On create it sets the header by type, configures a WebView and runs
 * GetDataTask. The task hides the body and posts "type" to "get_solution_detail". On success it
 * fills the title and date, loads the returned HTML into the WebView and shows the body again.
 */
package com.telbetro.yinongbao_hd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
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
 * 解决方案(type 1)、活动(type 2)
 */
@SuppressLint("SetJavaScriptEnabled")
public class SolutionActivity extends Activity {
	private TextView tv_back, tv_title, tv_detail_title, tv_detail_date;
	private LinearLayout ll_bodyer;
	private WebView mWebView;
	private GetDataTask getDataTask;
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_landscape);
		// Any missing extra falls back to 1, and every value other than 2 shows the solution
		// header.
		type = getIntent().getIntExtra("type", 1);
		initHeader();
		initBodyer();
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(type == 2 ? R.string.header_even : R.string.tv_header_solu));
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
		tv_detail_date = (TextView) findViewById(R.id.tv_detail_date);
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setDefaultTextEncodingName("utf-8");
		mWebView.setWebViewClient(new WebViewClient());
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A second call while a request is running does nothing; onPostExecute clears the
			// field.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private String message = null, code;
		private String title, addtime, content;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body stays hidden until content arrives. On any failure it remains hidden and
			// only a toast is shown.
			ll_bodyer.setVisibility(View.GONE);
			// This task creates its own ProgressDialog on every run instead of sharing one with
			// the activity.
			pd = new ProgressDialog(SolutionActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("type", "" + type));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_solution_detail",
					paramsList, SolutionActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// getString coerces the value to text, so "data" parses whether the server
						// sends it as an object or as a JSON-encoded string.
						JSONObject jobj_data = new JSONObject(jobj.getString("data"));
						title = jobj_data.getString("title");
						addtime = jobj_data.getString("addtime");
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
				// The content check covers a success code whose details failed to parse. In that
				// case the server message is toasted instead.
				if (code.equals(HttpCode.SERVICE_SUCCESS) && content != null) {
					tv_detail_title.setText(title);
					tv_detail_date.setText(addtime);
					// The HTML is loaded with the app's web URL as its base, so relative links and
					// images in it resolve against that address.
					mWebView.loadDataWithBaseURL(getString(R.string.app_web_url), content,
							"text/html", "utf-8", null);
					ll_bodyer.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message, SolutionActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), SolutionActivity.this);
			}
			// The dialog is dismissed only after the views are updated, for success and failure
			// alike.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
