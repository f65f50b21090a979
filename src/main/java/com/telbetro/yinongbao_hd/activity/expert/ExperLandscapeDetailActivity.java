/*
 * Loads one expert's profile from the get_wen_expert_detail endpoint, using the id passed in the
 * launching intent and the stored memberId. The response is parsed into an ExperUnit with blog,
 * thread and company lists, and those values fill the profile views. Taps on this screen start
 * follow or unfollow requests, send apply requests, open the ask screen or a phone dialog, and
 * open per-section list or detail screens. The fields unit, memtype and IS_FOCUS are shared
 * between the background tasks and the click handlers, and unit is only populated once the detail
 * load succeeds. Each task field stays non-null while its request runs.
 */
package com.telbetro.yinongbao_hd.activity.expert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailGVAdapter;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailListAdapter;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperBlogUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperCompanyUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperThreadUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
import com.telbetro.yinongbao_hd.view.DialogPhone;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.view.MyListView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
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
 * Acts as the shared click listener for the two apply buttons, the three tab views and the three
 * section labels; the back view and the list rows attach their own listeners.
 */
public class ExperLandscapeDetailActivity extends Activity implements
		OnClickListener {
	private TextView tv_tab_focus, tv_tab_ask, tv_tab_counsel;
	private Button btn_exper_pri_exp, btn_exper_busi;
	private TextView tv_back, tv_title;
	private TextView tv_name, tv_level, tv_company, tv_context, tv_crop,
					 tv_address,tv_detail_context, tv_replay, tv_focus;
	private TextView label_question, label_technology, label_company;

	private ImageView iv_photo;
	private LinearLayout ll_bodyer;
	private MyListView qListView;
	private MyListView tListView;
	private MyGridView gridView;
	private ImageLoader mImageLoader;
	private sPreferences iSPreferences;
	private DisplayMetrics dm;
	/**
	 * Whether the current member follows this expert. It is seeded from the detail response's
	 * status, flipped before each follow request, and flipped back when that request's data is not
	 * "1".
	 */
	private boolean IS_FOCUS = false;
	/**
	 * While one of these task fields is non-null, the matching starter method creates no new task.
	 * Each onPostExecute resets its field, so repeated taps during a request are ignored.
	 */
	private FocusTask focusTask;
	private GetDataTask getDataTask;
	private EmployTask employTask;
	/**
	 * The expert id from the intent. It is sent as Id or expertid in every request and forwarded
	 * in the bundles for the list screens.
	 */
	private String id;
	/**
	 * Filled only by a successful GetDataTask. The tab handlers and row listeners read it, so
	 * those paths rely on the detail load having completed.
	 */
	private ExperUnit unit = null;
	/**
	 * Read from the detail response. initData keeps the private-apply button when this is 0 and
	 * the business button for any other value.
	 */
	private int memtype;
	private DialogPhone dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_landscape_detail);
		iSPreferences = new sPreferences(this);
		mImageLoader = new ImageLoader(this);
		dm = new DisplayMetrics();
		// Screen metrics are captured once here; initData sizes the photo and the company grid
		// cells from widthPixels.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// If reading the extra throws, the exception is swallowed and id keeps its default of
		// null.
		try {
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
		}

		initHeader();
		initBodyer();
		// getData runs after initBodyer because GetDataTask hides ll_bodyer in onPreExecute and
		// later fills the views looked up there.
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_exper_detail));

		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		btn_exper_pri_exp = (Button) findViewById(R.id.btn_exper_pri_exp);
		btn_exper_pri_exp.setOnClickListener(this);
		btn_exper_busi = (Button) findViewById(R.id.btn_exper_busi);
		btn_exper_busi.setOnClickListener(this);

		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		iv_photo = (ImageView) findViewById(R.id.iv_exper_photo);
		tv_name = (TextView) findViewById(R.id.tv_exper_name);
		tv_level = (TextView) findViewById(R.id.tv_exper_level);
		tv_company = (TextView) findViewById(R.id.tv_exper_company);
		tv_context = (TextView) findViewById(R.id.tv_exper_context);
		tv_crop = (TextView) findViewById(R.id.tv_exper_crop);
		tv_address = (TextView) findViewById(R.id.tv_exper_adderss);
		tv_replay = (TextView) findViewById(R.id.tv_exper_replay);
		tv_focus = (TextView) findViewById(R.id.tv_exper_focus);
		tv_tab_focus = (TextView) findViewById(R.id.tv_exper_tab_left);
		tv_tab_ask = (TextView) findViewById(R.id.tv_exper_tab_middle);
		tv_tab_counsel = (TextView) findViewById(R.id.tv_exper_tab_right);
		tv_detail_context = (TextView) findViewById(R.id.tv_exper_person_context);

		qListView = (MyListView) findViewById(R.id.list_question);
		tListView = (MyListView) findViewById(R.id.list_technology);
		gridView = (MyGridView) findViewById(R.id.gv_company);

		label_question = (TextView) findViewById(R.id.label_exper_question);
		label_technology = (TextView) findViewById(R.id.label_exper_technology);
		label_company = (TextView) findViewById(R.id.label_exper_company);

		// Rows map by position into unit's blog list, which is the same list the technology
		// adapter is built from in initData.
		tListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("id", unit.getBloglist().get(position).getId());
				new IntentToOther(ExperLandscapeDetailActivity.this,
						ExperLandscapeTechnologyDetailActivity.class, bundle);
			}
		});

		// Rows map by position into unit's thread list, and the thread id is forwarded to the
		// knowledge detail screen.
		qListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("id", unit.getThreadlist().get(position)
						.getId());
				new IntentToOther(ExperLandscapeDetailActivity.this,
						KnowledgeLandscapeDetailActivity.class, bundle);
			}
		});

		tv_tab_focus.setOnClickListener(this);
		tv_tab_ask.setOnClickListener(this);
		tv_tab_counsel.setOnClickListener(this);
		label_question.setOnClickListener(this);
		label_technology.setOnClickListener(this);
		label_company.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A bundle is created on every click, but only the label cases fill it and pass it on.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		// Both apply buttons share EmployTask and differ only in the idtype value, sid or cid,
		// sent to the server.
		case R.id.btn_exper_pri_exp:
			employ("sid");
			break;
		case R.id.btn_exper_busi:
			employ("cid");
			break;
		case R.id.tv_exper_tab_left:
			// Without a stored memberId the tap opens the login screen and leaves the follow flag
			// untouched.
			if (comFunction.isNullorSpace(iSPreferences
					.getStringValues("memberId"))) {
				new IntentToOther(ExperLandscapeDetailActivity.this,
						LoginActivity.class, null);
			} else {
				// The flag is flipped before the request so that focus() can pick the add or
				// cancel endpoint from its new value.
				IS_FOCUS = IS_FOCUS ? false : true;
				focus();
			}
			break;
		case R.id.tv_exper_tab_middle:
			// The ask screen receives the whole ExperUnit rather than a bundle.
			new IntentToOther(ExperLandscapeDetailActivity.this,
					ExperLandscapeAskActivity.class, unit);
			break;
		case R.id.tv_exper_tab_right:
			dialog = new DialogPhone(ExperLandscapeDetailActivity.this,
					R.style.dialog);
			// The phone dialog is shown either way; a mobile number is set on it only when it is
			// not blank.
			if (!comFunction.isNullorSpace(unit.getMobile())) {
				dialog.setExPhone(unit.getMobile());
			}
			dialog.show();
			break;
		// type 0 and type 1 select the question and technology variants of the same list screen.
		case R.id.label_exper_question:
			bundle.putString("id", id);
			bundle.putInt("type", 0);
			new IntentToOther(ExperLandscapeDetailActivity.this,
					ExperLandscapeListActivity.class, bundle);
			break;
		case R.id.label_exper_technology:
			bundle.putString("id", id);
			bundle.putInt("type", 1);
			new IntentToOther(ExperLandscapeDetailActivity.this,
					ExperLandscapeListActivity.class, bundle);
			break;
		case R.id.label_exper_company:
			bundle.putString("id", id);
			new IntentToOther(ExperLandscapeDetailActivity.this,
					ExperLandscapeCompanyActivity.class, bundle);
			break;
		}
	}

	/**
	 * idtype is passed to execute and reaches EmployTask.doInBackground as parms[0].
	 */
	private void employ(String idtype) {
		if (comFunction.isWiFi_3G(this)) {
			if (employTask == null) {
				employTask = new EmployTask();
				employTask.execute(idtype);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * When the connectivity check fails, only a toast is shown and no request is retried.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * The endpoint is chosen from IS_FOCUS after the toggle: true sends add_attention_wen_expert
	 * and false sends cancel_attention_wen_expert.
	 */
	private void focus() {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				if (IS_FOCUS)
					focusTask.execute("add_attention_wen_expert");
				else
					focusTask.execute("cancel_attention_wen_expert");
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Posts the follow or unfollow request named by its single argument, then redraws the follow
	 * tab from IS_FOCUS.
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private String message = null;
		private ProgressDialog pd;
		private JSONObject jobj;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExperLandscapeDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			// Parameters are built on the UI thread before the background step runs. The member id
			// falls back to an empty string when none is stored.
			paramsList.add(new BasicNameValuePair("Id", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences
					.getSp().getString("memberId", "")));
		}

		@Override
		protected Void doInBackground(String... parms) {
			String requery = comFunction.getDataFromServer(parms[0], paramsList,
					ExperLandscapeDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						// A parsed message marks the request as answered; onPostExecute treats a
						// null message as a network failure.
						message = jobj.getString("message");
						// server rejected the change: undo the local toggle
						if (!jobj.getString("data").equals("1")) {
							IS_FOCUS = IS_FOCUS ? false : true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing the field first lets the next tap start a new request.
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}

			// Example: tapping follow on an unfollowed expert sets IS_FOCUS to true. If the server
			// answers data "0", the flag is flipped back to false, so the tab keeps the gray icon
			// while the server's message is still toasted.
			if (message != null) {
				if (IS_FOCUS) {
					tv_tab_focus
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.icon_exper_fouce_hover, 0, 0, 0);
					tv_tab_focus.setTextColor(getResources().getColor(
							R.color.call_red));
				} else {
					tv_tab_focus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_exper_fouce, 0, 0, 0);
					tv_tab_focus.setTextColor(getResources().getColor(
							R.color.gray));
				}
				comFunction.toastMsg(message, ExperLandscapeDetailActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ExperLandscapeDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends an apply request for this expert to member_sin_expert_apply and toasts the server
	 * message. It changes no activity state apart from clearing its own task field.
	 */
	private class EmployTask extends AsyncTask<String, Void, Void> {
		private String message = null;
		private ProgressDialog pd;
		private JSONObject jobj;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExperLandscapeDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("expertid", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences
					.getSp().getString("memberId", "")));
		}

		@Override
		protected Void doInBackground(String... parms) {
			// idtype is only known once execute passes it in, so it is appended here rather than
			// in onPreExecute.
			paramsList.add(new BasicNameValuePair("idtype", parms[0]));
			String requery = comFunction
					.getDataFromServer("member_sin_expert_apply", paramsList,
							ExperLandscapeDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						message = jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			employTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}

			if (message != null) {
				comFunction.toastMsg(message, ExperLandscapeDetailActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ExperLandscapeDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches and parses the expert detail in the background. On the UI thread it then sets
	 * IS_FOCUS, calls initData and reveals the body, or toasts the server message or a network
	 * error.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String state, code;
		private ProgressDialog pd;
		private JSONObject jobj, jobj_data;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body stays hidden until a successful parse, so a failed load leaves only the
			// header behind the toast.
			ll_bodyer.setVisibility(View.GONE);
			pd = new ProgressDialog(ExperLandscapeDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
			// Unlike the other two tasks, this one reads memberId through getStringValues rather
			// than through getSp().
			paramsList
					.add(new BasicNameValuePair("userId", iSPreferences
							.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(
					"get_wen_expert_detail", paramsList,
					ExperLandscapeDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						// code and message are read before success is checked, so a non-success
						// reply still yields a message to toast.
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							// data arrives as a string holding JSON and is parsed a second time
							// into its own object.
							jobj_data = new JSONObject(jobj.getString("data"));
							if (jobj_data != null) {
								// status feeds IS_FOCUS in onPostExecute, where "1" means followed
								// and any other value means not followed.
								state = jobj_data.getString("status");
								unit = new ExperUnit();
								unit.setId(jobj_data.getString("id"));
								unit.setGroupid(jobj_data.getString("groupid"));
								unit.setUsername(jobj_data
										.getString("username"));
								unit.setName(jobj_data.getString("name"));
								unit.setSkill(jobj_data.getString("skill"));
								unit.setPosition(jobj_data
										.getString("position"));
								unit.setResideprovince(jobj_data
										.getString("resideprovince"));
								unit.setResidecity(jobj_data
										.getString("residecity"));
								unit.setResidedist(jobj_data
										.getString("residedist"));
								unit.setMobile(jobj_data.getString("mobile"));
								unit.setCompany(jobj_data.getString("company"));
								unit.setIntroduce(jobj_data
										.getString("introduce"));
								// memtype is the only field read as an int. A value that cannot be
								// read as one throws JSONException, which is handled as a failed
								// request.
								memtype = jobj_data.getInt("memtype");

								unit.setThreads(jobj_data.getString("threads"));
								unit.setFollower(jobj_data
										.getString("follower"));
								unit.setAvatar(jobj_data.getString("avatar"));
								unit.setGroupname(jobj_data
										.getString("groupname"));
								unit.setIcon(jobj_data.getString("icon"));
								// bloglist
								JSONArray jArray_exper_blog = new JSONArray(
										jobj_data.getString("bloglist"));
								List<ExperBlogUnit> list_blog = new ArrayList<ExperBlogUnit>();
								for (int j = 0; j < jArray_exper_blog.length(); j++) {
									ExperBlogUnit blogUnit = new ExperBlogUnit();
									blogUnit.setId(jArray_exper_blog
											.getJSONObject(j).getString("id"));
									blogUnit.setTitle(jArray_exper_blog
											.getJSONObject(j).getString("title"));
									blogUnit.setType(jArray_exper_blog
											.getJSONObject(j).getString("type"));
									blogUnit.setAddtime(jArray_exper_blog
											.getJSONObject(j).getString(
													"addtime"));
									list_blog.add(blogUnit);
								}
								unit.setBloglist(list_blog);

								// threadlist
								JSONArray jArray_exper_thread = new JSONArray(
										jobj_data.getString("threadlist"));
								List<ExperThreadUnit> list_thread = new ArrayList<ExperThreadUnit>();
								for (int j = 0; j < jArray_exper_thread
										.length(); j++) {
									ExperThreadUnit threadUnit = new ExperThreadUnit();
									// Thread entries carry their id under tid, while blog entries
									// use id.
									threadUnit.setId(jArray_exper_thread
											.getJSONObject(j).getString("tid"));
									threadUnit.setSubject(jArray_exper_thread
											.getJSONObject(j).getString(
													"subject"));
									threadUnit.setAddtime(jArray_exper_thread
											.getJSONObject(j).getString(
													"addtime"));
									list_thread.add(threadUnit);
								}
								unit.setThreadlist(list_thread);

								// companylist
								JSONArray jArray_exper_company = new JSONArray(
										jobj_data.getString("companylist"));
								List<ExperCompanyUnit> list_company = new ArrayList<ExperCompanyUnit>();
								for (int j = 0; j < jArray_exper_company
										.length(); j++) {
									ExperCompanyUnit companyUnit = new ExperCompanyUnit();
									// Only userid, logo and companyname are kept; the grid
									// listener later forwards userid and companyname to the
									// company screen.
									companyUnit.setUserid(jArray_exper_company
											.getJSONObject(j)
											.getString("userid"));
									companyUnit.setLogo(jArray_exper_company
											.getJSONObject(j).getString("logo"));
									companyUnit
											.setCompanyname(jArray_exper_company
													.getJSONObject(j)
													.getString("companyname"));
									list_company.add(companyUnit);
								}
								unit.setCompanylist(list_company);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message = null;// 解析失败按请求失败处理
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			// code and state are only read when message is set. A non-success code toasts the
			// server's message instead of showing the profile.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					if (state.equals("1")) {
						IS_FOCUS = true;
					} else {
						IS_FOCUS = false;
					}
					initData();
					ll_bodyer.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message,
							ExperLandscapeDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ExperLandscapeDetailActivity.this);
			}

			// Unlike the other tasks, the progress dialog is dismissed only after the result has
			// been applied.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs only from a successful GetDataTask, so unit and all three of its lists are set when it
	 * is called.
	 */
	private void initData() {
		if (memtype == 0) {
			btn_exper_busi.setVisibility(View.GONE);
		} else {
			btn_exper_pri_exp.setVisibility(View.GONE);
		}

		// Example: with widthPixels 1280, width is 640, so the photo is 160 pixels wide (640/4)
		// and 213 pixels tall (640/3, using integer division).
		int width = dm.widthPixels / 2;
		iv_photo.setLayoutParams(new LinearLayout.LayoutParams(width / 4, width / 3));
		mImageLoader.setIS_ROUND(true, 8);
		mImageLoader.DisplayImage(unit.getAvatar(), iv_photo, false);
		tv_name.setText(unit.getName());
		tv_level.setText(unit.getGroupname());
		tv_company.setText(unit.getCompany());
		tv_context.setText(unit.getPosition());
		// The localized templates carry $message$ or $number$ placeholders, which are replaced
		// with the unit's values.
		tv_crop.setText(getString(R.string.label_exper_detail_crop).replace(
				"$message$", unit.getSkill()));
		tv_address.setText(getString(R.string.label_exper_detail_address)
				.replace("$message$", unit.getResideprovince()+unit.getResidecity()+unit.getResidedist()));
		tv_replay.setText(getString(R.string.label_exper_detail_replay)
				.replace("$number$", unit.getThreads()));
		tv_focus.setText(getString(R.string.label_exper_detail_focus).replace(
				"$number$", unit.getFollower()));
		tv_detail_context.setText((unit.getIntroduce()));
		
		// An empty list hides its section label and leaves its list view without an adapter.
		if (unit.getThreadlist().size() == 0) {
			label_question.setVisibility(View.GONE);
		} else {
			ExperDetailListAdapter<ExperThreadUnit> qAdatper = new ExperDetailListAdapter<ExperThreadUnit>(
					this, unit.getThreadlist());
			qListView.setAdapter(qAdatper);
		}

		if (unit.getBloglist().size() == 0) {
			label_technology.setVisibility(View.GONE);
		} else {
			ExperDetailListAdapter<ExperBlogUnit> tAdatper = new ExperDetailListAdapter<ExperBlogUnit>(
					this, unit.getBloglist());
			tListView.setAdapter(tAdatper);
		}

		if (unit.getCompanylist().size() == 0) {
			label_company.setVisibility(View.GONE);
		} else {
			ExperDetailGVAdapter<ExperCompanyUnit> cAdapter = new ExperDetailGVAdapter<ExperCompanyUnit>(
					ExperLandscapeDetailActivity.this, unit.getCompanylist(),
					dm.widthPixels / 8, dm.widthPixels / 8);
			gridView.setAdapter(cAdapter);

			// The grid listener is attached only when there are companies to show.
			gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					Bundle bundle = new Bundle();
					bundle.putString("company", unit.getCompanylist()
							.get(position).getCompanyname());
					bundle.putString("id", unit.getCompanylist().get(position)
							.getUserid());
					new IntentToOther(ExperLandscapeDetailActivity.this,
							ExhibitionLandscapeCompanyActivity.class, bundle);
				}
			});
		}

		// Only the icon is set here; the red or gray text color is applied only by FocusTask after
		// a follow request.
		if (IS_FOCUS) {
			tv_tab_focus.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_exper_fouce_hover, 0, 0, 0);
		} else {
			tv_tab_focus.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_exper_fouce, 0, 0, 0);
		}
	}
}
