/*
 * Shows one answer thread of a knowledge question and, when the server allows it, lets the user
 * post a follow-up with photos attached. onCreate reads the pid and tid extras and the stored
 * member id, builds the views, then starts GetDataTask, which fetches the thread and fills the
 * text fields, the image grid and the follow-up list. Photos picked from the gallery or camera
 * through a popup are re-encoded as JPEG files in the app's temp folder. Their paths are kept in
 * listFiles, which initListView redraws as thumbnails. PostTask uploads the typed text in listMap
 * together with listFiles, and closes the screen on success.
 */
package com.telbetro.yinongbao_hd.activity.knowledge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.adapter.AddWentlAdapter;
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.AddWenlist;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.view.MyListView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.httpUtil;
import com.telbetro.yinongbao_hd.widget.sPreferences;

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
 * Also acts as the click listener for the album, photo and cancel entries of the photo popup,
 * which onClick tells apart by view id.
 */
public class AnswerDetailActivity extends Activity implements OnClickListener {

	private RelativeLayout rl_back;

	// title
	private TextView tv_title;
	private TextView text_ans_nick;
	private TextView text_ans_time;
	private EditText mEditText;
	private TextView tv_content_ans;
	private Button btn_question;
	private LinearLayout lin_ans_boom;
	private ScrollView scroll_ans;
	private MyListView listView;
	private MyGridView mGridView;
	private ImageView img_ans_header;

	private LinearLayout ll_image;

	/**
	 * Non-null only while its request is running; each task resets its own field to null in
	 * onPostExecute, so repeated taps or calls start no second request until the first finishes.
	 */
	private GetDataTask getDataTask;
	private PostTask postTask;

	// 加载数据
	private ProgressDialog pd;
	/**
	 * Recreated on every showPop call; onClick dismisses whichever popup was shown last.
	 */
	private PopupWindow dialog;

	private String author, addtime;
	private String tid;
	private String pid;

	private String content;
	/**
	 * Filled on the background thread by GetDataTask and only handed to an adapter in
	 * onPostExecute.
	 */
	private List<AddWenlist> list_data;
	private AddWentlAdapter adapter;
	/**
	 * Becomes true only when the server's tidstatus value equals the string "1"; it decides
	 * whether the reply box, button and photo row are shown.
	 */
	private boolean isPerson = false;

	private DisplayMetrics dm;
	/**
	 * URLs of the thread's own images; stays null until a successful fetch, then feeds the grid
	 * and the image viewer.
	 */
	private List<String> urls;
	/**
	 * Local paths of the re-encoded JPEGs to upload.
	 */
	private List<String> listFiles;
	/**
	 * Text fields for the upload, one key/value map per field, rebuilt by initOtherList before
	 * each post.
	 */
	private List<HashMap<String, String>> listMap;
	private ImageLoader mImageLoader;
	private String avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_detail);
		listFiles = new ArrayList<String>();
		mImageLoader = new ImageLoader(this);
		// Both ids are sent with the detail fetch and with the posted answer.
		pid = getIntent().getExtras().getString("pid");
		tid = getIntent().getExtras().getString("tid");
		Log.i("pid", "==>" + pid);
		Log.i("tid", "==>" + tid);
		iSPreferences = new sPreferences(this);
		// Falls back to an empty string when no member id is stored.
		userId = iSPreferences.getSp().getString("memberId", "");

		dm = new DisplayMetrics();
		// The screen width sizes the photo thumbnails (a tenth), the avatar (a seventh) and the
		// grid cells (a fifth).
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);

		listFiles = new ArrayList<String>();
		listMap = new ArrayList<HashMap<String, String>>();
		list_data = new ArrayList<AddWenlist>();
		// initListView needs ll_image from initBodyer, and getData comes last because its result
		// is written into these views.
		initHeader();
		initBodyer();
		initListView();
		getData();
	}

	private sPreferences iSPreferences;
	private String userId;

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_answer_detail));

		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AnswerDetailActivity.this.finish();
			}
		});
		Log.i("asasas", "asasas3");
	}

	/**
	 * 初始化中间部分
	 */
	private void initBodyer() {
		text_ans_nick = (TextView) findViewById(R.id.text_ans_nick);
		text_ans_time = (TextView) findViewById(R.id.text_ans_timess);
		btn_question = (Button) findViewById(R.id.btn_question);
		btn_question.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Posting needs non-blank text and a network connection; the null check on
				// postTask blocks double submission.
				if (check()) {
					if (comFunction.isWiFi_3G(AnswerDetailActivity.this)) {
						if (postTask == null) {
							postTask = new PostTask();
							postTask.execute();
						}
					} else {
						comFunction.toastMsg(
								getString(R.string.toast_net_link),
								AnswerDetailActivity.this);
					}
				}
			}
		});
		lin_ans_boom = (LinearLayout) findViewById(R.id.lin_ans_boom);
		ll_image = (LinearLayout) findViewById(R.id.ll_ans_addimage);
		mEditText = (EditText) findViewById(R.id.edt_ans_question);
		scroll_ans = (ScrollView) findViewById(R.id.scroll_ans);
		listView = (MyListView) findViewById(R.id.list_ans);
		mGridView = (MyGridView) findViewById(R.id.mGridView_ans);
		img_ans_header = (ImageView) findViewById(R.id.img_ans_header);
		tv_content_ans = (TextView) findViewById(R.id.tv_content_ans);

		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int location, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("type", 2);
				bundle.putInt("curPosition", location);
				// Server images open in the viewer with type 2 and no result expected, unlike the
				// type 1 local photos, which can be edited.
				bundle.putStringArrayList("image", (ArrayList<String>) urls);
				new IntentToOther(AnswerDetailActivity.this,
						CheckImageActivity.class, bundle);
			}
		});
	}

	/**
	 * Rebuilds the photo row from scratch. The add button goes in first, and each thumbnail is
	 * inserted at index i ahead of it. With two files the row becomes [file0, file1, add]. The add
	 * button is left out once nine photos are attached, which caps adding at nine.
	 */
	private void initListView() {
		ll_image.removeAllViews();
		ll_image.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams twoParams = new LinearLayout.LayoutParams(
				dm.widthPixels / 10, dm.widthPixels / 10);

		// Sets a 10-pixel left gap between items.
		twoParams.setMargins(10, 0, 0, 0);
		if (listFiles.size() < 9) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(twoParams);
			iv.setBackgroundResource(R.drawable.pub_po);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showPop();
				}
			});
			ll_image.addView(iv);
		}

		for (int i = 0; i < listFiles.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(twoParams);
			mImageLoader.DisplayImage(listFiles.get(i), iv, false);
			final int pos = i;
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putInt("curPosition", pos);
					bundle.putStringArrayList("image",
							(ArrayList<String>) listFiles);

					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(AnswerDetailActivity.this,
							CheckImageActivity.class);
					// The viewer is started with RESULT_DEL as its request code, and
					// onActivityResult expects RESULT_DEL back as the result code before it reads
					// the edited list under "image".
					startActivityForResult(intent, RESULT_DEL);
				}
			});
			ll_image.addView(iv, i);
		}
	}

	/**
	 * 将需要提交的数据整理到需要提交的网络参数上去
	 */
	private void initOtherList() {
		// Cleared first so that a retried post does not send duplicate fields.
		listMap.clear();
		listMap.add(getMap("content", mEditText.getText().toString()));
		listMap.add(getMap("tId", tid));
		listMap.add(getMap("pId", pid));
		listMap.add(getMap("userId", userId.trim()));
	}

	/**
	 * Stores the field name under "key" and its value under "value", the shape httpUtil.upload
	 * receives.
	 */
	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}

	/**
	 * Serves both as the request code for the local-photo viewer and as the result code that
	 * viewer must return.
	 */
	private static final int RESULT_DEL = 1;
	private static final int RESULT_REQUEST_CODE = 3;

	/**
	 * 弹出选择图片、拍照dialog
	 */
	private void showPop() {
		// 修改头像对话框

		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.pop_modify_head, null);
		dialog = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		// Works together with outside-touchable and focusable so that a touch outside the popup or
		// the back key can close it.
		dialog.setBackgroundDrawable(new BitmapDrawable());
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);

		dialog.showAtLocation(ll_image, Gravity.BOTTOM, 0, 0);

		// 从相册中选择
		layout.findViewById(R.id.tv_album).setOnClickListener(this);
		// 拍照
		layout.findViewById(R.id.tv_photo).setOnClickListener(this);
		// 取消
		layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
		// 背景变暗
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		// Dims the whole activity to half opacity while the popup is open; the dismiss listener
		// sets it back to 1.
		params.alpha = 0.5f;
		getWindow().setAttributes(params);

		// 消失恢复背景
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow()
						.getAttributes();
				params.gravity = Gravity.TOP;
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});

	}

	private boolean check() {

		boolean isOk = true;
		// Blank or empty text shows a toast and stops the post.
		if (comFunction.isNullorSpace(mEditText.getText().toString())) {
			comFunction.toastMsg(getString(R.string.toast_knowledge_content_null), this);
			isOk = false;
		}
		return isOk;
	}

	private void getData() {
		// 检查网络来判断是否可以上网
		if (comFunction.isWiFi_3G(this)) {
			// Skips the request while an earlier fetch is still running.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_album:
			dialog.dismiss();
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery
					.setAction(Intent.ACTION_GET_CONTENT);
			// A fresh temp name and URI are stored before launching, so onActivityResult can
			// decode the image and later delete this temp file.
			TMP_IMAGE_FILE_NAME = getTempName();
			imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
					+ getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			startActivityForResult(intentFromGallery, RESULT_REQUEST_CODE);
			break;
		case R.id.tv_photo:
			dialog.dismiss();
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Without external storage no output target is set, and imageUri keeps whatever value
			// it held before.
			if (comFunction.hasSdcard()) {
				TMP_IMAGE_FILE_NAME = getTempName();
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}

			// If no app can take the capture intent, the tap simply does nothing.
			try {
				startActivityForResult(intentFromCapture, RESULT_REQUEST_CODE);

			} catch (Exception e) {
				// 无法启动拍照时忽略
			}

			break;
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_REQUEST_CODE) {
			// A gallery pick returns its content URI in data. A capture written to the output URI
			// returns none, so the imageUri set before launching is used.
			if (data != null && data.getData() != null) {
				imageUri = data.getData();

			}
			if (imageUri != null) {

				// The picked image is re-encoded under a separate "mlogo_" name, so the temp file
				// can be removed without losing it.
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				String mapSavePath = CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp) + IMAGE_FILE_NAME;
				Bitmap bitmap = comFunction
						.decodeUriAsBitmap(this, imageUri);
				if (bitmap != null) {
					// Collapses doubled slashes that appear when the root path and the temp folder
					// both supply a separator.
					comFunction.saveBitmapForJPEG(bitmap, mapSavePath
							.replace("//", "/"));
				}
				// The bitmap is recycled only when the temp file existed, because it is recycled
				// inside that branch.
				File temp = new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME);
				if (temp.exists()) {
					temp.delete();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				// A path is added only if the JPEG was actually written, so a failed decode adds
				// nothing.
				if (new File(mapSavePath).exists()) {
					listFiles.add(mapSavePath);
					initListView();
				}
			}

		} else if (requestCode == RESULT_DEL) {
			if (resultCode == RESULT_DEL) {
				listFiles.clear();
				// The viewer returns the full remaining list, which replaces the current one
				// rather than being merged into it.
				listFiles.addAll(data.getStringArrayListExtra("image"));
				initListView();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getTempName() {
		// Removing the colons leaves a 14-digit timestamp to the second plus ".jpg", so two picks
		// within the same second get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		return str.replace(":", "") + ".jpg";
	}

	// 从网络获取数据
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_urls;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The parameters are built on the UI thread before the background request starts.
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("tId", tid));
			paramsList.add(new BasicNameValuePair("pId", pid));
			paramsList.add(new BasicNameValuePair("userId", userId));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer(
					"get_wen_answer_detail", paramsList,
					AnswerDetailActivity.this);
			Log.i("jsonaaa", "==>" + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						// Fields are parsed only on the success code. A missing key throws
						// JSONException, which is caught, leaving whatever was parsed before it.
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							JSONObject jsonObject = jobj.getJSONObject("data");
							content = jsonObject.getString("content");
							author = jsonObject.getString("author");
							addtime = jsonObject.getString("addtime");
							// "urls" is read as a string holding JSON array text and parsed a
							// second time; each follow-up's "urls" is handled the same way.
							jArray_urls = new JSONArray(jsonObject
									.getString("urls"));
							urls = new ArrayList<String>();
							for (int j = 0; j < jArray_urls.length(); j++) {
								urls.add(jArray_urls.getString(j));
							}
							// get returns the raw value, so only the string "1" matches here, not
							// a numeric 1.
							if ("1".equals(jsonObject.get("tidstatus"))) {
								isPerson = true;
							}
							avatar = jsonObject.getString("avatar");
							JSONArray jArray = jsonObject
									.getJSONArray("add_wenlist");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObject = jArray.getJSONObject(i);
								AddWenlist addWenlist = new AddWenlist();
								addWenlist.setAddtime(jObject
										.getString("addtime"));
								addWenlist.setAvatar(jObject
										.getString("avatar"));
								addWenlist.setContent(jObject
										.getString("content"));
								addWenlist.setGroupname(jObject
										.getString("groupname"));
								addWenlist.setName(jObject.getString("name"));
								JSONArray array = new JSONArray(
										jObject.getString("urls"));
								List<String> urls2 = new ArrayList<String>();
								for (int j = 0; j < array.length(); j++) {
									urls2.add(array.getString(j));
								}
								addWenlist.setUrls(urls2);
								list_data.add(addWenlist);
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
			// Cleared so that getData can start a new fetch later.
			getDataTask = null;
			// A non-null message means the reply parsed far enough to read both code and message;
			// otherwise a network error toast is shown.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					scroll_ans.setVisibility(View.VISIBLE);
					// The reply box, its container, the button and the photo row share one
					// visibility rule.
					mEditText.setVisibility(isPerson ? View.VISIBLE
							: View.GONE);
					lin_ans_boom.setVisibility(isPerson ? View.VISIBLE
							: View.GONE);
					btn_question.setVisibility(isPerson ? View.VISIBLE
							: View.GONE);
					ll_image.setVisibility(isPerson ? View.VISIBLE : View.GONE);
					adapter = new AddWentlAdapter(AnswerDetailActivity.this,
							list_data, dm.widthPixels);
					listView.setAdapter(adapter);
					GVPhotoAdapter<String> photoAdapter = new GVPhotoAdapter<String>(
							AnswerDetailActivity.this, urls, dm.widthPixels / 5);
					mGridView.setAdapter(photoAdapter);
					tv_content_ans.setText(content);
					text_ans_nick.setText(author);
					text_ans_time.setText(addtime);
					img_ans_header
							.setLayoutParams(new LinearLayout.LayoutParams(
									dm.widthPixels / 7, dm.widthPixels / 7));

					mImageLoader.setIS_ROUND(true, 14f);
					mImageLoader.DisplayImage(avatar, img_ans_header, false);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter = new AddWentlAdapter(AnswerDetailActivity.this,
							list_data, dm.widthPixels);
					listView.setAdapter(adapter);
					comFunction.toastMsg(message, AnswerDetailActivity.this);
				} else {
					comFunction.toastMsg(message, AnswerDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						AnswerDetailActivity.this);
			}
			if (pd.isShowing())
				pd.dismiss();
		}
	}

	private class PostTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so reading the EditText here is allowed before the upload
			// begins.
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Sends the listMap fields and the files in listFiles to the add_wen_question_answers
			// action, appended to the base URL string.
			String requery = httpUtil.upload(listMap, listFiles,
					getString(R.string.app_web_url) + "add_wen_question_answers");
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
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
			postTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					comFunction.toastMsg(message, AnswerDetailActivity.this);
					
					// A successful answer closes the screen; nothing is refreshed here.
					AnswerDetailActivity.this.finish();
				} else {
					comFunction.toastMsg(message, AnswerDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						AnswerDetailActivity.this);
			}
			if (pd.isShowing())
				pd.dismiss();
		}
	}

	/**
	 * Set either when the gallery or camera is launched or from the returned data, then decoded in
	 * onActivityResult.
	 */
	private Uri imageUri = null;
	/**
	 * Name of the temp file that onActivityResult deletes after re-encoding.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	private String IMAGE_FILE_NAME = "";
}
