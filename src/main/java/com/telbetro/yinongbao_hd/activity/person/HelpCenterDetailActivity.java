/*
 * Loads one help-center answer by the "id" extra from the "get_help_detail" service and shows it.
 * The "title" extra appears at once, and when the task returns, the server's title replaces it and
 * the content is rendered from HTML. A cancelable ProgressDialog shows while the request runs.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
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
 * 帮助中心-问题详情
 */
public class HelpCenterDetailActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_header_title;
	private TextView tv_title;
	private TextView tv_content;
	private ProgressDialog pd;
	private GetDataTask getDataTask;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hp_item_detial);
		Bundle bundle = getIntent().getExtras();
		// Without extras there is no id, so the activity closes before any view is set up or any
		// request is made.
		if (bundle == null) {
			finish();
			return;
		}
		id = bundle.getString("id");
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_header_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_header_title.setText(getString(R.string.tv_header_helpcenter));
		tv_title.setText(bundle.getString("title"));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getData();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A new request starts only when no task is running; onCreate is the only caller here.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private String message = null;
		private String code;
		private String title, content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The parameter name is sent as "Id", with a capital I.
			paramsList.add(new BasicNameValuePair("Id", id));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_help_detail", paramsList, HelpCenterDetailActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// getJSONObject and getString throw if a key is missing; the catch then
						// sets message back to null, so null title or content never reaches the
						// views.
						JSONObject data = jobj.getJSONObject("data");
						title = data.getString("title");
						content = data.getString("content");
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
			super.onPostExecute(result);
			getDataTask = null;
			// The user can cancel the dialog, so it is dismissed only if it is still showing.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					tv_title.setText(title);
					tv_content.setText(Html.fromHtml(content));
				} else {
					comFunction.toastMsg(message, HelpCenterDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), HelpCenterDetailActivity.this);
			}
		}
	}
}
