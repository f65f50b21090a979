/*
 * Shows one push message: its title, time and HTML body. It reads "id" and "modelId" from the
 * launching intent and configures a WebView by Android release. A background task posts them,
 * together with the stored memberId, to the server while a progress dialog covers the screen, then
 * fills the views. The header's back area simply finishes the activity.
 */
package com.telbetro.yinongbao_hd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.MessageUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MessageDetailActivity extends Activity{

	private RelativeLayout rl_back;
	private TextView tv_title;
	private LinearLayout ll_bodyer;
	
	private TextView tv_detail_title;
	private TextView tv_detail_date;
	
	private GetDataTask getDataTask;
	private String id;

	private WebView mWebView;
    private sPreferences iSPreferences;
    private String modelId;
    private MessageUnit unit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
        iSPreferences=new sPreferences(this);
		// Missing extras leave id or modelId null, and they are still sent as request parameters.
		try{
			id=getIntent().getStringExtra("id");
            modelId=getIntent().getStringExtra("modelId");
		}catch(Exception e){
			
		}
		initHeader();
		initBodyer();
		initWeb();
		getData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getDataTask is non-null only while a request is pending, so this closes a progress
		// dialog left open when the activity goes away mid-request.
		if (getDataTask != null)
			getDataTask.pd.dismiss();
	}

	private void initHeader(){
		rl_back=(RelativeLayout)findViewById(R.id.rl_header_back);
		tv_title=(TextView)findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_message_detail));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void initBodyer(){
		ll_bodyer=(LinearLayout)findViewById(R.id.ll_bodyer);
		tv_detail_title=(TextView)findViewById(R.id.tv_detail_title);
		tv_detail_date=(TextView)findViewById(R.id.tv_detail_date);
		mWebView=(WebView)findViewById(R.id.webview);
	}

	private void initWeb(){
		String release=Build.VERSION.RELEASE;
		// Releases starting with "4.4" get only a plain client and default settings, with
		// JavaScript off. All others get JavaScript, file access, DOM storage, single-column
		// layout and the custom clients.
		if(release.startsWith("4.4")){
			mWebView.setWebViewClient(new MyWebViewClient());
		}else{
			mWebView.setVisibility(View.VISIBLE);
			WebSettings ws = mWebView.getSettings();
			ws.setJavaScriptEnabled(true);
			ws.setAllowFileAccess(true);
			ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			ws.setDefaultTextEncodingName("utf-8");
			ws.setTextSize(WebSettings.TextSize.NORMAL);

			ws.setAppCacheEnabled(false);
			ws.setDomStorageEnabled(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				ws.setPluginState(WebSettings.PluginState.ON);
			}
			ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
			mWebView.setWebViewClient(new WebViewClientDemo());
			mWebView.setWebChromeClient(new WebViewChromeClientDemo());
		}
	}

	private void getData(){
		if (comFunction.isWiFi_3G(this)) {
			// Allows one request at a time; onPostExecute resets getDataTask to null, so a later
			// call can start a new one.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction
					.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private String message = null;
		private String code;
		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONObject jobj_data;
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			message = null;
			super.onPreExecute();
			// The body stays hidden until a successful response fills it, so partial content is
			// never shown.
			ll_bodyer.setVisibility(View.GONE);
			pd = new ProgressDialog(MessageDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("Id",id));
            // A missing memberId is sent as an empty string.
            paramsList.add(new BasicNameValuePair("userId",iSPreferences.getSp().getString("memberId","")));
            paramsList.add(new BasicNameValuePair("modelId",modelId));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer(
					"get_pushMessage_detail", paramsList,
					MessageDetailActivity.this);
            System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {

							jobj_data = new JSONObject(jobj.getString("data"));
							if(jobj_data != null){
								unit = new MessageUnit();
								unit.setTitle(jobj_data.getString("title"));
								unit.setAddtime(jobj_data
										.getString("addtime"));
								// The HTML body comes from the "introduce" key and is stored as
								// the description.
								unit.setDescription(jobj_data.getString("introduce"));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first, so onDestroy no longer touches this task's dialog once it has
			// finished.
			getDataTask=null;
			if (null != message) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					tv_detail_title.setText(unit.getTitle());
					tv_detail_date.setText(unit.getAddtime());
					// The description is rendered as UTF-8 HTML with an empty base URL.
					mWebView.loadDataWithBaseURL("", unit.getDescription(),"text/html", "utf-8", null);
					ll_bodyer.setVisibility(View.VISIBLE);
				}else{
					// A non-success reply shows the server's own message; a null message means the
					// request or parsing failed.
					comFunction.toastMsg(message, MessageDetailActivity.this);
				} 
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), MessageDetailActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * The three dialog handlers keep the default WebView behaviour; title and progress updates are
	 * ignored.
	 */
	private class WebViewChromeClientDemo extends WebChromeClient {
		// 处理alert弹出框
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		// 处理prompt弹出框
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		// 处理confirm弹出框
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		// 网页title
		@Override
		public void onReceivedTitle(WebView view, final String title) {

		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}

	}

	private class WebViewClientDemo extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links open inside this same WebView rather than being handed to another app;
			// returning false also lets the WebView handle the URL itself.
			view.loadUrl(url);
			return false;
		}
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Adds nothing to the default page-finished handling.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
}
