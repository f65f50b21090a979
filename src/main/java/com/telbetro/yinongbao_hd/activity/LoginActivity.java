/*
 * Signs a user in. check rejects an empty name or password, and login verifies the network and
 * starts at most one LoginTask. The task posts "username" and "password" to "member_login". On a
 * success code the background step copies the returned "data" profile into shared preferences
 * through saveUser. The UI step then opens MainPageActivity and closes this screen. Other codes
 * toast the server's message, and failures toast a network notice.
 */
package com.telbetro.yinongbao_hd.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText edt_user;
	private EditText edt_pass;
	private Button btn_login;
	private sPreferences iSPreferences;
	private ProgressDialog pd;
	/**
	 * Non-null while a login request runs. login starts a task only when this is null, so repeated
	 * taps send one request.
	 */
	private LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		iSPreferences = new sPreferences(this);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_login));
		initHeader();
		initBodyer();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_login));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBodyer() {
		edt_user = (EditText) findViewById(R.id.edt_login_user);
		edt_pass = (EditText) findViewById(R.id.edt_login_pass);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (check()) {
					login();
				}
			}
		});
	}

	/**
	 * Returns false at the first blank field and toasts about that field. The name is checked
	 * before the password, so only one toast appears.
	 */
	private boolean check() {
		if (comFunction.isNullorSpace(edt_user.getText().toString())) {
			comFunction.toastMsg(getString(R.string.toast_login_name_null), this);
			return false;
		}
		if (comFunction.isNullorSpace(edt_pass.getText().toString())) {
			comFunction.toastMsg(getString(R.string.toast_login_password_null), this);
			return false;
		}
		return true;
	}

	private void login() {
		if (comFunction.isWiFi_3G(this)) {
			if (loginTask == null) {
				loginTask = new LoginTask();
				loginTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private String message = null;
		private String code;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The user name is trimmed but the password is sent exactly as typed, so spaces in a
			// password are kept.
			paramsList.add(new BasicNameValuePair("username", edt_user.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("password", edt_pass.getText().toString()));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("member_login", paramsList, LoginActivity.this);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// saveUser runs on the background thread, so the profile is stored before
					// onPostExecute opens the main page.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						saveUser(jobj.getJSONObject("data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Resetting message means any parse failure, including one thrown inside
					// saveUser, ends in the network toast rather than a successful login.
					message = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loginTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					Intent intent = new Intent(LoginActivity.this, MainPageActivity.class);
					// With FLAG_ACTIVITY_CLEAR_TOP, if MainPageActivity is already in the task,
					// the activities above it are removed instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					comFunction.toastMsg(message, LoginActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), LoginActivity.this);
			}
		}
	}

	/**
	 * 保存登录用户信息，键名与个人中心(member_count_reload)相同
	 */
	private void saveUser(JSONObject data) throws JSONException {
		// "uid", "userName" and "identity" use getString, so a missing one throws JSONException
		// and fails the login. The other keys use optString and store its default when absent.
		iSPreferences.updateSp("memberId", data.getString("uid"));
		iSPreferences.updateSp("username", data.getString("userName"));
		iSPreferences.updateSp("identity", data.getString("identity"));
		iSPreferences.updateSp("avatar", data.optString("avatar"));
		iSPreferences.updateSp("grouptitle", data.optString("grouptitle"));
		iSPreferences.updateSp("credits", data.optString("credits"));
		iSPreferences.updateSp("ask_count", data.optString("ask_count"));
		iSPreferences.updateSp("question_count", data.optString("question_count"));
		iSPreferences.updateSp("addwen_count", data.optString("addwen_count"));
		iSPreferences.updateSp("follower", data.optString("follower"));
		iSPreferences.updateSp("realname", data.optString("realname"));
		iSPreferences.updateSp("gender", data.optString("gender"));
		iSPreferences.updateSp("resideprovince", data.optString("resideprovince"));
		iSPreferences.updateSp("residecity", data.optString("residecity"));
		iSPreferences.updateSp("bio", data.optString("bio"));
		iSPreferences.updateSp("self_status", data.optString("self_status"));
		String crop = "";
		String area = "";
		// The "zhongzhi" array is flattened into two parallel comma-separated strings. Entries
		// {zuowu:A, mushu:3} and {zuowu:B, mushu:5} give crop "A,B" and area "3,5", so the i-th
		// crop pairs with the i-th area. With no array, both stay empty.
		JSONArray jArray = data.optJSONArray("zhongzhi");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				// A comma goes before every entry after the first, so neither string gets a
				// leading or trailing comma.
				if (i > 0) {
					crop += ",";
					area += ",";
				}
				crop += jArray.getJSONObject(i).getString("zuowu");
				area += jArray.getJSONObject(i).getString("mushu");
			}
		}
		iSPreferences.updateSp("crop", crop);
		iSPreferences.updateSp("area", area);
	}
}
