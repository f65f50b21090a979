/*
 * Shows an expert's technology article by the intent's id, with its comments, and lets a logged-in
 * member collect it, post a comment or share it. GetDataTask loads the article into unit,
 * including its first comments, and initData renders it and copies the comments into list_comment
 * for CommentAdapter. Collecting flips IS_COLLECT before FocusTask sends the add or cancel
 * request; PostTask sends a comment and replaces the shown count and list with those the server
 * returns. The share handlers and getSummary read unit, which stays null until a load succeeds.
 * Each task field is non-null only while its request runs, which blocks a second request of that
 * kind.
 */
package com.telbetro.yinongbao_hd.activity.expert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao_hd.view.MyListView;
import com.telbetro.yinongbao_hd.view.PopShareLandscape;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;
import com.telbetro.yinongbao_hd.widget.share.TencentSetting;
import com.telbetro.yinongbao_hd.widget.share.WechatSetting;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专家技术文章详情：浏览、收藏、评论、分享
 */
public class ExperLandscapeTechnologyDetailActivity extends Activity implements
		OnClickListener {
	private TextView tv_back, tv_title;
	private LinearLayout ll_bodyer;
	private TextView tv_detail_title, tv_detail_type, tv_detail_name,
			tv_detail_date, tv_detail_content, tv_look, tv_comment, tv_collect;
	private RelativeLayout rl_collect, rl_share;
	private EditText edt_comment;
	private Button btn_sub;
	private MyListView cListView;
	private CommentAdapter cAdapter;
	/**
	 * The list CommentAdapter reads; new comments are copied in place into it, followed by a
	 * notify call.
	 */
	private List<KnowledgeAnswersUnit> list_comment;
	private PopShareLandscape popShare;

	/**
	 * Null until a load succeeds; the share handlers, initData and a successful comment post all
	 * read from it.
	 */
	private KnowledgeUnit unit;// 文章
	private String id;
	/**
	 * Set from the loaded "status" ("1" means collected) and flipped before each collect request.
	 */
	private boolean IS_COLLECT = false;
	private GetDataTask getDataTask;
	private FocusTask focusTask;
	private PostTask postTask;
	private sPreferences iSPreferences;
	/**
	 * Screen size, used for the share popup and for sizing comment avatars.
	 */
	private DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_landscape_technology_detail);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iSPreferences = new sPreferences(this);
		list_comment = new ArrayList<KnowledgeAnswersUnit>();
		id = getIntent().getStringExtra("id");
		initHeader();
		initBodyer();
		// Runs after initBodyer because the popup takes ll_bodyer as its anchor view.
		initShare();
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_exper_teachnology_detail));
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
		tv_detail_type = (TextView) findViewById(R.id.tv_detail_type);
		tv_detail_name = (TextView) findViewById(R.id.tv_detail_name);
		tv_detail_date = (TextView) findViewById(R.id.tv_detail_date);
		tv_detail_content = (TextView) findViewById(R.id.tv_detail_content);
		tv_look = (TextView) findViewById(R.id.tv_look);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_collect = (TextView) findViewById(R.id.tv_collect);
		rl_collect = (RelativeLayout) findViewById(R.id.rl_collect);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		edt_comment = (EditText) findViewById(R.id.edt_comment);
		btn_sub = (Button) findViewById(R.id.btn_sub);
		cListView = (MyListView) findViewById(R.id.list_comment);
		cAdapter = new CommentAdapter();
		cListView.setAdapter(cAdapter);
		rl_collect.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		btn_sub.setOnClickListener(this);
	}

	/**
	 * 分享：QQ好友、QQ空间、微信好友、朋友圈
	 */
	private void initShare() {
		popShare = new PopShareLandscape(this, ll_bodyer, dm.widthPixels, dm.heightPixels);
		popShare.setGroupHide();
		popShare.setOnShareClick(R.id.tv_qq_f, new OnClickListener() {
			@Override
			public void onClick(View v) {
				TencentSetting tencentSetting = new TencentSetting(ExperLandscapeTechnologyDetailActivity.this);
				tencentSetting.initTencent();
				// Title, link and plain-text summary all come from unit, so sharing works only
				// after the article has loaded.
				tencentSetting.sharedToQQ(unit.getTitle(), unit.getLinkurl(), 1, getSummary(), "");
			}
		});
		popShare.setOnShareClick(R.id.tv_qq_q, new OnClickListener() {
			@Override
			public void onClick(View v) {
				TencentSetting tencentSetting = new TencentSetting(ExperLandscapeTechnologyDetailActivity.this);
				tencentSetting.initTencent();
				tencentSetting.sharedToQZone(unit.getTitle(), unit.getLinkurl(), 1, getSummary(),
						new ArrayList<String>());
			}
		});
		popShare.setOnShareClick(R.id.tv_wechat_f, new OnClickListener() {
			@Override
			public void onClick(View v) {
				WechatSetting weiXinSetting = new WechatSetting(ExperLandscapeTechnologyDetailActivity.this);
				// The app icon is decoded to serve as the thumbnail for the shared web page.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);
				weiXinSetting.sendMessageToWXF(weiXinSetting.createWebpage(unit.getLinkurl(), bmp),
						getShortSummary(), unit.getTitle());
			}
		});
		popShare.setOnShareClick(R.id.tv_wechat_q, new OnClickListener() {
			@Override
			public void onClick(View v) {
				WechatSetting weiXinSetting = new WechatSetting(ExperLandscapeTechnologyDetailActivity.this);
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);
				weiXinSetting.sendMessageToWXQ(weiXinSetting.createWebpage(unit.getLinkurl(), bmp),
						getShortSummary(), unit.getTitle());
			}
		});
		popShare.setOnShareClick(R.id.rl_bodyer, new OnClickListener() {
			@Override
			public void onClick(View v) {
				popShare.showPopupWindow();
			}
		});
	}

	private String getSummary() {
		// Html.fromHtml drops the tags, so the summary is the article's plain text.
		return Html.fromHtml(unit.getContent()).toString();
	}

	// 微信描述截取50字
	private String getShortSummary() {
		String message = getSummary();
		// A summary of 80 characters becomes its first 50 followed by "...", 53 in all; one of
		// exactly 50 is kept whole.
		if (message.length() > 50) {
			message = message.substring(0, 50) + "...";
		}
		return message;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_collect:// 收藏
			// An empty stored memberId sends the user to log in instead of collecting.
			if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))) {
				new IntentToOther(this, LoginActivity.class, null);
			} else {
				// Flipped first because focus() sends the add request when the new value is true
				// and the cancel request when it is false.
				IS_COLLECT = !IS_COLLECT;
				focus();
			}
			break;
		case R.id.rl_share:// 分享
			// The share popup opens only once unit exists, because its handlers read it.
			if (unit != null) {
				popShare.showPopupWindow();
			}
			break;
		case R.id.btn_sub:// 评论
			if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))) {
				new IntentToOther(this, LoginActivity.class, null);
			} else if (comFunction.isNullorSpace(edt_comment.getText().toString())) {
				comFunction.toastMsg(getString(R.string.toast_comment), this);
			} else {
				post();
			}
			break;
		}
	}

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

	private void focus() {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				if (IS_COLLECT) {
					focusTask.execute("add_attention_wen_blog");
				} else {
					focusTask.execute("cancel_attention_wen_blog");
				}
			}
		} else {
			// No network means nothing is sent, so the flip is undone; the button was not redrawn,
			// so it still shows the old state.
			IS_COLLECT = !IS_COLLECT;
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void post() {
		if (comFunction.isWiFi_3G(this)) {
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Requires a loaded unit; it fills every field, count and collect state, then replaces the
	 * comment list.
	 */
	private void initData() {
		tv_detail_title.setText(unit.getTitle());
		tv_detail_type.setText(unit.getType());
		tv_detail_name.setText(unit.getAuthor());
		tv_detail_date.setText(unit.getAddtime());
		tv_detail_content.setText(Html.fromHtml(unit.getContent()));
		// The "$number$" placeholder in the resource text is replaced with the view count from the
		// server.
		tv_look.setText(getString(R.string.tv_exper_teachnology_look).replace("$number$", unit.getViews()));
		showCommentCount();
		showCollect();
		list_comment.clear();
		list_comment.addAll(unit.getComments());
		cAdapter.notifyDataSetChanged();
	}

	private void showCommentCount() {
		// The count comes from unit, which PostTask updates, so after a post the label shows the
		// server's new total.
		tv_comment.setText(getString(R.string.tv_exper_teachnology_comment).replace("$number$",
				unit.getComments_count()));
	}

	private void showCollect() {
		if (IS_COLLECT) {
			tv_collect.setText(getString(R.string.tv_exper_technology_collected));
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exper_technology_collect_hover, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(R.color.color_orange));
		} else {
			tv_collect.setText(getString(R.string.tv_exper_technology_collect));
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exper_technology_collect, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	// 解析评论数组
	private List<KnowledgeAnswersUnit> readComments(JSONArray jArray) throws JSONException {
		// Each element needs id, author, avatar, addtime and content; a missing key throws, and
		// the caller's whole parse stops.
		List<KnowledgeAnswersUnit> list = new ArrayList<KnowledgeAnswersUnit>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject item = jArray.getJSONObject(i);
			KnowledgeAnswersUnit comment = new KnowledgeAnswersUnit();
			comment.setId(item.getString("id"));
			comment.setAuthor(item.getString("author"));
			comment.setAvatar(item.getString("avatar"));
			comment.setAddtime(item.getString("addtime"));
			comment.setContent(item.getString("content"));
			list.add(comment);
		}
		return list;
	}

	/**
	 * 获取文章
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private String message = null, code, state;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body is hidden until a load succeeds, so empty views never appear.
			ll_bodyer.setVisibility(View.GONE);
			pd = new ProgressDialog(ExperLandscapeTechnologyDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_wen_expert_blog_detail",
					paramsList, ExperLandscapeTechnologyDetailActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// Only a success code leads to parsing "data"; otherwise just code and message
					// are kept for the toast.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONObject jobj_data = new JSONObject(jobj.getString("data"));
						state = jobj_data.getString("status");
						// unit is assigned before its fields are read, so it becomes non-null as
						// soon as parsing of "data" begins.
						unit = new KnowledgeUnit();
						unit.setTid(jobj_data.getString("id"));
						unit.setTitle(jobj_data.getString("title"));
						unit.setType(jobj_data.getString("type"));
						unit.setAuthor(jobj_data.getString("author"));
						unit.setAddtime(jobj_data.getString("addtime"));
						unit.setContent(jobj_data.getString("content"));
						unit.setViews(jobj_data.getString("views"));
						unit.setLinkurl(jobj_data.getString("linkurl"));
						unit.setComments_count(jobj_data.getString("comments_count"));
						// The "comments" text is parsed again as an array and read through
						// readComments.
						unit.setComments(readComments(new JSONArray(jobj_data.getString("comments"))));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			// code is read before message, so a non-null message means code is set too.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS) && unit != null) {
					// Any status other than "1" counts as not collected.
					IS_COLLECT = "1".equals(state);
					initData();
					ll_bodyer.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message, ExperLandscapeTechnologyDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExperLandscapeTechnologyDetailActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 收藏、取消收藏
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog pd;
		private String message = null;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExperLandscapeTechnologyDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The article's Id and the member's userId identify the collect record; the endpoint
			// comes from execute().
			paramsList.add(new BasicNameValuePair("Id", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(String... parms) {
			// parms[0] is the add or cancel endpoint that focus() chose.
			String requery = comFunction.getDataFromServer(parms[0], paramsList,
					ExperLandscapeTechnologyDetailActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					message = jobj.getString("message");
					// 服务器未执行：还原状态
					if (!jobj.getString("data").equals("1")) {
						IS_COLLECT = !IS_COLLECT;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so the next collect tap can send again.
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				comFunction.toastMsg(message, ExperLandscapeTechnologyDetailActivity.this);
			} else {
				// No response or JSON that could not be parsed: the flip is undone and the network
				// toast shown.
				IS_COLLECT = !IS_COLLECT;
				comFunction.toastMsg(getString(R.string.toast_net_link), ExperLandscapeTechnologyDetailActivity.this);
			}
			// Redrawn on every outcome so the button matches the final IS_COLLECT.
			showCollect();
			super.onPostExecute(result);
		}
	}

	/**
	 * 发表评论
	 */
	private class PostTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private String message = null, code, count;
		private List<KnowledgeAnswersUnit> list;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExperLandscapeTechnologyDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("userName", iSPreferences.getStringValues("username")));
			// The comment text is read here, on the UI thread, because doInBackground must not
			// touch views.
			paramsList.add(new BasicNameValuePair("content", edt_comment.getText().toString()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("add_wen_expert_blog_comment",
					paramsList, ExperLandscapeTechnologyDetailActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// On success the server returns the new comment count and the full comment
					// list, not just the added comment.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONObject jobj_data = new JSONObject(jobj.getString("data"));
						count = jobj_data.getString("comments_count");
						list = readComments(new JSONArray(jobj_data.getString("comments")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so another comment can be posted afterwards.
			postTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				// Both unit and the shown list take the server's values, so the count label and
				// the rows stay in step.
				if (code.equals(HttpCode.SERVICE_SUCCESS) && list != null) {
					unit.setComments_count(count);
					unit.setComments(list);
					showCommentCount();
					list_comment.clear();
					list_comment.addAll(list);
					cAdapter.notifyDataSetChanged();
					// The input is cleared only on success, so text from a failed post stays for
					// another try.
					edt_comment.setText("");
				}
				// The server's message is shown whether the post succeeded or was refused.
				comFunction.toastMsg(message, ExperLandscapeTechnologyDetailActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExperLandscapeTechnologyDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 评论列表
	 */
	private class CommentAdapter extends BaseAdapter {
		/**
		 * One loader serves every row of this list.
		 */
		private ImageLoader mImageLoader = new ImageLoader(ExperLandscapeTechnologyDetailActivity.this);

		@Override
		public int getCount() {
			return list_comment.size();
		}

		@Override
		public Object getItem(int position) {
			return list_comment.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(ExperLandscapeTechnologyDetailActivity.this).inflate(
					R.layout.adapter_exper_comment, null);
			ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
			TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
			KnowledgeAnswersUnit comment = list_comment.get(position);
			// Avatars are squares one-sixteenth of the screen width: 80 by 80 pixels on a
			// 1280-pixel-wide screen.
			iv_photo.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels / 16, dm.widthPixels / 16));
			mImageLoader.setIS_ROUND(true, 14);
			mImageLoader.DisplayImage(comment.getAvatar(), iv_photo, false);
			tv_name.setText(comment.getAuthor());
			tv_content.setText(comment.getContent());
			tv_date.setText(comment.getAddtime());
			return view;
		}
	}
}
