/*
 * Shows one group member's profile and, when that member is the signed-in user, lets them leave
 * the group. onCreate reads personId and groupId from the extras and finishes at once if there are
 * none. It then builds the views and starts a task that posts both ids to
 * "get_group_member_detail" and parses the data object into the public person field. On a success
 * code, the body is filled from person and made visible; it stays hidden while loading and after a
 * failure. The exit button posts the stored member id and the group id to "get_group_exit", and
 * the screen closes on success. The two tasks each block a second concurrent run through their own
 * field, and they share one progress dialog.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.PersonUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupPersonInfoLandscape extends Activity implements View.OnClickListener {
	/**
	 * Assigned by the detail task on its background thread; setBodyData reads it only after a
	 * success code.
	 */
	public PersonUnit person;
	// 以下是声明的TextView 控件
	private TextView mPersonSexTextView, mHobbyTextView, mRealNameTextView, mPersonSignDaTextView, mAddressTextView,
			mPersonIntroTextView, mLevelTextView, tv_back, tv_title;
	private Button exitBtn; // 退出组织
	private ImageLoader loader;// 异步加载图片
	private ImageView mPersonHeadImageView;
	// 以下为声明的 LinearLayout容器控件
	private LinearLayout ll_bodyer;
	/**
	 * Both come from the launching extras; personId is also compared against the stored "memberId"
	 * to decide whether the exit button shows.
	 */
	private String personId = "", groupId = "";
	private ProgressDialog pd;
	private DisplayMetrics dm;
	/**
	 * Preferences wrapper; its "memberId" value identifies the signed-in user for both the button
	 * check and the exit request.
	 */
	private sPreferences iSPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_landscape_personinfo);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(this.getString(R.string.pd_data_link));
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iSPreferences = new sPreferences(this);
		Bundle bundle = getIntent().getExtras();
		// Without extras there are no ids, so the screen closes before any views or requests are
		// set up.
		if (bundle == null) {
			finish();
			return;
		}
		loader = new ImageLoader(GroupPersonInfoLandscape.this);
		personId = bundle.getString("personId");
		groupId = bundle.getString("groupId");
		initHeader();
		initBodyer();
		// Must follow initBodyer, because onPreExecute hides ll_bodyer, which has to be looked up
		// by then.
		getData();// 数据的获取
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_hearder_personinformation));
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		mPersonHeadImageView = (ImageView) findViewById(R.id.img_group_personhead);// 头像
		mPersonSignDaTextView = (TextView) findViewById(R.id.txt_group_personsigndate);// 申请日期
		mPersonSexTextView = (TextView) findViewById(R.id.txt_group_personsex);// 性别
		mRealNameTextView = (TextView) findViewById(R.id.txt_group_personrealname);// 真实姓名
		mPersonIntroTextView = (TextView) findViewById(R.id.txt_group_personintroduce);// 个人简介
		mHobbyTextView = (TextView) findViewById(R.id.txt_group_personhobby);// 兴趣爱好
		mLevelTextView = (TextView) findViewById(R.id.txt_group_personlevel);// 等级
		mAddressTextView = (TextView) findViewById(R.id.txt_group_personaddress);// 地址

		exitBtn = (Button) findViewById(R.id.exitBtn);
		exitBtn.setOnClickListener(this);
		// onClick switches only on exitBtn, so a tap on the head image matches no case.
		mPersonHeadImageView.setOnClickListener(this);
		// The head image is a square one ninth of the screen width; a 1080-pixel-wide display
		// gives 120 by 120.
		mPersonHeadImageView.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels / 9, dm.widthPixels / 9));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exitBtn:
			exitGroup();
			break;

		}
	}

	/**
	 * 设置数据
	 */
	private void setBodyData() {
		loader.setIS_ROUND(true, 14);
		loader.DisplayImage(person.avatar, mPersonHeadImageView, false);
		mPersonSignDaTextView.setText(person.joindateline);
		mPersonSexTextView.setText(person.gender);
		mRealNameTextView.setText(person.realname);
		mPersonIntroTextView.setText(person.bio);
		mHobbyTextView.setText(person.interest);
		mLevelTextView.setText(person.level);
		mAddressTextView.setText(person.area);
		// The exit button appears only when the shown member is the signed-in user; with no stored
		// "memberId" the default "" is compared.
		if (personId.equals(iSPreferences.getSp().getString("memberId", "")))
			exitBtn.setVisibility(Button.VISIBLE);
		else
			exitBtn.setVisibility(Button.GONE);

	}

	/**
	 * 获取数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// Same single-request guard as in exitGroup: a running detail load makes this a no-op.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(this.getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Non-null while a detail request is in flight; onPostExecute sets it back to null.
	 */
	private GetDataTask getDataTask;

	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private List<NameValuePair> paramsList;

		private String code, message = null;
		private JSONObject jobj;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog covers the whole request and is dismissed in onPostExecute on every
			// outcome.
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", personId));
			paramsList.add(new BasicNameValuePair("fId", groupId));
			// The body stays hidden until a successful response fills it, so empty fields are
			// never shown during the load.
			ll_bodyer.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			String requery = comFunction.getDataFromServer("get_group_member_detail", paramsList,
					GroupPersonInfoLandscape.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null)
						return null;
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// person is assigned only on a success code; onPostExecute calls
						// setBodyData only under that same condition.
						person = new PersonUnit(jobj.optJSONObject("data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			getDataTask = null;
			// A null message means no response, or JSON without "code" or "message"; both show the
			// network toast.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					setBodyData();
					ll_bodyer.setVisibility(View.VISIBLE);
				} else
					comFunction.toastMsg(message, GroupPersonInfoLandscape.this);
			} else {
				comFunction.toastMsg(GroupPersonInfoLandscape.this.getString(R.string.toast_net_link),
						GroupPersonInfoLandscape.this);
			}
			if (pd.isShowing())
				pd.dismiss();
		}

	}

	/**
	 * Non-null while the exit request runs, so repeated taps on the button send nothing more.
	 */
	private ExitGroupTask exitGroupTask;

	private class ExitGroupTask extends AsyncTask<Void, Void, Void> {

		private List<NameValuePair> paramsList;

		private String code, message = null;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The user id comes from the stored "memberId", not from personId; the button is only
			// visible when the two match.
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("fId", groupId));
		}

		@Override
		protected Void doInBackground(Void... params) {

			String requery = comFunction.getDataFromServer("get_group_exit", paramsList, GroupPersonInfoLandscape.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null)
						return null;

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
			exitGroupTask = null;
			if (message != null) {
				// On success the activity finishes, but the server message is still toasted in
				// either case.
				if (code.equals(HttpCode.SERVICE_SUCCESS))
					finish();
				comFunction.toastMsg(message, GroupPersonInfoLandscape.this);
			} else {
				comFunction.toastMsg(GroupPersonInfoLandscape.this.getString(R.string.toast_net_link),
						GroupPersonInfoLandscape.this);
			}
			if (pd.isShowing())
				pd.dismiss();
		}

	}

	/**
	 * 退出组织
	 */
	private void exitGroup() {
		// The network check comes first; without a connection only a toast is shown and no task is
		// created.
		if (comFunction.isWiFi_3G(this)) {
			if (exitGroupTask == null) {
				exitGroupTask = new ExitGroupTask();
				exitGroupTask.execute();
			}
		} else {
			comFunction.toastMsg(this.getString(R.string.toast_net_link), this);
		}

	}
}
