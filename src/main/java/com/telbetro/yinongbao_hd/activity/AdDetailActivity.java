/*
 * Shows an ad's web page. It reads "title" and "linkurl" from the launching intent's extras, puts
 * the title in the header, and loads the link in an embedded WebView whose progress bar tracks the
 * load. The close icon finishes the activity.
 */
package com.telbetro.yinongbao_hd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.widget.comFunction;

/**
 * 广告详情：用网页打开广告链接
 */
public class AdDetailActivity extends Activity {
	private TextView tv_title;
	private ImageView img_finish;
	private ProgressBar progressBar;
	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_gong);
		// The extras bundle must be present, because both "title" and "linkurl" are read from it
		// below.
		Bundle bundle = getIntent().getExtras();
		tv_title = (TextView) findViewById(R.id.txt_web_tytle);
		img_finish = (ImageView) findViewById(R.id.img_web_finish);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		mWebView = (WebView) findViewById(R.id.web);
		tv_title.setText(bundle.getString("title"));
		img_finish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps navigation inside this WebView instead of passing links to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar stays visible below 100 and is hidden at 100. For example, 40 shows it
				// and 100 hides it.
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		String linkurl = bundle.getString("linkurl");
		// When comFunction.isNullorSpace reports the link blank, nothing is loaded and the page
		// stays empty.
		if (!comFunction.isNullorSpace(linkurl)) {
			mWebView.loadUrl(linkurl);
		}
	}
}
