/*
 * Ties a WebView's page progress and file-upload requests to the hosting activity. Each progress
 * value goes straight to the given ProgressBar. The three older openFileChooser overloads store
 * the single-Uri callback here and, when the host is exactly WebShopActivity, on that activity
 * too, then launch a generic content chooser under FILECHOOSER_RESULTCODE. On Lollipop and later,
 * onShowFileChooser keeps the multi-Uri callback on the activity and launches the page's own
 * chooser intent under REQUEST_SELECT_FILE, so results come back to the activity's
 * onActivityResult under one of those two request codes.
 */
package com.telbetro.yinongbao_hd.help.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.activity.WebShopActivity;

public class CustomWebChromeClient extends WebChromeClient {
	
	private Activity activity = null;
	/**
	 * Request codes are supplied by the activity so it can tell which chooser a result belongs to.
	 */
	private int FILECHOOSER_RESULTCODE = 0;
	private int REQUEST_SELECT_FILE = 0;
	private android.webkit.ValueCallback<Uri> mUploadMessage;
	private ProgressBar progressBar;
	
	public CustomWebChromeClient(Activity activity,
			int FILECHOOSER_RESULTCODE, int REQUEST_SELECT_FILE,
			ProgressBar progressBar) {
		super();
		this.activity = activity;
		this.FILECHOOSER_RESULTCODE = FILECHOOSER_RESULTCODE;
		this.REQUEST_SELECT_FILE = REQUEST_SELECT_FILE;
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// WebView reports progress from 0 to 100, matching a bar whose max is 100.
		progressBar.setProgress(newProgress);
	}
	
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// Exact class comparison, so a subclass of WebShopActivity does not receive the callback.
		if(activity.getClass() == WebShopActivity.class){
			((WebShopActivity)activity).mUploadMessage = uploadMsg;
		}
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// Any MIME type is offered; acceptType and capture are not applied in any overload.
		i.setType("*/*");
		activity.startActivityForResult(Intent.createChooser(i,"文件选择"), FILECHOOSER_RESULTCODE);
	}
	
	/**
	 * Raw ValueCallback overload; it takes the same path as the others.
	 */
	public void openFileChooser(ValueCallback uploadMsg,String acceptType){
		if(activity.getClass() == WebShopActivity.class){
			((WebShopActivity)activity).mUploadMessage = uploadMsg;
		}
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(
                Intent.createChooser(i, "文件选择"),
                FILECHOOSER_RESULTCODE);
    }
    
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,String capture) {
    	if(activity.getClass() == WebShopActivity.class){
			((WebShopActivity)activity).mUploadMessage = uploadMsg;
		}
    	mUploadMessage = uploadMsg;
    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    	i.addCategory(Intent.CATEGORY_OPENABLE);
    	i.setType("*/*");
    	activity.startActivityForResult(Intent.createChooser(i,"文件选择"), FILECHOOSER_RESULTCODE);
    }  
     
    //Android 5.0+调用
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		// Double check that we don't have any existing callbacks
		if (((WebShopActivity)activity).uploadMessage != null) {
		    ((WebShopActivity)activity).uploadMessage.onReceiveValue(null);
		    ((WebShopActivity)activity).uploadMessage = null;
		}
		
		((WebShopActivity)activity).uploadMessage = filePathCallback;
		
		// Builds the picker intent from the page's accept types and options.
		Intent intent = fileChooserParams.createIntent();
		try {
		   // Any earlier callback was already answered with null above, so only this request stays
		   // pending.
		   activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
		} catch (ActivityNotFoundException e) {
		    ((WebShopActivity)activity).uploadMessage = null;
		    Toast.makeText(activity.getApplicationContext(), "不能打开文件选择器", Toast.LENGTH_LONG).show();
		    // Returning false after clearing the callback tells WebView the chooser was not shown.
		    return false;
		}
		
		return true;
	}
	
	
}
