/*
 * Lets the signed-in member change their password. The form is checked locally, and then one
 * UpdateTask sends the stored memberId, the old password and the new password to
 * member_update_password. A progress dialog created once in onCreate covers the request. Whenever
 * the reply parses, the server's message is shown as a toast, and the screen closes only on the
 * success code.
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

/**
 * 修改密码
 */
public class UpdatePWDActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView tv_username;
	private EditText edt_old, edt_new, edt_renew;
	private Button btn_submit;
	private sPreferences iSPreferences;
	/**
	 * Created once and reused for every submission; shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog pd;
	private UpdateTask updateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatepwd);
		iSPreferences = new sPreferences(this);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_upload));
		initHeader();
		initBodyer();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_person_updatepwd));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBodyer() {
		tv_username = (TextView) findViewById(R.id.tv_username);
		edt_old = (EditText) findViewById(R.id.edt_password_old);
		edt_new = (EditText) findViewById(R.id.edt_password_new);
		edt_renew = (EditText) findViewById(R.id.edt_password_renew);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		// Shows the stored username for reference only; it is not sent with the request.
		tv_username.setText(iSPreferences.getStringValues("username"));
		btn_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (check()) {
					submit();
				}
			}
		});
	}

	/**
	 * Stops at the first failed rule, each with its own toast: old password blank, new password
	 * blank, then new and repeated entries differing. The repeat field has no blank check of its
	 * own, because it must equal the non-blank new password. The new password is not compared with
	 * the old one.
	 */
	private boolean check() {
		if (comFunction.isNullorSpace(edt_old.getText().toString())) {
			comFunction.toastMsg(getString(R.string.hint_password), this);
			return false;
		}
		if (comFunction.isNullorSpace(edt_new.getText().toString())) {
			comFunction.toastMsg(getString(R.string.hint_password_update), this);
			return false;
		}
		if (!edt_new.getText().toString().equals(edt_renew.getText().toString())) {
			comFunction.toastMsg(getString(R.string.toast_resgiter_password_again), this);
			return false;
		}
		return true;
	}

	private void submit() {
		if (comFunction.isWiFi_3G(this)) {
			// Taps while a request is running are ignored, so repeated clicks send a single
			// change.
			if (updateTask == null) {
				updateTask = new UpdateTask();
				updateTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class UpdateTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			// Field values are read when the task starts, so edits made while it runs are not
			// sent.
			paramsList.add(new BasicNameValuePair("old_password", edt_old.getText().toString()));
			paramsList.add(new BasicNameValuePair("new_password", edt_new.getText().toString()));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("member_update_password", paramsList, UpdatePWDActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					// A reply that lacks code or message leaves message null, which onPostExecute
					// reports as a connection problem.
					code = jobj.getString("code");
					message = jobj.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reset first so the user can submit again after a failed attempt.
			updateTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				comFunction.toastMsg(message, UpdatePWDActivity.this);
				// message is parsed after code, so a non-null message means code is set.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					finish();
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), UpdatePWDActivity.this);
			}
		}
	}
}
