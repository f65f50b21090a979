/*
 * Loads one group thread from the server and shows its author, text, images, view and reply counts
 * and its answers. The screen also lets the user write an answer with up to nine attached photos,
 * follow or unfollow the thread, and share it. onCreate reads the thread id, binds the views,
 * builds the share popup and the photo strip, then starts GetDataTask. That task fills `unit`,
 * which initData renders and which the share handlers and image grid read. listFiles is shared by
 * the photo picker results, the photo viewer's deletions and PostTask's upload. Each task field
 * blocks a second request of its kind until that task's onPostExecute clears it.
 */
package com.telbetro.yinongbao_hd.activity.group;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowLedgeLandscapeQuestionActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowLedgeLandscapeQuestionDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.ShareToGroupLandscapeActivity;
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.adapter.KnowledgeQuestionAdapter;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.view.MyListView;
import com.telbetro.yinongbao_hd.view.PopShare;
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

public class GroupBioDetailActivity extends Activity implements
		OnClickListener,OnItemClickListener{

	/**
	 * Request code for both the gallery intent and the camera intent, so onActivityResult treats
	 * both results the same way.
	 */
	private static final int RESULT_REQUEST_CODE = 3;
	/**
	 * Used both as the request code when opening CheckImageActivity and as the result code that
	 * activity must return for its edited list to be taken.
	 */
	private static final int RESULT_DEL = 1;
	/**
	 * Screen metrics filled in onCreate; the sizes of the grids, the avatar and the share popup
	 * are derived from its pixel width and height.
	 */
	private DisplayMetrics dm;
	private RelativeLayout rl_back;
	private TextView tv_title;

	private LinearLayout ll_bodyer;
	private ImageView iv_photo;
	private TextView tv_detail_name, tv_detail_date, tv_detail_content;
	private MyGridView mGridView;
	private GVPhotoAdapter<String> adapter;
	private TextView tv_look, tv_comment, tv_collect;
	private RelativeLayout rl_collect, rl_share;
	private ImageLoader mImageLoader;
	private EditText mEditText;
	private MyGridView gv_photo;
	/**
	 * Typed Object because listPost mixes an Integer drawable id for the add button with String
	 * file paths.
	 */
	private GVPhotoAdapter<Object> postAdapter;
	private List<Object> listPost;
	private PopupWindow dialog;
	/**
	 * Name of the file under the temp image folder that the picker or camera is asked to write to;
	 * the file is deleted once the picture has been re-saved.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	/**
	 * Name of the re-saved JPEG whose path joins listFiles, always prefixed "mlogo_".
	 */
	private String IMAGE_FILE_NAME = "";
	/**
	 * Points at the temp file before a picker is launched, and is replaced by the returned data
	 * URI when the picker supplies one.
	 */
	private Uri imageUri = null;
	/**
	 * Local paths of the photos attached to the answer being written; PostTask uploads them, and
	 * the grid stops offering the add button at nine.
	 */
	private List<String> listFiles;
	private Button mPushButton;
	private MyListView qListView;
	private KnowledgeQuestionAdapter qAdapter;
	/**
	 * Form fields for the upload, each stored as a map with a "key" entry and a "value" entry;
	 * initOtherList rebuilds it just before each post.
	 */
	private List<HashMap<String, String>> listMap;
	private PopShare popShare;
	private TencentSetting tencentSetting;
	private WechatSetting weiXinSetting;
	/**
	 * Whether the user follows this thread. It is set from the server's "status" on load, flipped
	 * on tap, and flipped back by FocusTask when the server does not answer "1".
	 */
	private boolean IS_COLLECT = false;
	/**
	 * The thread parsed by GetDataTask. It stays null until that task succeeds, and the share
	 * handlers, the image grid click and initData all read it.
	 */
	private KnowledgeUnit unit;
	/**
	 * Thread id from the launching intent; every request sends it as "tId", and it is passed on to
	 * the question list screens.
	 */
	private String id;
	private View footView;
	private TextView tv_more;
	/**
	 * Each of these three task fields holds its running task. While a field is non-null, the
	 * matching starter method skips a new request; the task's onPostExecute sets it back to null.
	 */
	private FocusTask focusTask;
	private GetDataTask getDataTask;
	private PostTask postTask;
	private sPreferences iSPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_bio_detail);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The lists must exist before initBodyer wraps listPost in an adapter and before
		// initPostPhotoView rebuilds it.
		listPost = new ArrayList<Object>();
		listMap = new ArrayList<HashMap<String, String>>();
		listFiles = new ArrayList<String>();
		iSPreferences = new sPreferences(this);
		mImageLoader = new ImageLoader(this);
		// Any failure reading the extra is swallowed, leaving id null.
		try {
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
		}
		// Order matters here. initBodyer creates postAdapter, which initPostPhotoView notifies,
		// and ll_bodyer, which initShare anchors its popup to. getData runs last because its task
		// hides ll_bodyer.
		initHeader();
		initBodyer();
		initShare();
		initPostPhotoView();//初始化创建问答的界面
		getData();//加载数据
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_group_bio_deatil));
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * 加载布局
	 */
	private void initBodyer() {
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_detail_name = (TextView) findViewById(R.id.tv_name);
		tv_detail_date = (TextView) findViewById(R.id.tv_date);
		tv_detail_content = (TextView) findViewById(R.id.tv_content);
		mGridView = (MyGridView) findViewById(R.id.gv_knowledge);
		tv_look = (TextView) findViewById(R.id.tv_look);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_collect = (TextView) findViewById(R.id.tv_collect);
		rl_collect = (RelativeLayout) findViewById(R.id.rl_collect);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		mEditText = (EditText) findViewById(R.id.edt_comment_question);
		gv_photo = (MyGridView) findViewById(R.id.gv_photo);
		mPushButton = (Button) findViewById(R.id.btn_question);
		qListView = (MyListView) findViewById(R.id.list_question);
		// Footer link below the answers. It opens the full question list for this thread with type
		// 2.
		footView = getLayoutInflater().inflate(R.layout.widget_listview_foot,
				null);
		tv_more = (TextView) footView.findViewById(R.id.tv_more);
		tv_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putInt("type", 2);
				new IntentToOther(GroupBioDetailActivity.this,
						KnowLedgeLandscapeQuestionActivity.class, bundle);
			}
		});
		qListView.addFooterView(footView);
		rl_collect.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		mPushButton.setOnClickListener(this);
		mGridView.setOnItemClickListener(this);

		gv_photo.setVisibility(View.VISIBLE);
		// Thumbnails are one sixth of the screen width; on a 1200 px wide screen they are 200 px.
		postAdapter = new GVPhotoAdapter<Object>(this, listPost,
				dm.widthPixels / 6);
		gv_photo.setAdapter(postAdapter);
		// With fewer than nine photos, the last cell is the add button placed by
		// initPostPhotoView, so tapping it opens the source popup. Any other cell opens
		// CheckImageActivity in type 1 at that position. With nine photos there is no add cell, so
		// every tap opens the viewer. For example, with 3 photos the count is 4, position 3 opens
		// the popup, and positions 0 to 2 open the viewer.
		gv_photo.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (listFiles.size() < 9) {
					if (position != postAdapter.getCount() - 1) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putInt("curPosition", position);
						// The cast holds because listFiles is created as an ArrayList in onCreate.
						bundle.putStringArrayList("image",
								(ArrayList<String>) listFiles);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(GroupBioDetailActivity.this,
								CheckImageActivity.class);
						startActivityForResult(intent, RESULT_DEL);
					} else
						showPop();
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putInt("curPosition", position);
					bundle.putStringArrayList("image",
							(ArrayList<String>) listFiles);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(GroupBioDetailActivity.this,
							CheckImageActivity.class);
					startActivityForResult(intent, RESULT_DEL);
				}
			}
		});
	}
	
	/**
	 * 初始化分享信息
	 */
	private void initShare() {
		// The popup spans the full screen size and is anchored on ll_bodyer. Every share handler
		// below reads unit, so sharing depends on the thread having loaded.
		popShare = new PopShare(this, ll_bodyer, dm.widthPixels,
				dm.heightPixels);
		popShare.setOnShareClick(R.id.tv_qq_f, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				System.out.println("qqf");
				tencentSetting = new TencentSetting(
						GroupBioDetailActivity.this);
				tencentSetting.initTencent();
				// The thread's HTML content is converted to plain text for the summary, and an
				// empty string is passed in the last argument.
				tencentSetting.sharedToQQ(unit.getTitle(), unit.getLinkurl(),
						1, Html.fromHtml(unit.getContent()).toString(), "");
			}
		});
		popShare.setOnShareClick(R.id.tv_qq_q, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tencentSetting = new TencentSetting(
						GroupBioDetailActivity.this);
				tencentSetting.initTencent();
				// Same as the previous handler, but it also passes the thread's image URL list.
				tencentSetting.sharedToQZone(unit.getTitle(), unit.getLinkurl(),
						1, Html.fromHtml(unit.getContent()).toString(), unit.getUrls());
			}
		});
		popShare.setOnShareClick(R.id.tv_wechat_f, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both handlers send a webpage link with the app icon as its thumbnail. The text
				// is cut to 50 characters plus "...", so a 120-character body sends its first 50
				// characters followed by the ellipsis.
				weiXinSetting = new WechatSetting(GroupBioDetailActivity.this);
				Bitmap bmp2 = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_app);
				String message = Html.fromHtml(unit.getContent()).toString();
				if(message.length() > 50)
				{
					message = message.substring(0, 50) + "...";
				}
				weiXinSetting.sendMessageToWXF(
						weiXinSetting.createWebpage(unit.getLinkurl(), bmp2),
						message, unit.getTitle());
			}
		});
		popShare.setOnShareClick(R.id.tv_wechat_q, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				weiXinSetting = new WechatSetting(GroupBioDetailActivity.this);
				Bitmap bmp2 = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_app);
				String message = Html.fromHtml(unit.getContent()).toString();
				if(message.length() > 50)
				{
					message = message.substring(0, 50) + "...";
				}
				weiXinSetting.sendMessageToWXQ(
						weiXinSetting.createWebpage(unit.getLinkurl(), bmp2),
						message, unit.getTitle());
			}
		});
		popShare.setOnShareClick(R.id.tv_group, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				// The whole thread object is passed as a Serializable so that the target screen
				// can post it into a group.
				bundle.putSerializable("unit", unit);
				new IntentToOther(GroupBioDetailActivity.this,ShareToGroupLandscapeActivity.class, bundle);
			}
		});
		popShare.setOnShareClick(R.id.tv_close, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popShare.showPopupWindow();
			}
		});
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.btn_question:
			// The answer is posted only if check passes; post itself still requires a network
			// connection.
			if (check())
				post();
			break;
		case R.id.rl_collect:
			// The flag is flipped before the request so that focus picks the add or cancel
			// endpoint from the new value. FocusTask undoes the flip if the server rejects it.
			IS_COLLECT = IS_COLLECT ? false : true;
			focus();
			break;
		case R.id.rl_share:
			popShare.showPopupWindow();
			break;

		case R.id.rl_question:
			bundle.putString("id", id);
			bundle.putInt("type", 0);
			new IntentToOther(this, KnowLedgeLandscapeQuestionActivity.class,
					bundle);
			break;
		case R.id.rl_comment:
			bundle.putString("id", id);
			bundle.putInt("type", 1);
			new IntentToOther(this, KnowLedgeLandscapeQuestionActivity.class,
					bundle);
			break;

		// Asks for any image through ACTION_GET_CONTENT. A fresh temp name and URI are set as
		// EXTRA_OUTPUT, but if the picker returns a content URI, onActivityResult uses that URI
		// instead.
		case R.id.tv_album:
			dialog.dismiss();
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			TMP_IMAGE_FILE_NAME = getTempName();
			imageUri = Uri.fromFile(new File(
					CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp),
					TMP_IMAGE_FILE_NAME));
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intentFromGallery, RESULT_REQUEST_CODE);
			break;
		// The output URI is set only when external storage is available. Otherwise imageUri keeps
		// its previous value, and the result relies on the data URI.
		case R.id.tv_photo:
			dialog.dismiss();
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			TMP_IMAGE_FILE_NAME = getTempName();
			// 判断存储卡是否可以用，可用进行存储
			if (comFunction.hasSdcard()) {
				imageUri = Uri.fromFile(new File(
						CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME));
				// 将拍照结果保存至imageUri
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			startActivityForResult(intentFromCapture, RESULT_REQUEST_CODE);
			break;
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		bundle.putInt("curPosition", position);
		bundle.putStringArrayList("image", (ArrayList<String>) unit.getUrls());
		new IntentToOther(this, CheckImageActivity.class, bundle);
	}

	/**
	 * Collects the current answer text, the thread id and the stored "username" and "memberId"
	 * values, which default to empty strings. It runs from PostTask.onPreExecute, so the EditText
	 * is read on the UI thread.
	 */
	private void initOtherList() {
		listMap.clear();
		listMap.add(getMap("content", mEditText.getText().toString()));
		listMap.add(getMap("tId", id));
		listMap.add(getMap("userName", iSPreferences.getSp().getString("username", "")));
		listMap.add(getMap("userId", iSPreferences.getSp().getString("memberId", "")));
	}

	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}

	/**
	 * Builds a name from the time to the second, with colons stripped. A time of 14:05:09 ends the
	 * name in "140509.jpg" after the date digits, so two calls within the same second return the
	 * same name.
	 */
	@SuppressLint("SimpleDateFormat") private String getTempName() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		return str.replace(":", "") + ".jpg";
	}

	/**
	 * Rebuilds the strip from listFiles. The add button goes in first, and each path is then
	 * inserted at index i, which pushes the button to the end. Two paths give [btn], then [p0,
	 * btn], then [p0, p1, btn]. At nine paths no button is added, which matches the rule in the
	 * grid click handler.
	 */
	private void initPostPhotoView() {
		listPost.clear();
		if (listFiles.size() < 9) {
			listPost.add(R.drawable.pub_po);
		}
		for (int i = 0; i < listFiles.size(); i++) {
			listPost.add(i, listFiles.get(i));
		}
		postAdapter.notifyDataSetChanged();
	}

	private void showPop() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.pop_modify_head, null);
		dialog = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		// A background drawable is set so that touches outside the popup can dismiss it.
		dialog.setBackgroundDrawable(new BitmapDrawable());
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);
		dialog.showAtLocation(gv_photo, Gravity.BOTTOM, 0, 0);
		// All three buttons route to this activity's onClick, which dismisses the popup first.
		layout.findViewById(R.id.tv_album).setOnClickListener(this);
		layout.findViewById(R.id.tv_photo).setOnClickListener(this);
		layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
		// 设置背景灰化
		WindowManager.LayoutParams attribute = getWindow().getAttributes();
		attribute.gravity = Gravity.TOP;
		attribute.alpha = 0.5f;
		getWindow().setAttributes(attribute);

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
		if (requestCode == RESULT_REQUEST_CODE) {
			// A URI returned by the picker, as with the gallery, takes priority over the preset
			// temp file that the camera writes.
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			}
			if (imageUri != null) {
				// The picture is re-saved as a JPEG under the app's tmp image path, so listFiles
				// only ever holds files the app itself wrote.
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				String mapSavePath = CommonUtil.getRootFilePath() + getString(R.string.app_tmp_img_path)
						+ IMAGE_FILE_NAME;
				if (imageUri != null) {
					Bitmap bitmap = comFunction.decodeUriAsBitmap(this,
							imageUri);
					if (bitmap != null) {
						comFunction.saveBitmapForJPEG(bitmap, mapSavePath);
					}
					// The temp file written by the picker is removed once its content has been
					// copied.
					File file = new File(
							CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp),
							TMP_IMAGE_FILE_NAME);
					if (file.exists()) {
						file.delete();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
				// A path is added only if the JPEG was actually written, so a pick that yields no
				// decodable image leaves listFiles unchanged.
				File file = new File(mapSavePath);
				if (file.exists()) {
					listFiles.add(mapSavePath);
					initPostPhotoView();
				}
			}
		} else if (requestCode == RESULT_DEL) {
			// The viewer returns the full list of remaining paths under "image", which replaces
			// listFiles outright.
			if (resultCode == RESULT_DEL) {
				listFiles.clear();
				listFiles.addAll(data.getStringArrayListExtra("image"));
				initPostPhotoView();
			}
		}
	}

	/**
	 * 初始化加载数据
	 */
	private void initData() {
		// The avatar is a square of width/63*5 px, with the integer division done first; 1280 px
		// gives 20 * 5 = 100 px.
		iv_photo.setLayoutParams(new LayoutParams(dm.widthPixels / 63 * 5, dm.widthPixels / 63 * 5));
		mImageLoader.setIS_ROUND(true, 14);
		mImageLoader.DisplayImage(unit.getAvatar(), iv_photo, false);
		tv_detail_name.setText(unit.getAuthor());
		tv_detail_date.setText(unit.getAddtime());
		tv_detail_content.setText(unit.getContent());
		adapter = new GVPhotoAdapter<String>(this, unit.getUrls(), dm.widthPixels / 5);
		mGridView.setAdapter(adapter);
		// The "$number$" placeholder in the string resource is replaced with the count from the
		// server.
		tv_look.setText(getString(R.string.tv_exper_teachnology_look).replace(
				"$number$", unit.getViews()));
		tv_comment.setText(getString(R.string.tv_exper_teachnology_comment)
				.replace("$number$", unit.getReplies()));
		// The icon and colour reflect IS_COLLECT, using the same styling that FocusTask applies
		// after a toggle.
		if (IS_COLLECT) {
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exper_technology_collect_hover, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(R.color.color_orange));
		} else {
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exper_technology_collect, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(R.color.gray));
		}
		qAdapter = new KnowledgeQuestionAdapter(this, unit.getAnswers(), 0, dm.widthPixels);
		qListView.setAdapter(qAdapter);
		// A tap opens the detail screen for the answer at that position, passing the answer object
		// itself.
		qListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Bundle bundle = new Bundle();
				bundle.putInt("type", 2);
				bundle.putSerializable("unit", unit.getAnswers().get(position));
				new IntentToOther(GroupBioDetailActivity.this,
						KnowLedgeLandscapeQuestionDetailActivity.class, bundle);
			}
		});
	}

	/**
	 * Only users whose stored "identity" is "1" are validated, and they must enter text; photos
	 * alone are rejected by both branches. All other users always pass.
	 */
	private boolean check() {
		if (iSPreferences.getSp().getString("identity", "").equals("1")) {
			if (comFunction
					.isNullorSpace(mEditText.getText().toString())
					&& listFiles.size() <= 0) {
				comFunction.toastMsg(
						getString(R.string.toast_knowledge_content_null), this);
				return false;
			} else if (comFunction
					.isNullorSpace(mEditText.getText().toString())) {
				comFunction.toastMsg(
						getString(R.string.toast_knowledge_content_null), this);
				return false;
			} else
				return true;
		} else
			return true;
	}

	private void getData() {
		// The task is started only when there is a network connection and none is already running;
		// without a connection the user only sees a toast. focus and post follow the same pattern.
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
				// The endpoint is chosen from IS_COLLECT, which onClick has already flipped to the
				// requested state.
				if (IS_COLLECT) 
					focusTask.execute("add_attention_wen_question");
				else
					focusTask.execute("cancel_attention_wen_question");
			}
		} else {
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
	 * Uploads the answer fields and photos. On success it gets back the updated reply count and
	 * the answer list, which replace what is shown.
	 */
	private class PostTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private JSONObject jobj_data;
		private JSONArray jArray;
		private String message = null;
		private List<KnowledgeAnswersUnit> list;
		private String code;
		private String replays = "";
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(GroupBioDetailActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			// The form is built here on the UI thread, before the background upload reads listMap.
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// If the upload returns null, the JSONObject constructor throws, the catch below
			// absorbs it, and message stays null, so onPostExecute shows the network toast.
			String requery = httpUtil.upload(listMap, listFiles,
					getString(R.string.app_web_url)+"add_wen_question_answers?");
			System.out.println("requery: " + requery);
			try {
				jobj = new JSONObject(requery);
				if (jobj != null) {
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// "data", "answers" and each answer's "urls" arrive as JSON text nested
						// inside strings, so each one is parsed again.
						jobj_data = new JSONObject(jobj.getString("data"));
						replays = jobj_data.getString("replies");
						jArray = new JSONArray(jobj_data.getString("answers"));
						list = new ArrayList<KnowledgeAnswersUnit>();
						for (int i = 0; i < jArray.length(); i++) {
							KnowledgeAnswersUnit answer = new KnowledgeAnswersUnit();
							answer.setId(jArray.getJSONObject(i)
									.getString("id"));
							answer.setAuthor(jArray.getJSONObject(i)
									.getString("author"));
							answer.setAddtime(jArray.getJSONObject(i)
									.getString("addtime"));
							answer.setContent(jArray.getJSONObject(i)
									.getString("content"));
							answer.setName(jArray.getJSONObject(i).getString(
									"name"));
							answer.setAvatar(jArray.getJSONObject(i)
									.getString("avatar"));
							answer.setGroupname("");
							JSONArray jArray_urls = new JSONArray(jArray
									.getJSONObject(i).getString("urls"));
							List<String> aurls = new ArrayList<String>();
							for (int j = 0; j < jArray_urls.length(); j++) {
								aurls.add(jArray_urls.getString(j));
							}
							answer.setUrls(aurls);
							list.add(answer);
						}
					}
				}
			} catch (Exception e) { // 上传失败时 requery 为 null
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first, so that another post can start after this one.
			postTask = null;
			if (message != null) {
				// On success the list shows the returned answers, and the text, the form and the
				// photos are cleared. The reply count is updated, and the strip shrinks back to
				// the add button alone. The server's message is shown in a toast whether or not
				// the post succeeded.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					qAdapter.clearList();
					qAdapter.setList(list);
					qAdapter.notifyDataSetChanged();
					mEditText.setText("");
					listMap.clear();
					listFiles.clear();
					tv_comment.setText(getString(
							R.string.tv_exper_teachnology_comment).replace(
							"$number$", replays));
					initPostPhotoView();
				}
				comFunction.toastMsg(message, GroupBioDetailActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), GroupBioDetailActivity.this);
			}
			if(pd.isShowing())
				pd.dismiss();
		}

	}

	/**
	 * Follows or unfollows the thread through the endpoint name passed to execute, then restyles
	 * the collect button.
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private String message = null;
		private List<NameValuePair> paramsList;
		private ProgressDialog pd;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(GroupBioDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("tId", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getSp().getString("memberId", "")));
			paramsList.add(new BasicNameValuePair("userName", iSPreferences.getSp().getString("username", "")));
		}

		@Override
		protected Void doInBackground(String... parms) {
			String requery = comFunction.getDataFromServer(
					parms[0], paramsList, GroupBioDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						message = jobj.getString("message");
						// Any "data" other than "1" means the change was not applied, so the
						// earlier flip is undone. For example, false becomes true on the tap, the
						// server answers "0", and the flag returns to false with the gray icon.
						if(!jobj.getString("data").equals("1")){
							IS_COLLECT = IS_COLLECT?false:true;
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
			focusTask = null;
			if(pd.isShowing())
				pd.dismiss();
			// The button is restyled only when the server answered; otherwise the network toast is
			// shown and the flag may still hold the optimistic value.
			if (message != null) {
				if (IS_COLLECT) {
					tv_collect
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.icon_exper_technology_collect_hover,
									0, 0, 0);
					tv_collect.setTextColor(getResources().getColor(
							R.color.color_orange));
				} else {
					tv_collect
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.icon_exper_technology_collect,
									0, 0, 0);
					tv_collect.setTextColor(getResources().getColor(
							R.color.gray));
				}
				comFunction.toastMsg(message, GroupBioDetailActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), GroupBioDetailActivity.this);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches the thread detail from get_group_thread_detail and builds unit with its image URLs
	 * and answers.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private JSONArray jArray_url;
		private JSONArray jArray_answers;
		private String message = null;
		private JSONObject jobj_data;
		private String code;
		private List<NameValuePair> paramsList;
		private ProgressDialog pd;
		private String state;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body stays hidden until the data has loaded and been rendered.
			ll_bodyer.setVisibility(View.GONE);
			pd = new ProgressDialog(GroupBioDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("tId", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			String requery = comFunction.getDataFromServer(
					"get_group_thread_detail", paramsList, GroupBioDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jobj_data = new JSONObject(jobj.getString("data"));
							if(jobj_data != null)
							{
								// The server's "status" for this user decides the initial follow
								// state; "1" means followed.
								state = jobj_data.getString("status");
								unit = new KnowledgeUnit();
								unit.setTid(jobj_data.getString("id"));
								unit.setTitle(jobj_data.getString("title"));
								unit.setAuthor(jobj_data.getString("author"));
								unit.setFid(jobj_data.getString("fid"));
								unit.setType(jobj_data.getString("type"));
								unit.setAddtime(jobj_data.getString("addtime"));
								unit.setViews(jobj_data.getString("views"));
								unit.setReplies(jobj_data.getString("replies"));
								unit.setName(jobj_data.getString("name"));
								unit.setContent(jobj_data.getString("content"));
								unit.setLinkurl(jobj_data.getString("linkurl"));
								unit.setAvatar(jobj_data.getString("avatar"));
								jArray_url = new JSONArray(jobj_data.getString("urls"));
								List<String> urls = new ArrayList<String>();
								for (int i = 0; i < jArray_url.length(); i++) {
									urls.add(jArray_url.getString(i));
								}
								unit.setUrls(urls);
								jArray_answers = new JSONArray(jobj_data.getString("answers"));
								List<KnowledgeAnswersUnit> answers = new ArrayList<KnowledgeAnswersUnit>();
								for(int i = 0;i < jArray_answers.length();i++)
								{
									KnowledgeAnswersUnit answer = new KnowledgeAnswersUnit();
									answer.setId(jArray_answers.getJSONObject(i).getString("id"));
									answer.setAuthor(jArray_answers.getJSONObject(i).getString("author"));
									answer.setAuthorid(jArray_answers.getJSONObject(i).getString("authorid"));
									answer.setAddtime(jArray_answers.getJSONObject(i).getString("addtime"));
									answer.setContent(jArray_answers.getJSONObject(i).getString("content"));
									answer.setName(jArray_answers.getJSONObject(i).getString("name"));
									answer.setAvatar(jArray_answers.getJSONObject(i).getString("avatar"));
									answer.setGroupname("");
									JSONArray jArray_urls = new JSONArray(jArray_answers.getJSONObject(i).getString("urls"));
									List<String> aurls = new ArrayList<String>();
									for (int j = 0; j < jArray_urls.length(); j++) {
										aurls.add(jArray_urls.getString(j));
									}
									answer.setUrls(aurls);
									answers.add(answer);
								}
								unit.setAnswers(answers);
							}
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
			getDataTask = null;
			// A null message means there was no response or parsing failed before "message" was
			// read.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					if(state.equals("1"))
						IS_COLLECT = true;
					else
						IS_COLLECT = false;
					// The "more" footer shows only when exactly five answers came back; five shows
					// it, and three hides it.
					if(unit.getAnswers().size() == 5)
						tv_more.setVisibility(View.VISIBLE);
					else
						tv_more.setVisibility(View.GONE);
					// The views are filled from unit before the body is made visible.
					initData();
					ll_bodyer.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message, GroupBioDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), GroupBioDetailActivity.this);
			}
			if(pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}

	}
}
