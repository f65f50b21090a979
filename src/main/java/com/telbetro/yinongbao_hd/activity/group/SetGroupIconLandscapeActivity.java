/*
 * Lets the user pick a group picture from the gallery or take one with the camera, previews it,
 * and uploads it for the group whose id came in the launching extras. The button opens a popup,
 * and each picker in it is started with RESULT_REQUEST_CODE. onActivityResult decodes the returned
 * image, writes it as a JPEG to mapSavePath and deletes the temp output file. The header's commit
 * action uploads mapSavePath through SubmitPhotoTask. After a successful upload, or at once when
 * no picture was chosen, the screen closes and the group introduction screen opens with the group
 * id passed as fid.
 */
package com.telbetro.yinongbao_hd.activity.group;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.FileManager;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.httpUtil;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SetGroupIconLandscapeActivity extends Activity implements OnClickListener{

	/**
	 * Request code shared by the gallery and camera intents, so onActivityResult handles both
	 * results with a single check.
	 */
	private static final int RESULT_REQUEST_CODE = 3;
	//文本框
	private TextView titleView,tvback,tv_right;
	private ImageView mImageView;//头像
	private Button mButton;

	/**
	 * Temp file name handed to the camera or gallery as its output; onActivityResult deletes that
	 * file after copying the picture.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	private String IMAGE_FILE_NAME = "";
	private Uri imageUri = null;
	/**
	 * Path of the JPEG to upload. It stays empty until a picture comes back, and the commit action
	 * uses that emptiness to choose between uploading and skipping straight on.
	 */
	private String mapSavePath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_icon_landscape);		
		iSPreferences = new sPreferences(this);

		// Without extras there is no group id, so the screen closes before any view is wired.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null) {
			finish();
		} else {
		    try{
		    	// If reading the extra throws, groupId keeps its empty default and the screen
		    	// still opens.
		    	groupId = bundle.getString("groupId");
		    } catch (Exception e){
		    }
			initHeader();
			initBodyer();
		}
	}
	private void initHeader() {
		tvback = (TextView) findViewById(R.id.tvback);
		titleView = (TextView) findViewById(R.id.tv_header_title);
		tv_right = (TextView) findViewById(R.id.tv_headerright);
		titleView.setText(getString(R.string.tv_header_group_photo));
		tv_right.setText(getString(R.string.tv_header_right_commit));
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!comFunction.isNullorSpace(mapSavePath)){
					postPhoto(mapSavePath);
				}else{
					//未选择图片，直接进入小组介绍
					finish();
					// finish() only marks this screen to close, so the introduction screen is
					// still started afterwards with the group id under the key fid.
					Bundle bundle = new Bundle();
					bundle.putString("fid", groupId);
					new IntentToOther(SetGroupIconLandscapeActivity.this, GroupInductionLandscapeActivity.class, bundle);
				}
			}
		});
		tvback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	private void initBodyer() {
		mImageView = (ImageView) findViewById(R.id.iv_photo);
		mButton = (Button) findViewById(R.id.btn_photo);
		mButton.setOnClickListener(this);
	}	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_photo:
			showPop();
			break;
		// A fresh temp name is made and passed as EXTRA_OUTPUT, but when the gallery returns a
		// content URI, onActivityResult uses that URI instead.
		case R.id.tv_album:
			dialog.dismiss();
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			TMP_IMAGE_FILE_NAME = getTempName();
			imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath() + this.getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intentFromGallery, RESULT_REQUEST_CODE);
			break;
		case R.id.tv_photo:
			dialog.dismiss();
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可用，存储照片文件
			if (comFunction.hasSdcard()) {
				// An output file is supplied only when a storage card is available; without one
				// the camera gets no EXTRA_OUTPUT and imageUri keeps whatever value it held
				// before.
				TMP_IMAGE_FILE_NAME = getTempName();
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath() + this.getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			startActivityForResult(intentFromCapture, RESULT_REQUEST_CODE);
			break;
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
		}
	}

	private PopupWindow dialog;
	private void showPop() {
		// The popup is built once and reused. Its three entries route back to this activity's
		// onClick, which dismisses it before acting.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_modify_head, null);
		if(dialog == null) {
			dialog = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dialog.setOutsideTouchable(true);
			dialog.setFocusable(true);
			dialog.setBackgroundDrawable(new BitmapDrawable());
			dialog.setAnimationStyle(android.R.style.Animation_Dialog);
			layout.findViewById(R.id.tv_album).setOnClickListener(this);
			layout.findViewById(R.id.tv_photo).setOnClickListener(this);
			layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
			// Dims the activity window to half opacity when the popup is first built; the dismiss
			// listener below sets it back to 1.0.
			WindowManager.LayoutParams attribute = getWindow().getAttributes();
			attribute.gravity = Gravity.TOP;
			attribute.alpha = 0.5f;
			getWindow().setAttributes(attribute);
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams attribute = getWindow().getAttributes();
					attribute.gravity = Gravity.TOP;
					attribute.alpha = 1.0f;
					getWindow().setAttributes(attribute);
				}
			});
		}
		dialog.showAtLocation(mButton, Gravity.CENTER, 0 , 0);
	}

	@SuppressLint("SimpleDateFormat")
	private String getTempName() {
		// The pattern yields fourteen digits with colons between hour, minute and second.
		// Stripping the colons and adding .jpg gives a name made of those 14 digits plus .jpg,
		// which is distinct only to the second.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		str = str.replace(":", "")+ ".jpg";
		return str;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_REQUEST_CODE && resultCode == RESULT_OK) { // 返回码一致，取消时不换图
			if (data != null && data.getData() != null) { // 相机不带 uri 时用传给它的输出文件
				imageUri = data.getData();
			}
			if (imageUri != null) { // 更换头像				
				// The saved copy gets an mlogo_ prefix, such as mlogo_ followed by the 14-digit
				// time and .jpg, which keeps it apart from the temp file name.
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				mapSavePath = CommonUtil.getRootFilePath() + this.getString(R.string.app_tmp_img_path) + IMAGE_FILE_NAME;
				if (imageUri != null) { // 更换头像				
					Bitmap bmap = comFunction.decodeUriAsBitmap(this, imageUri);
					if (bmap != null) {
						comFunction.saveBitmapForJPEG(bmap, mapSavePath);
						mImageView.setImageBitmap(bmap);
					}
					// The temp file is removed whether or not decoding succeeded; exists() covers
					// the case where the picker never wrote it.
					File file = new File(CommonUtil.getRootFilePath() + this.getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}
	private void postPhoto(String photoPath) {
		// Uploads only when comFunction.isWiFi_3G reports a connection. The null check on
		// submitPhotoTask ignores further taps until the running upload's onPostExecute clears it.
		if (comFunction.isWiFi_3G(this)) {
			if (submitPhotoTask == null) {
				submitPhotoTask = new SubmitPhotoTask();
				submitPhotoTask.execute(new String[] { photoPath });
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private SubmitPhotoTask submitPhotoTask;
	private sPreferences iSPreferences;
	private String groupId = "";
	private class SubmitPhotoTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog pd;
		private String code;

		private JSONObject jobj;

		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(SetGroupIconLandscapeActivity.this);
			// 设置进度条提示文字
			pd.setMessage(SetGroupIconLandscapeActivity.this.getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			// 可按返回键取消
			pd.setCancelable(true);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... pathfile) {
			// Sends the stored memberId, the group id and the file to the
			// add_group_newforum_avatar endpoint under app_web_url. A null reply, or JSON without
			// a readable message, leaves message null, and onPostExecute reports that as a network
			// problem.
			String requery = httpUtil.uploadPhoto(iSPreferences.getSp().getString("memberId", ""), groupId,
					pathfile[0], getString(R.string.app_web_url) + "add_group_newforum_avatar?");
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
			super.onPostExecute(result);
			// 访问服务器请求标志复位
			submitPhotoTask = null;			
			if (message != null) {
				// On a success code, the cached file named after the hash of the stored avatar
				// string is deleted before the introduction screen opens.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					String path = FileManager.getSaveFilePath()+String.valueOf(iSPreferences.getSp().getString("avatar","").hashCode());
					File  file = new File(path);
					if(file.exists())
						file.delete();
					//取消界面
					finish();
					Bundle bundle = new Bundle();
					bundle.putString("fid", groupId);
					new IntentToOther(SetGroupIconLandscapeActivity.this, GroupInductionLandscapeActivity.class, bundle);
				}
				// The server's message is shown for success and failure alike.
				comFunction.toastMsg(message, SetGroupIconLandscapeActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), SetGroupIconLandscapeActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
}
