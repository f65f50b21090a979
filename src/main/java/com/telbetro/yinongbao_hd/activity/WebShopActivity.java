/*
 * Shows the in-app shop site in a WebView, loading app_web_url plus "web_shop" when a network is
 * available. A CustomWebChromeClient is given this activity, both request codes and the progress
 * bar. onActivityResult delivers picked files to whichever upload callback is set, a single Uri
 * for the older request code or a Uri array for the newer one. Links stay in the WebView, the page
 * title replaces the header once loaded, and Back steps through page history before leaving.
 */
package com.telbetro.yinongbao_hd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.help.web.CustomWebChromeClient;
import com.telbetro.yinongbao_hd.widget.comFunction;

/**
 * 农资商城：网页，支持页面内选择文件上传
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebShopActivity extends Activity {
	private static final int FILECHOOSER_RESULTCODE = 1;// 5.0以下选择文件
	private static final int REQUEST_SELECT_FILE = 2;// 5.0+选择文件

	/**
	 * Single-file upload callback, set outside this class. onActivityResult answers it once and
	 * then clears it.
	 */
	public ValueCallback<Uri> mUploadMessage;
	/**
	 * Multi-file upload callback. It receives parseResult's array, or null on cancel, and is then
	 * cleared.
	 */
	public ValueCallback<Uri[]> uploadMessage;

	private WebView mWebView;
	private ProgressBar progressBar;
	private TextView txt_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_shop);
		txt_title = (TextView) findViewById(R.id.txt_web_tytle);
		txt_title.setText(getString(R.string.header_pri_shop));
		ImageView img_finish = (ImageView) findViewById(R.id.img_web_finish);
		img_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		mWebView = (WebView) findViewById(R.id.webview_web_shop);
		initWeb();
		if (comFunction.isWiFi_3G(this)) {
			mWebView.loadUrl(getString(R.string.app_web_url) + "web_shop");
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void initWeb() {
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setDefaultTextEncodingName("utf-8");
		mWebView.setWebChromeClient(new CustomWebChromeClient(this,
				FILECHOOSER_RESULTCODE, REQUEST_SELECT_FILE, progressBar));
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;// 链接在本页面内打开
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The bar is shown when each page starts and hidden when it finishes, so
				// navigation inside the shop also shows progress.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// The header keeps the shop name until a loaded page reports a non-blank title.
				if (!comFunction.isNullorSpace(view.getTitle())) {
					txt_title.setText(view.getTitle());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECT_FILE) {// 5.0+
			if (uploadMessage != null) {
				uploadMessage.onReceiveValue(parseResult(resultCode, data));
				// The callback is always answered, with null on cancel, then dropped so that a
				// later result cannot reach a stale callback.
				uploadMessage = null;
			}
		} else if (requestCode == FILECHOOSER_RESULTCODE) {
			if (mUploadMessage != null) {
				// A cancelled pick or missing data delivers null; otherwise the single chosen Uri
				// is passed.
				mUploadMessage.onReceiveValue(data == null || resultCode != RESULT_OK ? null
						: data.getData());
				mUploadMessage = null;
			}
		}
	}

	// 选择结果转为文件地址数组，取消时为null
	private Uri[] parseResult(int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			return null;
		}
		// A multi-select arrives as ClipData, so picking 3 images gives a 3-element array. A
		// single pick falls through to getData and gives a 1-element array.
		if (data.getClipData() != null) {
			Uri[] uris = new Uri[data.getClipData().getItemCount()];
			for (int i = 0; i < uris.length; i++) {
				uris[i] = data.getClipData().getItemAt(i).getUri();
			}
			return uris;
		}
		if (data.getData() != null) {
			return new Uri[] { data.getData() };
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps to the previous shop page while the WebView has history, and only then falls
		// through to the normal close.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();// 返回上一页
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
