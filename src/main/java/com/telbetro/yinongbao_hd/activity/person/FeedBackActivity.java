/*
 * Sends a free-text feedback message for the signed-in member to the server. Submit runs check()
 * for non-empty text, then feedBack() starts FeedBackTask if a network is available. The task
 * posts userId and content under the "member_index_guestbook" action. On success it closes the
 * screen with a thank-you toast; otherwise it shows the server message or a network error. One
 * ProgressDialog, built in onCreate, is shown by the task and dismissed when the activity is
 * destroyed.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText mEditText;
	private Button	mButton;
	private sPreferences iSPreferences;
	/**
	 * A single dialog shared by every FeedBackTask run, instead of one per run.
	 */
	private ProgressDialog pd;
	private FeedBackTask feedBackTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_feedback);
		iSPreferences = new sPreferences(this);
		pd=new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage( getString(R.string.pd_data_upload));
		initHeader();
		initBodyer();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog is not left attached after the activity is gone.
		pd.dismiss();
	}
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_person_feedback));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	private void initBodyer(){
		mEditText = (EditText) findViewById(R.id.edt_feedback);
		mButton = (Button) findViewById(R.id.btn_submit);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(check()){
					feedBack();
				}
			}
		});
	}
	private boolean check(){
		if(comFunction.isNullorSpace(mEditText.getText().toString())){
			comFunction.toastMsg(getString(R.string.toast_person_feedback_null), FeedBackActivity.this);
			return false;
		}
		return true;
	}
	private void feedBack(){
		if(comFunction.isWiFi_3G(this)){
			// Non-null while a send is in progress, so repeated taps do not post twice.
			if(feedBackTask==null){
				feedBackTask=new FeedBackTask();
				feedBackTask.execute();
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link), FeedBackActivity.this);
		}
	}
	private class FeedBackTask extends AsyncTask<Void, Void, Void>{
		private List<NameValuePair> paramsList;
		private String message=null;
		private JSONObject jobj;
		private String code;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Parameters are read from the view on the UI thread before the background work
			// starts; userId is empty when no memberId is stored.
			paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId",iSPreferences.getSp().getString("memberId", "")));
			paramsList.add(new BasicNameValuePair("content",mEditText.getText().toString()));
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			String requery=comFunction.getDataFromServer("member_index_guestbook", paramsList, FeedBackActivity.this);
			System.out.println("requery: "	+ requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if(jobj!=null){
						code = jobj.getString("code");
						message = jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println("catch: "	+ e.toString());
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared so that a failed send can be retried with another tap.
			feedBackTask=null;
			// message is read after code, so a non-null message means code is set as well.
			if(message!=null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					finish();
					comFunction.toastMsg(getString(R.string.toast_person_feedback), FeedBackActivity.this);
				}else{
					comFunction.toastMsg(message, FeedBackActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), FeedBackActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
		}
		
	}
}
