/*
 * Shows one knowledge question in landscape layout and lets the signed-in user collect it, share
 * it, or post a reply with photos. The question, its answers, comments and related items come from
 * the server. onCreate binds the views and share targets, then GetDataTask loads the detail off
 * the main thread. Only after that load succeeds is unit set and the body shown, and the share,
 * image and list handlers all read unit. Collecting goes through FocusTask and replying through
 * PostTask, which uploads listMap and listFiles and then swaps the answer or comment list for the
 * one the server returns. Each task field stays non-null while its task runs, so the same request
 * is not started twice; when the stored identity is "1", a photo grid backed by listPost lets the
 * user attach pictures from the camera or gallery.
 */
package com.telbetro.yinongbao_hd.activity.knowledge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.adapter.KnowledgeQuestionAdapter;
import com.telbetro.yinongbao_hd.adapter.KnowledgeQuestionExpAdapter;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailListAdapter;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperThreadUnit;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.view.MyListView;
import com.telbetro.yinongbao_hd.view.PopShareLandscape;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.httpUtil;
import com.telbetro.yinongbao_hd.widget.sPreferences;
import com.telbetro.yinongbao_hd.widget.share.TencentSetting;
import com.telbetro.yinongbao_hd.widget.share.WechatSetting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the collect, share, question, comment and send controls and for
 * the three items of the photo-picker popup, and as the item listener for the article image grid.
 */
public class KnowledgeLandscapeDetailActivity extends Activity implements
		OnClickListener, OnItemClickListener {
	private TextView tv_back, tv_title, tv_detail_title, tv_detail_tag,
			tv_detail_name, tv_detail_date, tv_detail_content,
			tv_look, tv_comment, tv_collect, tv_relate,
			tv_question_number, tv_comment_number;// 文章信息
	/**
	 * rListView lists related items, qListView lists answers and cListView lists comments; each is
	 * filled only when its list from the server is non-empty.
	 */
	private MyListView rListView, qListView, cListView;
	private sPreferences iSPreferences;
	/**
	 * Each task field holds the running task and is set back to null in its onPostExecute;
	 * getData, focus and post only start a new task while the field is null.
	 */
	private GetDataTask getDataTask;
	private FocusTask focusTask;
	private PostTask postTask;
	/**
	 * mGridView shows the article's own images; gv_photo shows the photos the user is about to
	 * post and is only visible when the stored identity is "1".
	 */
	private MyGridView mGridView, gv_photo;
	private GVPhotoAdapter<String> adapter;
	private PopShareLandscape popShare;
	private RelativeLayout rl_share, rl_collect, rl_question, rl_comment;
	/**
	 * Form fields for the reply upload, rebuilt by initOtherList; each entry is a map holding one
	 * "key" and one "value".
	 */
	private List<HashMap<String, String>> listMap;
	private KnowledgeUnit unit;
	private String id;
	/**
	 * Whether the current user has collected this question; set from the loaded "status", flipped
	 * before each collect request and flipped back by FocusTask when the server does not return
	 * "1".
	 */
	private boolean IS_COLLECT = false;
	private PopupWindow dialog;
	private KnowledgeQuestionExpAdapter qAdatper;
	private KnowledgeQuestionAdapter tAdatper;
	private LinearLayout ll_bodyer, lin_comment_bottom;// 文章整体
	private EditText mEditText;
	/**
	 * Both flags start false and are only ever set to true by GetDataTask, from "tidstatus" and
	 * "accepted" equal to "1"; they are passed unchanged to KnowledgeQuestionExpAdapter.
	 */
	private boolean isPerson = false;
	private boolean isAccess = false;
	private TencentSetting tencentSetting;
	private WechatSetting weiXinSetting;
	
	private DisplayMetrics dm;
	private Button mPushButton;// 发布按钮
	/**
	 * Absolute paths of the saved JPEGs that PostTask uploads; CheckImageActivity can replace the
	 * whole list through the RESULT_DEL result.
	 */
	private List<String> listFiles;
	/**
	 * Items of the post photo grid: every path in listFiles, in order, followed by the drawable id
	 * of the add tile, which initPostPhotoView always keeps last.
	 */
	private List<Object> listPost;
	private GVPhotoAdapter<Object> postAadapter;
	
	/**
	 * Request code used for both the camera and the gallery picker; onActivityResult treats both
	 * results the same way.
	 */
	private static final int RESULT_REQUEST_CODE = 3;// 修改photo的结果返回
	/**
	 * TMP_IMAGE_FILE_NAME is the file the camera or gallery is asked to write to; IMAGE_FILE_NAME
	 * is the "mlogo_" copy that is kept and uploaded, while the temp file is deleted.
	 */
	private String TMP_IMAGE_FILE_NAME = "", IMAGE_FILE_NAME = "";
	/**
	 * Output URI handed to the camera or gallery; a URI returned in the result data replaces it
	 * before decoding.
	 */
	private Uri imageUri = null;
	/**
	 * Used both as the request code for CheckImageActivity and as the result code it must return
	 * for its edited list to be taken.
	 */
	private static final int RESULT_DEL = 1;// 查看图片的删除结果返回
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_landscape_detail);
		dm = new DisplayMetrics();
		// The display size sizes the grid cells (width / 8 and width / 12), the answer and comment
		// adapters, and the share popup.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The lists are created before initBodyer because the post photo adapter built there wraps
		// listPost.
		listPost = new ArrayList<Object>();
		listMap = new ArrayList<HashMap<String, String>>();
		listFiles = new ArrayList<String>();
		// 初始化用户信息
		iSPreferences = new sPreferences(this);
		// 获取文章ＩＤ
		try {
			// getStringExtra returns null when the extra is missing, so id may be null and is then
			// sent as the tId parameter.
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
			// 获取id错误处理
		}
		// Order matters: initShare anchors its popup to ll_bodyer, which initBodyer finds, and
		// initPostPhotoView notifies postAadapter, which initBodyer only creates for identity "1".
		initHeader();// 初始化头部
		initBodyer();// 初始化文章主题
		initShare();// 初始化分享
		if (iSPreferences.getSp().getString("identity", "").equals("1")) {
			// Seeds the post grid with the add tile alone, since listFiles is still empty here.
			initPostPhotoView();
		}
		// 获取文章信息
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_konwledge_detail));
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBodyer() {
		lin_comment_bottom = (LinearLayout) findViewById(R.id.lin_comment_bottom);
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
		tv_detail_tag = (TextView) findViewById(R.id.tv_detail_type);
		tv_detail_name = (TextView) findViewById(R.id.tv_detail_name);
		tv_detail_date = (TextView) findViewById(R.id.tv_detail_date);
		tv_detail_content = (TextView) findViewById(R.id.tv_detail_content);
		mGridView = (MyGridView) findViewById(R.id.gv_knowledge);
		tv_look = (TextView) findViewById(R.id.tv_look);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_collect = (TextView) findViewById(R.id.tv_collect);
		rl_collect = (RelativeLayout) findViewById(R.id.rl_collect);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		rl_question = (RelativeLayout) findViewById(R.id.rl_question);
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		tv_relate = (TextView) findViewById(R.id.tv_relate);
		tv_question_number = (TextView) findViewById(R.id.tv_question_number);
		tv_comment_number = (TextView) findViewById(R.id.tv_comment_number);
		mEditText = (EditText) findViewById(R.id.edt_comment_question);
		gv_photo = (MyGridView) findViewById(R.id.gv_photo);
		mPushButton = (Button) findViewById(R.id.btn_question);
		qListView = (MyListView) findViewById(R.id.list_question);
		cListView = (MyListView) findViewById(R.id.list_comment);
		rListView = (MyListView) findViewById(R.id.list_relate);
		rl_collect.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		rl_question.setOnClickListener(this);
		rl_comment.setOnClickListener(this);
		tv_relate.setOnClickListener(this);
		mPushButton.setOnClickListener(this);
		mGridView.setOnItemClickListener(this);
		// Opens another instance of this activity for the tapped related item; the id is the "tid"
		// that GetDataTask stored for that relation.
		rListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Bundle bundle = new Bundle();
				bundle.putString("id", unit.getRelations().get(position)
						.getId());
				new IntentToOther(KnowledgeLandscapeDetailActivity.this,
						KnowledgeLandscapeDetailActivity.class, bundle);
			}
		});
		// The photo grid only exists for identity "1", which matches PostTask sending to the
		// answers endpoint in that case.
		if (iSPreferences.getSp().getString("identity", "").equals("1")) {
			gv_photo.setVisibility(View.VISIBLE);
			// Each cell is a twelfth of the screen width with integer division, e.g. 1280 px gives
			// 106 px.
			postAadapter = new GVPhotoAdapter<Object>(this, listPost,
					dm.widthPixels / 12);
			gv_photo.setAdapter(postAadapter);
			gv_photo.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The last cell is the add tile placed there by initPostPhotoView; any other
					// position opens the viewer on listFiles at that index, where it can be
					// deleted.
					if (position != postAadapter.getCount() - 1) {// 不是最后一项-》查看图片
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putInt("curPosition", position);
						// The cast holds because listFiles is always the ArrayList created in
						// onCreate.
						bundle.putStringArrayList("image",
								(ArrayList<String>) listFiles);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(KnowledgeLandscapeDetailActivity.this,
								CheckImageActivity.class);
						// The viewer's edited list comes back through onActivityResult with
						// RESULT_DEL.
						startActivityForResult(intent, RESULT_DEL);// 跳到查看图片页进行删除返回
					} else {
						showPop();
					}
				}
			});
		} else {
			gv_photo.setVisibility(View.GONE);
		}
	}

	private void initShare() {
		// The share popup is built once and reused; its listeners below read unit when clicked, so
		// they rely on GetDataTask having set it.
		popShare = new PopShareLandscape(this, ll_bodyer, dm.widthPixels,dm.heightPixels);
		popShare.setOnShareClick(R.id.tv_qq_f, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Shares to QQ with the title, share link and the content turned from HTML into
				// plain text.
				System.out.println("qqf");
				tencentSetting = new TencentSetting(
						KnowledgeLandscapeDetailActivity.this);
				tencentSetting.initTencent();
				tencentSetting.sharedToQQ(unit.getTitle(), unit.getLinkurl(),
						1, Html.fromHtml(unit.getContent()).toString(), "");
			}
		});
		popShare.setOnShareClick(R.id.tv_qq_q, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tencentSetting = new TencentSetting(
						KnowledgeLandscapeDetailActivity.this);
				tencentSetting.initTencent();
				// The QZone share also passes the article's image URLs.
				tencentSetting.sharedToQZone(unit.getTitle(),
						unit.getLinkurl(), 1,
						Html.fromHtml(unit.getContent()).toString(),
						unit.getUrls());
			}
		});
		popShare.setOnShareClick(R.id.tv_wechat_f, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				weiXinSetting = new WechatSetting(
						KnowledgeLandscapeDetailActivity.this);
				// The app icon is used as the thumbnail of the shared web page.
				Bitmap bmp2 = BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_app);
				String message = Html.fromHtml(unit.getContent()).toString();
				// For example, content of 80 plain-text characters becomes its first 50 characters
				// plus "...", 53 in all.
				if (message.length() > 50) {//如果文字太长则截取50
					message = message.substring(0, 50) + "...";
				}
				weiXinSetting.sendMessageToWXF(
						weiXinSetting.createWebpage(unit.getLinkurl(),
								bmp2), message, unit.getTitle());
			}
		});// wechat q
		popShare.setOnShareClick(R.id.tv_wechat_q, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				weiXinSetting = new WechatSetting(
						KnowledgeLandscapeDetailActivity.this);
				Bitmap bmp2 = BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_app);
				String message = Html.fromHtml(unit.getContent()).toString();
				if (message.length() > 50) {//如果文字太长则截取50
					message = message.substring(0, 50) + "...";
				}
				// Same preparation as the previous share target, sent through sendMessageToWXQ
				// instead.
				weiXinSetting.sendMessageToWXQ(weiXinSetting.createWebpage(
						unit.getLinkurl(), bmp2), message, unit.getTitle());
			}
		});//group
		popShare.setOnShareClick(R.id.tv_group, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
		        // The whole loaded unit is serialized into the bundle for
		        // ShareToGroupLandscapeActivity.
		        bundle.putSerializable("unit", unit);
				new IntentToOther(KnowledgeLandscapeDetailActivity.this,ShareToGroupLandscapeActivity.class, bundle);
			}
		});
		popShare.setOnShareClick(R.id.rl_bodyer, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the popup's own body opens it again.
				popShare.showPopupWindow();
			}
		});
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		Intent intent;
		switch (v.getId()) {
		// The three picker ids only receive this listener in showPop, so dialog is always set when
		// they arrive.
		case R.id.tv_photo:// 拍照
			dialog.dismiss();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 调用照相机
			/** 使用系统当前日期加以调整作为照片的名称 **/
			TMP_IMAGE_FILE_NAME = getTempName();
			// Without external storage no output file is given to the camera, and onActivityResult
			// then depends on a URI returned in the result data.
			if (comFunction.hasSdcard()) {
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			startActivityForResult(intent, RESULT_REQUEST_CODE);
			break;
		case R.id.tv_album:// 相册
			dialog.dismiss();
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*");// 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			/** 使用系统当前日期加以调整作为照片的名称 **/
			TMP_IMAGE_FILE_NAME = getTempName();
			// The gallery is also given an output URI, but when it returns a content URI that URI
			// replaces imageUri in onActivityResult.
			imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
					+ getString(R.string.app_path_image_temp),
					TMP_IMAGE_FILE_NAME));
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intentFromGallery, RESULT_REQUEST_CODE);
			break;
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
//		按钮
		case R.id.rl_collect:// 收藏
			// An empty memberId means no one is signed in, so the login screen opens and nothing
			// is toggled.
			if (comFunction.isNullorSpace(iSPreferences
					.getStringValues("memberId"))) {
				new IntentToOther(this, LoginActivity.class, null);
			} else {
				// The state is flipped before the request so focus chooses the add or cancel
				// endpoint from the new value.
				IS_COLLECT = IS_COLLECT ? false : true;
				focus();
			}
			break;
		case R.id.rl_share:// 分享
			popShare.showPopupWindow();
			break;
		case R.id.btn_question:// 发送问答
			// check opens the login screen or shows a toast itself when it returns false.
			if (check()) {
				post();
			}
			break;
		case R.id.rl_question:// 问答
		case R.id.rl_comment:// 评论
			 bundle.putString("id", id);
			 // Both list headers open the same screen; type 0 asks for answers and type 1 for
			 // comments.
			 bundle.putInt("type", v.getId() == R.id.rl_question ? 0 : 1);//0 问答，1 评论
		 		new IntentToOther(this,KnowLedgeLandscapeQuestionActivity.class, bundle);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		// Type 2 opens the viewer on the article's own image URLs at the tapped position; no
		// result is awaited, unlike the post grid's type 1.
		Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		bundle.putInt("curPosition", position);
		bundle.putStringArrayList("image", (ArrayList<String>) unit.getUrls());
		new IntentToOther(KnowledgeLandscapeDetailActivity.this,
				CheckImageActivity.class, bundle);
	}

	// 初始化网络数据
	private void initOtherList() {
		listMap.clear();
		listMap.add(getMap("content", mEditText.getText().toString()));
		listMap.add(getMap("tId", id));
		listMap.add(getMap("userName", iSPreferences.getSp().getString(
				"username", "")));
		listMap.add(getMap("userId", iSPreferences.getSp().getString("memberId",
				"")));
	}

	/**
	 * Wraps one field in the two-entry map shape upload reads, e.g. ("tId", id) gives {key=tId,
	 * value=id}.
	 */
	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}

	/**
	 * 使用系统当前日期加以调整作为照片的名称
	 **/
	@SuppressLint("SimpleDateFormat")
	private String getTempName() {
		// The pattern gives date digits and hour followed by ":mm:ss"; removing the colons leaves
		// only digits, e.g. a time of 14:05:09 ends in "140509.jpg".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		str = str.replace(":", "");
		return (str + ".jpg");
	}

	// 初始化加载图片
	private void initPostPhotoView() {
		// Rebuilds the grid from listFiles; each path is inserted just before the last item, so
		// with files a and b the list goes [tile] then [a, tile] then [a, b, tile].
		listPost.clear();
		listPost.add(R.drawable.pub_po);
		for (int i = 0; i < listFiles.size(); i++) {
			listPost.add(listPost.size() - 1, listFiles.get(i));
		}
		postAadapter.notifyDataSetChanged();
	}

	// 显示popwindow-显示发布图片时
	private void showPop() {
		// Builds a new popup each time with album, photo and cancel choices, all handled by
		// onClick.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.pop_modify_head, null);
		dialog = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// An empty BitmapDrawable background together with outside touch lets a tap outside the
		// popup dismiss it.
		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		dialog.setBackgroundDrawable(new BitmapDrawable());
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);
		dialog.showAtLocation(gv_photo, Gravity.CENTER, 0, 0);
		layout.findViewById(R.id.tv_album).setOnClickListener(this);
		layout.findViewById(R.id.tv_photo).setOnClickListener(this);
		layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
		// Dims the activity window to half opacity while the popup is shown.
		WindowManager.LayoutParams attribute = getWindow().getAttributes();
		attribute.gravity = Gravity.TOP;
		attribute.alpha = 0.5f;// 透明度设置
		getWindow().setAttributes(attribute);
		// Brings the window back to full opacity whenever the popup closes, whether by a choice,
		// cancel or a tap outside.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams attribute = getWindow()
						.getAttributes();
				attribute.gravity = Gravity.TOP;
				attribute.alpha = 1f;
				getWindow().setAttributes(attribute);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked here; a URI in the result data takes precedence over the
		// output URI set when the picker was started.
		if (requestCode == RESULT_REQUEST_CODE) {
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			}
			if (imageUri != null) {
				// The kept copy gets its own "mlogo_" name so deleting the temp file below does
				// not remove it.
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				String mapSavePath = CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp)
						+ IMAGE_FILE_NAME;
				if (imageUri != null) {
					Bitmap bitmap = comFunction.decodeUriAsBitmap(this,
							imageUri);
					if (bitmap != null) {
						// The image is decoded from the URI and saved again as JPEG at
						// mapSavePath; if decoding gives null, nothing is saved.
						comFunction.saveBitmapForJPEG(bitmap, mapSavePath);
					}
					// 删除零时图片
					File file = new File(CommonUtil.getRootFilePath()
							+ getString(R.string.app_path_image_temp),
							TMP_IMAGE_FILE_NAME);
					// The bitmap is recycled only inside this branch, that is only when the temp
					// file existed and was deleted.
					if (file.exists()) {
						file.delete();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
				File file = new File(mapSavePath);
				// Only a copy that was really written is added, so a failed decode leaves
				// listFiles and the grid unchanged.
				if (file.exists()) {
					listFiles.add(mapSavePath);
					initPostPhotoView();
				}
			}
		} else if (requestCode == RESULT_DEL && resultCode == RESULT_DEL) {
			// The viewer returns the full remaining list under "image", which replaces listFiles
			// before the grid is rebuilt.
			listFiles.clear();
			listFiles.addAll(data.getStringArrayListExtra("image"));
			initPostPhotoView();// 初始化加载图片
		}
	}

	/**
	 * Fills every view from unit; it must run only after GetDataTask has parsed a successful
	 * response.
	 */
	private void initData() {
		// Authors viewing their own question get no reply bar; both ids are trimmed before
		// comparing.
		if (unit.getAuthorid().trim()
				.equals(iSPreferences.getStringValues("memberId").trim())) {
			lin_comment_bottom.setVisibility(View.GONE);
		}
		tv_detail_title.setText(unit.getTitle());
		// The label's "$name$" is replaced with the name wrapped in a coloured font tag and
		// "$type$" with the type, and the result is rendered as HTML.
		tv_detail_tag
				.setText(Html.fromHtml(getString(R.string.label_knowledge_tag)
						.replace(
								"$name$",
								"<font color=\"#1fb7f6\">" + unit.getName()
										+ "</font>").replace("$type$",
								unit.getType())));
		tv_detail_name.setText(unit.getAuthor());
		tv_detail_date.setText(unit.getAddtime());
		tv_detail_content.setText(unit.getContent());
		// Article image cells are an eighth of the screen width, e.g. 1280 px gives 160 px.
		adapter = new GVPhotoAdapter<String>(this, unit.getUrls(),
				dm.widthPixels / 8);
		mGridView.setAdapter(adapter);
		tv_look.setText(getString(R.string.tv_exper_teachnology_look).replace(
				"$number$", unit.getViews()));
		// The displayed total is replies plus comments, e.g. "3" and "2" show 5; Integer.valueOf
		// throws NumberFormatException if either is not a decimal integer.
		tv_comment
				.setText(getString(R.string.tv_exper_teachnology_comment)
						.replace(
								"$number$",
								(Integer.valueOf(unit.getReplies()) + Integer
										.valueOf(unit.getComments_count()))
										+ ""));
		tv_question_number.setText(unit.getReplies());
		tv_comment_number.setText(unit.getComments_count());
		// Same collected and not-collected styling that FocusTask applies after a toggle.
		if (IS_COLLECT) {
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_exper_technology_collect_hover, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(
					R.color.color_orange));
		} else {
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_exper_technology_collect, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(R.color.gray));
		}
		// With no answers the whole question section is hidden; PostTask makes it visible again
		// once a posted answer brings one back.
		if (unit.getAnswers().size() == 0) {
			rl_question.setVisibility(View.GONE);
		} else {
			// Type 0 marks this adapter as the answer list; isPerson, isAccess and id are passed
			// through as loaded.
			qAdatper = new KnowledgeQuestionExpAdapter(this,
					unit.getAnswers(), 0, dm.widthPixels, isPerson, isAccess,
					id);
			qListView.setAdapter(qAdatper);
			qListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 0);
					// The tapped answer is passed whole as a serializable extra, with type 0 for
					// answers.
					bundle.putSerializable("unit", unit.getAnswers().get(
							position));
					new IntentToOther(KnowledgeLandscapeDetailActivity.this,
							KnowLedgeLandscapeQuestionDetailActivity.class,
							bundle);
				}
			});
		}
		// With no comments the comment section is hidden, and PostTask can show it again after a
		// comment is posted.
		if (unit.getComments().size() == 0) {
			rl_comment.setVisibility(View.GONE);
		} else {
			tAdatper = new KnowledgeQuestionAdapter(this, unit.getComments(),
					1, dm.widthPixels);
			cListView.setAdapter(tAdatper);
			cListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putSerializable("unit", unit.getComments().get(
							position));
					new IntentToOther(KnowledgeLandscapeDetailActivity.this,
							KnowLedgeLandscapeQuestionDetailActivity.class,
							bundle);
				}
			});
		}
		// Only the "related" label is hidden when there are no relations; the list simply keeps no
		// adapter.
		if (unit.getRelations().size() == 0) {
			tv_relate.setVisibility(View.GONE);
		} else {
			ExperDetailListAdapter<ExperThreadUnit> rAdatper = new ExperDetailListAdapter<ExperThreadUnit>(
					this, unit.getRelations());
			rListView.setAdapter(rAdatper);
		}
	}

	/**
	 * Returns true only when a member is signed in and the reply text is not blank; otherwise it
	 * opens the login screen or shows a toast and returns false.
	 */
	private boolean check() {
		boolean flag = false;
		if (comFunction.isNullorSpace(iSPreferences
				.getStringValues("memberId"))) {
			new IntentToOther(this, LoginActivity.class, null);
		} else {
			if (comFunction.isNullorSpace(mEditText.getText().toString())) {
				comFunction.toastMsg(
						getString(R.string.toast_knowledge_content_null), this);
			} else {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Hides the body first so an unloaded or failed question never shows empty views.
	 */
	private void getData() {
		ll_bodyer.setVisibility(View.GONE);
		// Without a Wi-Fi or mobile connection only a toast is shown and the body stays hidden.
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
				// IS_COLLECT has already been flipped by onClick, so true means the user is adding
				// a collect and false means cancelling one.
				if (IS_COLLECT) {
					focusTask.execute("add_attention_wen_question");// 关注
				} else {
					focusTask.execute("cancel_attention_wen_question");// 取消关注
				}
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void post() {
		if (comFunction.isWiFi_3G(this)) {
			// A second tap on send while an upload is running is ignored.
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	/**
	 * 发布评论
	 * */
	private class PostTask extends AsyncTask<Void, Void, Void> {
		/**
		 * count is the server's new total for the posted kind and list its full updated list; both
		 * are read on the background thread and used in onPostExecute.
		 */
		private ProgressDialog pd;
		private JSONObject jobj, jobj_data;
		private String message = null, code;
		private List<KnowledgeAnswersUnit> list;
		private JSONArray jArray;
		private String count;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(KnowledgeLandscapeDetailActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			// The fields are built here on the main thread before doInBackground uploads them.
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery;
			// Identity "1" posts to the answers endpoint; any other identity posts to the comments
			// endpoint; both upload listMap with the files in listFiles.
			if (iSPreferences.getSp().getString("identity", "").equals("1")) {// 问答
				requery = httpUtil.upload(listMap, listFiles,
						getString(R.string.app_web_url)
								+ "add_wen_question_answers?");
			} else {
				requery = httpUtil.upload(listMap, listFiles,
						getString(R.string.app_web_url)
								+ "add_wen_question_comments?");
			}
			Log.i("qqww", "==>" + requery);
			// A null response leaves message null, which onPostExecute reports as a network
			// failure.
			if (requery == null)
				return null;
			try {
				jobj = new JSONObject(requery);
				if (jobj != null) {
					// code is read before message, so whenever message is set, code is set too.
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jobj_data = new JSONObject(jobj.getString("data"));
						if (iSPreferences.getSp().getString("identity", "")
								.equals("1")) {// 问答
							// For answers the new count comes from "replies" and the list from
							// "answers".
							count = jobj_data.getString("replies");
							jArray = new JSONArray(
									jobj_data.getString("answers"));
							list = new ArrayList<KnowledgeAnswersUnit>();
							for (int i = 0; i < jArray.length(); i++) {
								KnowledgeAnswersUnit answer = new KnowledgeAnswersUnit();
								answer.setDiggtimes(jArray.getJSONObject(i)
										.getString("diggtimes"));
								// Here "isbest" is read as an int and turned into a string, while
								// comments read it as a string.
								answer.setIsbest(jArray.getJSONObject(i)
										.getInt("isbest") + "");
								// Each "add_wenlist" entry gives one content string and one
								// "utype" string, kept in two lists at the same index.
								JSONArray jArrays = new JSONArray(jArray
										.getJSONObject(i)
										.getString("add_wenlist"));
								List<String> aList = new ArrayList<String>();
								List<String> cList = new ArrayList<String>();
								for (int j = 0; j < jArrays.length(); j++) {
									aList.add(jArrays.getJSONObject(j)
											.getString("content"));
									cList.add(jArrays.getJSONObject(j)
											.getString("utype"));
								}
								answer.setAdd_wenlist(aList);
								answer.setChooList(cList);
								answer.setDiggtimes(jArray.getJSONObject(i)
										.getString("diggtimes"));
								answer.setId(jArray.getJSONObject(i).getString(
										"id"));
								answer.setAuthor(jArray.getJSONObject(i)
										.getString("author"));
								answer.setAuthorid(jArray.getJSONObject(i)
										.getString("authorid"));
								answer.setAddtime(jArray.getJSONObject(i)
										.getString("addtime"));
								answer.setContent(jArray.getJSONObject(i)
										.getString("content"));
								answer.setName(jArray.getJSONObject(i)
										.getString("name"));
								answer.setAvatar(jArray.getJSONObject(i)
										.getString("avatar"));
								answer.setGroupname(jArray.getJSONObject(i)
										.getString("groupname"));
								answer.setPid(jArray.getJSONObject(i)
										.getString("pid"));
								// 获取urls图片字符串数组
								JSONArray jArray_urls = new JSONArray(
										jArray.getJSONObject(i).getString(
												"urls"));
								List<String> aurls = new ArrayList<String>();
								for (int j = 0; j < jArray_urls.length(); j++) {
									aurls.add(jArray_urls.getString(j));
								}
								answer.setUrls(aurls);
								list.add(answer);
							}
						} else {// 评论
							// For comments the new count comes from "comments_count" and the list
							// from "comments".
							count = jobj_data.getString("comments_count");
							jArray = new JSONArray(
									jobj_data.getString("comments"));
							list = new ArrayList<KnowledgeAnswersUnit>();
							for (int i = 0; i < jArray.length(); i++) {
								KnowledgeAnswersUnit comment = new KnowledgeAnswersUnit();
								comment.setId(jArray.getJSONObject(i)
										.getString("id"));
								comment.setAuthor(jArray.getJSONObject(i)
										.getString("author"));
								comment.setAddtime(jArray.getJSONObject(i)
										.getString("addtime"));
								comment.setContent(jArray.getJSONObject(i)
										.getString("content"));
								comment.setIsbest(jArray.getJSONObject(i)
										.getString("isbest"));
								comment.setName(jArray.getJSONObject(i)
										.getString("name"));
								comment.setAvatar(jArray.getJSONObject(i)
										.getString("avatar"));
								comment.setGroupname(jArray.getJSONObject(i)
										.getString("groupname"));
								// Comments carry no images, so each gets an empty URL list.
								List<String> aurls = new ArrayList<String>();
								comment.setUrls(aurls);
								list.add(comment);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure is reported like a failed request, with the network toast.
				message = null;// 解析失败按请求失败处理
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so another post can start even if the code below fails.
			postTask = null;
			if (message != null) {// 不为空(网络请求成功)
				// code is non-null here because message was only set after code was read.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					if (iSPreferences.getSp().getString("identity", "").equals(
							"1")) {// 问答
						if (list.size() > 0) {
							rl_question.setVisibility(View.VISIBLE);
							// The adapter is only created here when initData found no answers; it
							// starts on unit's list but its rows are replaced at once below.
							if (qAdatper == null) {
								qAdatper = new KnowledgeQuestionExpAdapter(
										KnowledgeLandscapeDetailActivity.this, unit.getAnswers(), 0,
										dm.widthPixels, isPerson, isAccess,
										id);
								qListView.setAdapter(qAdatper);
								qListView
										.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> arg0,
													View arg1, int position,
													long arg3) {
												Bundle bundle = new Bundle();
												bundle.putInt("type", 0);
												bundle.putSerializable("unit",
														unit.getAnswers().get(
																position));
												new IntentToOther(
														KnowledgeLandscapeDetailActivity.this,
														KnowLedgeLandscapeQuestionDetailActivity.class,
														bundle);
											}
										});
							}
							// The adapter's rows become exactly the server's returned list.
							qAdatper.clearList();
							qAdatper.setList(list);
							qAdatper.notifyDataSetChanged();
						}
						// The count is updated even when the returned list is empty.
						tv_question_number.setText(count);
					} else {
						if (list.size() > 0) {
							rl_comment.setVisibility(View.VISIBLE);
							// Created only when initData found no comments; as with answers, its
							// rows are replaced by the returned list.
							if (tAdatper == null) {
								tAdatper = new KnowledgeQuestionAdapter(
										KnowledgeLandscapeDetailActivity.this, unit.getComments(), 1,
										dm.widthPixels);
								cListView.setAdapter(tAdatper);
								cListView
										.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> arg0,
													View arg1, int position,
													long arg3) {
												Bundle bundle = new Bundle();
												bundle.putInt("type", 1);
												bundle.putSerializable("unit",
														unit.getComments().get(
																position));
												new IntentToOther(
														KnowledgeLandscapeDetailActivity.this,
														KnowLedgeLandscapeQuestionDetailActivity.class,
														bundle);
											}
										});
							}
							tAdatper.clearList();
							tAdatper.setList(list);
							tAdatper.notifyDataSetChanged();
						}
						tv_comment_number.setText(count);
					}
					// After a successful post the text, fields and chosen photos are all cleared.
					mEditText.setText("");
					listMap.clear();
					listFiles.clear();
					// The grid is rebuilt only when it exists, which is for identity "1".
					if (postAadapter != null) initPostPhotoView();
				}
				// The server's message is shown whether the code was a success or not.
				comFunction.toastMsg(message,
						KnowledgeLandscapeDetailActivity.this);
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						KnowledgeLandscapeDetailActivity.this);
			}
			// The dialog is dismissed in every outcome.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * 收藏
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog pd;
		private JSONObject jobj;
		private String message = null;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(KnowledgeLandscapeDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The question id and the stored member id and user name are sent to both collect
			// endpoints.
			paramsList.add(new BasicNameValuePair("tId", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences
					.getSp().getString("memberId", "")));
			paramsList.add(new BasicNameValuePair("userName", iSPreferences
					.getSp().getString("username", "")));
		}

		@Override
		protected Void doInBackground(String... parms) {
			// parms[0] is the endpoint name chosen by focus, either adding or cancelling the
			// collect.
			String requery = comFunction.getDataFromServer(parms[0],
					paramsList, KnowledgeLandscapeDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						message = jobj.getString("message");
						// Any "data" other than "1" is taken as failure and undoes the flip made
						// in onClick, so the icon below shows the state the server kept.
						if (!jobj.getString("data").equals("1")) {
							IS_COLLECT = IS_COLLECT ? false : true;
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
			// Cleared first so the next tap can start a new request.
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// A null message means no response or unparsable JSON; the icon is then left as it was
			// and only the network toast is shown.
			if (message != null) {// 不为空(网络请求成功)
				if (IS_COLLECT) {
					tv_collect.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_exper_technology_collect_hover, 0,
							0, 0);
					tv_collect.setTextColor(getResources().getColor(
							R.color.color_orange));
				} else {
					tv_collect.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_exper_technology_collect, 0, 0, 0);
					tv_collect.setTextColor(getResources().getColor(
							R.color.gray));
				}
				comFunction.toastMsg(message,
						KnowledgeLandscapeDetailActivity.this);
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						KnowledgeLandscapeDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * GetDataTask(获取文章数据)
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private JSONArray jArray_url, jArray_answers, jArray_comment,
				jArray_relate;
		private JSONObject jobj, jobj_data;
		private List<NameValuePair> paramsList;
		private String message = null;
		private String state, code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(KnowledgeLandscapeDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// Sends the question id and the current memberId, which may be empty when no one is
			// signed in.
			paramsList.add(new BasicNameValuePair("tId", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences
					.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Fetches the full question, with answers, comments and relations, in one request.
			String requery = comFunction.getDataFromServer(
					"get_wen_question_detail", paramsList,
					KnowledgeLandscapeDetailActivity.this);
			Log.i("null", "==>" + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jobj_data = new JSONObject(jobj.getString("data"));
							if (jobj_data != null) {
								// 收藏
								state = jobj_data.getString("status");
								// unit is only replaced after a success code and a "data" object;
								// on any other outcome it keeps its earlier value.
								unit = new KnowledgeUnit();
								// These flags are only ever set to true here, never reset to
								// false.
								if ("1".equals(jobj_data.getString("tidstatus"))) {
									isPerson = true;
								}
								if ("1".equals(jobj_data.getString("accepted"))) {
									isAccess = true;
								}
								unit.setTid(jobj_data.getString("id"));
								unit.setTitle(jobj_data.getString("title"));
								unit.setAuthor(jobj_data.getString("author"));
								unit.setAuthorid(jobj_data.getString("authorid"));
								unit.setFid(jobj_data.getString("fid"));
								unit.setType(jobj_data.getString("type"));
								unit.setAddtime(jobj_data.getString("addtime"));
								unit.setViews(jobj_data.getString("views"));
								unit.setReplies(jobj_data.getString("replies"));
								unit.setName(jobj_data.getString("name"));
								unit.setContent(jobj_data.getString("content"));
								// The link URL is what every share target sends.
								unit.setLinkurl(jobj_data.getString("linkurl"));// 分享链接
								unit.setComments_count(jobj_data.getString("comments_count"));
								// 获取urls图片字符串数组
								jArray_url = new JSONArray(
										jobj_data.getString("urls"));
								List<String> urls = new ArrayList<String>();
								for (int i = 0; i < jArray_url.length(); i++) {
									urls.add(jArray_url.getString(i));
								}
								unit.setUrls(urls);
								// answers───问答数组
								jArray_answers = new JSONArray(
										jobj_data.getString("answers"));
								List<KnowledgeAnswersUnit> answers = new ArrayList<KnowledgeAnswersUnit>();
								for (int i = 0; i < jArray_answers.length(); i++) {
									KnowledgeAnswersUnit answer = new KnowledgeAnswersUnit();
									answer.setId(jArray_answers.getJSONObject(i)
											.getString("id"));
									answer.setAuthor(jArray_answers.getJSONObject(
											i).getString("author"));
									answer.setAuthorid(jArray_answers.getJSONObject(i)
											.getString("authorid"));
									answer.setAddtime(jArray_answers.getJSONObject(
											i).getString("addtime"));
									answer.setContent(jArray_answers.getJSONObject(
											i).getString("content"));
									answer.setName(jArray_answers.getJSONObject(i)
											.getString("name"));
									answer.setAvatar(jArray_answers.getJSONObject(i)
											.getString("avatar"));
									answer.setGroupname(jArray_answers.getJSONObject(
											i).getString("groupname"));
									answer.setPid(jArray_answers.getJSONObject(i)
											.getString("pid"));
									// 获取urls图片字符串数组
									JSONArray jArray_urls = new JSONArray(
											jArray_answers.getJSONObject(i)
													.getString("urls"));
									List<String> aurls = new ArrayList<String>();
									for (int j = 0; j < jArray_urls.length(); j++) {
										aurls.add(jArray_urls.getString(j));
									}
									answer.setUrls(aurls);
									answer.setDiggtimes(jArray_answers
											.getJSONObject(i).getString("diggtimes"));
									// "isbest" is read as an int and stored as its string, the
									// same as in PostTask.
									answer.setIsbest(jArray_answers.getJSONObject(i)
											.getInt("isbest") + "");
									// 问答的追加回复数组
									JSONArray jArray = new JSONArray(jArray_answers
											.getJSONObject(i)
											.getString("add_wenlist"));
									List<String> aList = new ArrayList<String>();
									List<String> cList = new ArrayList<String>();
									for (int j = 0; j < jArray.length(); j++) {
										aList.add(jArray.getJSONObject(j).getString(
												"content"));
										cList.add(jArray.getJSONObject(j).getString(
												"utype"));
									}
									answer.setAdd_wenlist(aList);
									answer.setChooList(cList);
									answers.add(answer);
								}
								unit.setAnswers(answers);
								// comments───评论
								jArray_comment = new JSONArray(jobj_data.getString("comments"));
								List<KnowledgeAnswersUnit> list = new ArrayList<KnowledgeAnswersUnit>();
								for (int i = 0; i < jArray_comment.length(); i++) {
									KnowledgeAnswersUnit comment = new KnowledgeAnswersUnit();
									comment.setId(jArray_comment.getJSONObject(i).getString("id"));
									comment.setAuthor(jArray_comment.getJSONObject(i).getString("author"));
									comment.setAddtime(jArray_comment.getJSONObject(i).getString("addtime"));
									comment.setContent(jArray_comment.getJSONObject(i).getString("content"));
									comment.setIsbest(jArray_comment.getJSONObject(i).getString("isbest"));
									comment.setName(jArray_comment.getJSONObject(i).getString("name"));
									comment.setAvatar(jArray_comment.getJSONObject(i).getString("avatar"));
									comment.setGroupname(jArray_comment.getJSONObject(i).getString("groupname"));
									// 评论不带图片，设为空列表
									List<String> aurls = new ArrayList<String>();
									comment.setUrls(aurls);
									list.add(comment);
								}
								unit.setComments(list);
								// 相关内容数组
								jArray_relate = new JSONArray(
										jobj_data.getString("relations"));
								List<ExperThreadUnit> list_relate = new ArrayList<ExperThreadUnit>();
								for (int j = 0; j < jArray_relate.length(); j++) {
									ExperThreadUnit relateUnit = new ExperThreadUnit();
									// The relation's "tid" is stored as the id that the
									// related-list click passes to a new detail screen.
									relateUnit.setId(jArray_relate.getJSONObject(j).getString("tid"));
									relateUnit.setSubject(jArray_relate.getJSONObject(j).getString("subject"));
									relateUnit.setAddtime(jArray_relate.getJSONObject(j).getString("addtime"));
									list_relate.add(relateUnit);
								}
								unit.setRelations(list_relate);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Any parse error, including a missing key, is reported like a failed request;
					// unit may then hold a partly filled object, but the body stays hidden.
					message = null;// 解析失败按请求失败处理
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so getData can start another load later.
			getDataTask = null;
			if (message != null) {// 不为空(网络请求成功)
				// code is non-null here because message was only set after code was read.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Only "1" counts as collected; any other status shows the item as not
					// collected.
					if (state.equals("1")) {
						IS_COLLECT = true;
					} else {
						IS_COLLECT = false;
					}
					// initData runs before the body is shown so it never appears with empty
					// fields.
					initData();
					ll_bodyer.setVisibility(View.VISIBLE);
				} else {
					// A non-success code shows the server's message and keeps the body hidden.
					comFunction.toastMsg(message,
							KnowledgeLandscapeDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						KnowledgeLandscapeDetailActivity.this);
			}
			// The dialog is dismissed in every outcome, including failures.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
