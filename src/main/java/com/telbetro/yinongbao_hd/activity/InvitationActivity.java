/*
 * Lets a signed-in user enter a friend's invitation code and send it, together with the stored
 * "memberId", to the server action "member_add_invitation". The button first rejects a blank code.
 * submit then checks the network and starts a single InvitationTask. The task shows the progress
 * dialog and posts in the background. On return it either hides the input block and shows the
 * server's reply, or toasts that reply.
 */
package com.telbetro.yinongbao_hd.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * 邀请码：填写好友的邀请码并提交
 */
public class InvitationActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText edit_invitation;
	private Button btn_invitation;
	private LinearLayout lin_invitation;
	private TextView text_invitation;
	private sPreferences iSPreferences;
	private ProgressDialog pd;
	/**
	 * Non-null while a submission is running. submit starts a task only when this is null, and
	 * onPostExecute clears it, so repeated taps send one request.
	 */
	private InvitationTask invitationTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);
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
		tv_title.setText(getString(R.string.invitation_header));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBodyer() {
		edit_invitation = (EditText) findViewById(R.id.edit_invitation);
		btn_invitation = (Button) findViewById(R.id.btn_invitation);
		lin_invitation = (LinearLayout) findViewById(R.id.lin_invitation);
		text_invitation = (TextView) findViewById(R.id.text_invitation);
		text_invitation.setText(getString(R.string.invitation_text_01));
		btn_invitation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (comFunction.isNullorSpace(edit_invitation.getText().toString())) {
					comFunction.toastMsg(getString(R.string.invitation_hint_false), InvitationActivity.this);
				} else {
					submit();
				}
			}
		});
	}

	private void submit() {
		// With no network reported by comFunction.isWiFi_3G, only a toast is shown and nothing is
		// sent.
		if (comFunction.isWiFi_3G(this)) {
			if (invitationTask == null) {
				invitationTask = new InvitationTask();
				invitationTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class InvitationTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Parameters are gathered here on the UI thread, before the background step, because
			// the EditText is read here.
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			// The code is trimmed before sending, so " AB12 " goes out as "AB12".
			paramsList.add(new BasicNameValuePair("code", edit_invitation.getText().toString().trim()));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// A null reply leaves message null, which onPostExecute treats as a network failure.
			String requery = comFunction.getDataFromServer("member_add_invitation", paramsList, InvitationActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					// Both keys are read with getString, so a reply missing "message" leaves
					// message null and ends in the network toast.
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
			// Cleared first so a new submission can start once this one ends, whatever its
			// outcome.
			invitationTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// A null message means there was no reply or it could not be read, so the generic
			// network toast is shown.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// 提交成功：隐藏输入框，显示服务端的回复
					lin_invitation.setVisibility(View.GONE);
					text_invitation.setText(message);
				} else {
					comFunction.toastMsg(message, InvitationActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), InvitationActivity.this);
			}
		}
	}
}
