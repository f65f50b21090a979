/*
 * Collects a question for one expert and uploads it with up to nine attached photos. The expert
 * arrives as an ExperUnit in the launching intent and fills the header card. Tapping the add tile
 * opens a popup that starts the gallery or the camera, and each returned picture is re-encoded as
 * a JPEG whose path joins listFiles, which drives the thumbnail strip. Tapping a thumbnail opens
 * CheckImageActivity, whose returned list replaces listFiles. The submit button checks login and
 * content, then PostTask sends the form fields in listMap plus listFiles and closes the screen on
 * a success code.
 */
package com.telbetro.yinongbao_hd.activity.expert;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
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

import org.json.JSONException;
import org.json.JSONObject;

// 专家问小界面
public class ExperLandscapeAskActivity extends Activity implements
		OnClickListener {
	private TextView tvback, tv_title;

	private sPreferences iSPreferences;
	private ImageLoader mImageLoader;
	/**
	 * Expert being asked. onCreate reads it from the "data" extra, and initBodyer and
	 * initOtherList dereference it without a null check, so the screen must be started with that
	 * extra.
	 */
	private ExperUnit unit = null;

	private ImageView iv_photo;// 头像背景
	private TextView tv_name, tv_level, tv_crop, tv_address;// 姓名、等级、领域、地址
	private TextView tv_submit;// 提交
	private LinearLayout ll_image;
	private EditText edt_context;// 提问内容

	private PopupWindow dialog;
	private DisplayMetrics dm;
	/**
	 * Used both as the request code for CheckImageActivity and as the result code it must return
	 * for the edited image list to be accepted.
	 */
	private final static int RESULT_DEL = 1;
	/**
	 * Request code shared by the gallery and camera intents, so onActivityResult handles both
	 * pickers the same way.
	 */
	private static final int RESULT_REQUEST_CODE = 3;// 活动结果
	private PostTask postTask;

	/**
	 * Form fields for the upload, each a two-entry map from getMap; initOtherList rebuilds it
	 * right before every post.
	 */
	private List<HashMap<String, String>> listMap;
	/**
	 * Absolute paths of the re-encoded JPEGs in display order; its size caps the strip at nine
	 * images.
	 */
	private List<String> listFiles;

	/**
	 * Name of the file the camera or gallery is asked to write into; it is deleted once the
	 * picture has been copied.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	private String IMAGE_FILE_NAME = "";
	/**
	 * Target of the last picker request. onActivityResult replaces it with the Uri the picker
	 * returns when there is one, otherwise it reads the file this points to.
	 */
	private Uri imageUri = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_landscape_ask);
		try {
			unit = (ExperUnit) getIntent().getSerializableExtra("data");
		} catch (NullPointerException e) {
		}
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mImageLoader = new ImageLoader(this);
		listMap = new ArrayList<HashMap<String, String>>();
		listFiles = new ArrayList<String>();
		iSPreferences = new sPreferences(this);

		initHeader();
		initBodyer();
		initListView();
	}

	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_ask));

		tv_submit = (TextView) findViewById(R.id.tv_headerright);
		tv_submit.setVisibility(View.VISIBLE);
		tv_submit.setOnClickListener(this);

		tvback.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ExperLandscapeAskActivity.this.finish();
			}
		});
	}

	private void initBodyer() {
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_name = (TextView) findViewById(R.id.tv_exper_name);
		tv_level = (TextView) findViewById(R.id.tv_exper_level);
		tv_crop = (TextView) findViewById(R.id.tv_exper_crop);
		tv_address = (TextView) findViewById(R.id.tv_exper_adderss);

		ll_image = (LinearLayout) findViewById(R.id.ll_ask_addimage);
		edt_context = (EditText) findViewById(R.id.edt_ask_context);

		// The avatar is one eighth of the screen width wide and one sixth tall, e.g. 160 by 213
		// pixels on a 1280-pixel-wide display.
		iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(
				dm.widthPixels / 8, dm.widthPixels / 6));
		mImageLoader.setIS_ROUND(true, 8.0f);
		mImageLoader.DisplayImage(unit.getAvatar(), iv_photo, false);
		tv_name.setText(unit.getName());
		tv_level.setText(unit.getGroupname());
		if (unit.getSkill() != null) {
			tv_crop.setText(getString(R.string.label_exper_detail_crop)
					.replace("$message$", unit.getSkill()));
		} else {
			tv_crop.setVisibility(View.GONE);
		}
		// The address line appears only when province, city and district are all present; they are
		// joined with no separator and substituted for $message$ in the label.
		if (unit.getResideprovince() != null && unit.getResidecity() != null
				&& unit.getResidedist() != null) {
			tv_address
					.setText(getString(R.string.label_exper_detail_address)
							.replace(
									"$message$",
									unit.getResideprovince()
											+ unit.getResidecity()
											+ unit.getResidedist()));
		} else {
			tv_address.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when a memberId is stored and the question text is not blank. With no
	 * member it passes LoginActivity to IntentToOther, and with blank text it shows a toast; both
	 * cases return false.
	 */
	private boolean check() {
		boolean temp = false;
		if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))
				) {
			new IntentToOther(ExperLandscapeAskActivity.this,
					LoginActivity.class, null);
		} else if (comFunction.isNullorSpace(edt_context.getText().toString())
				) {
			comFunction.toastMsg(getString(R.string.toast_ask_context),
					ExperLandscapeAskActivity.this);
		} else {
			temp = true;
		}
		return temp;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
		case R.id.tv_headerright:
			if (check()) {
				post();
			}
			break;
		case R.id.tv_album:
			// 调用相册
			dialog.dismiss();
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*");
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			// A fresh name per request, so a new pick does not reuse an earlier temp file.
			TMP_IMAGE_FILE_NAME = getTempName();
			imageUri = Uri.fromFile(new File(CommonUtil
					.getRootFilePath()
					+ ExperLandscapeAskActivity.this
							.getString(R.string.app_path_image_temp),
					TMP_IMAGE_FILE_NAME));
			// Asks the picker to write into the temp file; onActivityResult falls back to this Uri
			// when the gallery returns no data Uri.
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			/* 打开相册 */
			startActivityForResult(intentFromGallery, RESULT_REQUEST_CODE);
			break;
		case R.id.tv_photo:
			// 使用系统相机
			dialog.dismiss();

			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			TMP_IMAGE_FILE_NAME = getTempName();
			// The output file is supplied only when external storage is present; otherwise
			// imageUri keeps its previous value.
			if (comFunction.hasSdcard()) {
				imageUri = Uri.fromFile(new File(CommonUtil
						.getRootFilePath()
						+ ExperLandscapeAskActivity.this
								.getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME));
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			startActivityForResult(intentFromCapture, RESULT_REQUEST_CODE);
			break;
		}
	}

	/**
	 * Called on the UI thread from PostTask.onPreExecute because it reads the EditText. userName
	 * and userId fall back to an empty string when unset.
	 */
	private void initOtherList() {
		listMap.clear();
		listMap.add(getMap("content", edt_context.getText().toString()));
		listMap.add(getMap("expertId", unit.getId()));
		listMap.add(getMap("userName",
				iSPreferences.getSp().getString("username", "")));
		listMap.add(getMap("userId",
				iSPreferences.getSp().getString("memberId", "")));
	}

	/**
	 * Wraps one form field as {"key": name, "value": value}, the shape listMap hands to
	 * httpUtil.upload.
	 */
	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}

	@SuppressLint("SimpleDateFormat")
	private String getTempName() {
		// Formats the current time to the second, drops the colons and appends .jpg. The result is
		// 14 digits (year, month, day, hour, minute, second) plus the extension, 18 characters in
		// all. Two calls in the same second return the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		str = str.replace(":", "") + ".jpg";
		return str;
	}

	/** 添加图片到布局上 */
	private void initListView() {
		// Rebuilds the whole strip from listFiles each time, so it must be called after any change
		// to that list.
		ll_image.removeAllViews();
		ll_image.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				dm.widthPixels / 9, dm.widthPixels / 9);
		params.setMargins(10, 0, 0, 0);

		// The add tile is added first, and only while fewer than nine photos are attached; with
		// nine, none is shown.
		if (listFiles.size() < 9) {
			ImageView iv = new ImageView(ExperLandscapeAskActivity.this);
			iv.setLayoutParams(params);
			iv.setBackgroundResource(R.drawable.pub_po);
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					showPop();
				}
			});
			ll_image.addView(iv);
		}

		for (int i = 0; i < listFiles.size(); i++) {
			ImageView iv = new ImageView(ExperLandscapeAskActivity.this);
			iv.setLayoutParams(params);

			mImageLoader.setIS_ROUND(true, 12.0f);
			mImageLoader.DisplayImage(listFiles.get(i), iv, false);

			final int pos = i;
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putInt("curPosition", pos);
					// The cast holds because listFiles is created as an ArrayList in onCreate.
					bundle.putStringArrayList("image",
							(ArrayList<String>) listFiles);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(ExperLandscapeAskActivity.this,
							CheckImageActivity.class);
					// CheckImageActivity gets the whole list and the tapped index; its result is
					// handled in the RESULT_DEL branch of onActivityResult.
					startActivityForResult(intent, RESULT_DEL);
				}
			});

			// Inserting at index i pushes the add tile to the end. With two photos the strip goes
			// [add], then [p0, add], then [p0, p1, add].
			ll_image.addView(iv, i);
		}
	}

	private void showPop() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.pop_modify_head, null);
		// A new popup is built each time and stored in dialog, which onClick dismisses for the
		// album, photo and cancel buttons wired up below.
		dialog = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// 使其聚集
		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		// 设置允许在外点击消失
		dialog.setBackgroundDrawable(new BitmapDrawable());
		// 设置动画
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);
		// 显示PopupWindow
		dialog.showAtLocation(ll_image, Gravity.CENTER, 0, 0);

		layout.findViewById(R.id.tv_album).setOnClickListener(this);
		layout.findViewById(R.id.tv_photo).setOnClickListener(this);
		layout.findViewById(R.id.tv_cancel).setOnClickListener(this);

		// 设置屏幕透明度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity window to half opacity while the popup is up; the dismiss listener
		// below sets alpha back to 1.
		lp.gravity = Gravity.TOP;
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		dialog.setOnDismissListener(new OnDismissListener() {

			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.gravity = Gravity.TOP;
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}

	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_REQUEST_CODE) {
			/*
			 * 接收到图片的路径
			 */
			if (data != null && data.getData() != null)
				imageUri = data.getData();
			// Reached for both pickers, using the gallery's returned Uri if present, else the file
			// Uri set before the request.
			if (imageUri != null) {
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				final String mapSavePath = CommonUtil.getRootFilePath()
						+ getString(R.string.app_tmp_img_path)
						+ IMAGE_FILE_NAME;

				if (imageUri != null) {
					// The picture is decoded and re-saved as a JPEG under the app's tmp image path
					// with an "mlogo_" prefix. If decoding fails nothing is written, and the
					// existence check below skips it.
					Bitmap bitmap = comFunction.decodeUriAsBitmap(this,
							imageUri);
					if (bitmap != null) {
						comFunction.saveBitmapForJPEG(bitmap, mapSavePath);
					}
					File tempFile = new File(CommonUtil.getRootFilePath()
							+ getString(R.string.app_path_image_temp),
							TMP_IMAGE_FILE_NAME);
					// The temp file is removed once copied; the bitmap is recycled only on this
					// path.
					if (tempFile.exists()) {
						tempFile.delete();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
				// Only a JPEG that really exists on disk is attached, so a failed decode or save
				// adds nothing.
				final File file = new File(mapSavePath);
				if (file.exists()) {
					listFiles.add(mapSavePath);
					initListView();
				}
			}
		} else if (requestCode == RESULT_DEL && resultCode == RESULT_DEL) {
			// The returned list replaces the current one wholesale, so deletions made in
			// CheckImageActivity take effect.
			listFiles.clear();
			listFiles.addAll(data.getStringArrayListExtra(("image")));
			initListView();
		}
	}

	// 提交
	private void post() {
		if (comFunction.isWiFi_3G(this)) {
			// At most one upload runs at a time; PostTask clears this field in onPostExecute so
			// another submit can start.
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class PostTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private String message = null;
		private String code;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExperLandscapeAskActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			// Built here on the UI thread before doInBackground reads listMap.
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sends the form fields and attached files to the add_wen_question endpoint; a null
			// reply leaves message null.
			String requery = httpUtil.upload(listMap, listFiles,
					getString(R.string.app_web_url) + "add_wen_question?");
			if (requery == null)
				return null;
			try {
				jobj = new JSONObject(requery);
				if (jobj != null) {
					// If either key is missing, the exception leaves message null, and
					// onPostExecute treats that like no reply.
					code = jobj.getString("code");
					message = jobj.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so post() can start a new task even after a failure.
			postTask = null;
			if (message != null) {
				// On the success code the activity finishes and the server message is still shown
				// as a toast. Any other code only shows the message, leaving the form for another
				// try.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					finish();
				}
				comFunction.toastMsg(message, ExperLandscapeAskActivity.this);
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						ExperLandscapeAskActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
}
