/*
 * Lets the user replace a group's picture. The submit button opens a popup offering the gallery or
 * the camera. The chosen image is written to a timestamped temp JPEG and passed to the system
 * cropper, and the cropped result is saved under a new name and uploaded by a background task. The
 * temp file name and imageUri fields carry the file through the three startActivityForResult round
 * trips, which onActivityResult tells apart by request code. On a successful upload the cached
 * copy of the old icon is deleted and the view shows the new local file.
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.FileManager;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.httpUtil;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUploadPhotoActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private ImageView mImageView;
	private Button mButton;
	private sPreferences iSPreferences;
	private ImageLoader mImageLoader;
	private DisplayMetrics dm;
	
	/**
	 * Request codes that onActivityResult uses to tell the crop, gallery and camera results apart,
	 * so each value must stay distinct from the others.
	 */
	private static int RESULT_REQUEST_CODE = 1;
	private static int IMAGE_REQUEST_CODE = 2;
	private static int CAMERA_REQUEST_CODE = 3;
	/**
	 * Name of the temp JPEG, set just before the gallery or camera is launched. The result steps
	 * rebuild the same path from it, so it must not change between launch and result.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	private String IMAGE_FILE_NAME = "";
	/**
	 * Uri of the temp file. The cropper writes its output back to this same uri, and the crop
	 * result step decodes it from there.
	 */
	private Uri imageUri = null;
	/**
	 * Full path of the final cropped JPEG that postPhoto uploads.
	 */
	private String mapSavePath = "";
	
	private PopupWindow dialog;
	/**
	 * Non-null while an upload runs. postPhoto checks it so that only one upload runs at a time,
	 * and onPostExecute clears it.
	 */
	private SubmitPhotoTask submitPhotoTask;
	
	private String groupId = "";
	private String icon = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_landscape_upload_photo);
		iSPreferences = new sPreferences(this);
		mImageLoader = new ImageLoader(this);
		mImageLoader.setIS_ROUND(true, 14);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Without extras there is no group to upload for, so the screen closes at once and no
		// views are set up.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			this.finish();
		} else {
			try {
				groupId = bundle.getString("groupId");
				icon = bundle.getString("icon");
			} catch (Exception e) {
			}
			
			initHeader();
			initBodyer();
		}
	}

	private void initHeader() {
		rl_back = (RelativeLayout)findViewById(R.id.rl_header_back);
		tv_title = (TextView)findViewById(R.id.tv_header_title);
		
		tv_title.setText(getString(R.string.tv_header_group_photo));
		
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				GroupUploadPhotoActivity.this.finish();
			}
		});
	}
	
	private void initBodyer() {
		mImageView = (ImageView)findViewById(R.id.iv_photo);
		mButton = (Button)findViewById(R.id.btn_submit);
		// Square preview one-fifth of the screen width; for example, a 1280 px wide display gives
		// 256 by 256 px.
		mImageView.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels/5, 
				dm.widthPixels/5));
		mImageLoader.DisplayImage(icon, mImageView, false);
		
		mButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Handles the submit button and the three popup entries, since showPop registers those
		// entries with this same listener.
		switch (v.getId()) {
		case R.id.btn_submit:
			showPop();
			break;
			
		case R.id.tv_album:{
			dialog.dismiss();
			
			Intent intentFromGallery = new Intent();  
			intentFromGallery.setType("image/*"); // 设置文件类型  
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			
			// The gallery returns its pick through data.getData(). This uri only fixes where
			// onActivityResult will save the picked image.
			TMP_IMAGE_FILE_NAME = this.getTempName();
			imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath() 
					+ getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE); 
		}
		break;
		
		case R.id.tv_photo:{
			dialog.dismiss();
			
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // 判断存储卡是否可用，存储照片文件    
	        if (comFunction.hasSdcard()) {    
	        	TMP_IMAGE_FILE_NAME = this.getTempName();
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath() 
						+ getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
		        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	            
	        }
	        // Without an SD card no output uri is set. The camera result step then shows a no-card
	        // toast instead of cropping.
	        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
		}
		break;
		
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showPop() {
		// The layout is inflated on every call, but only the one from the first call becomes the
		// popup content.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_modify_head, null);
		
		// The popup and its click and dismiss listeners are built once and reused on later taps.
		if(dialog == null) {
			dialog = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialog.setOutsideTouchable(true);
			dialog.setFocusable(true);
			// A background drawable is set so that touches outside the popup dismiss it.
			dialog.setBackgroundDrawable(new BitmapDrawable());
			dialog.setAnimationStyle(android.R.style.Animation_Dialog);
			
			layout.findViewById(R.id.tv_album).setOnClickListener(this);
			layout.findViewById(R.id.tv_photo).setOnClickListener(this);
			layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
			
			// Dims the activity to half opacity when the popup is built. The dismiss listener
			// below restores full opacity.
			final WindowManager.LayoutParams attribute = getWindow().getAttributes();
            attribute.gravity = Gravity.TOP;
            attribute.alpha = 0.5f;
            getWindow().setAttributes(attribute);
            
            dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					final WindowManager.LayoutParams attribute = getWindow().getAttributes();  
                    attribute.gravity = Gravity.TOP;  
                    attribute.alpha = 1.0f;  
                    getWindow().setAttributes(attribute);  
				}
			});
		}
		
		dialog.showAtLocation(mButton, Gravity.CENTER, 0, 0);
	}
	
	// 启动系统裁剪，结果写回同一个uri
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);

		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
		intent.putExtra("noFaceDetection", false);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	// 使用系统当前日期加以调整作为照片的名称
	@SuppressLint("SimpleDateFormat") 
	private String getTempName() {
		// Colons are stripped after formatting, so the name is 14 digits (year, month, day, hour,
		// minute, second) plus .jpg. Two calls within the same second give the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		str = str.replace(":", "");
		str += ".jpg";
		return str;
	}

	/**
	 * 
	 * 方法描述：startActivityForResult的回调函数
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 产生request时回调指定
		if (requestCode == IMAGE_REQUEST_CODE) {
			// Re-encodes the picked image as JPEG into the temp path, so the cropper works on a
			// local file rather than on the content uri.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Bitmap bitmap = comFunction.decodeUriAsBitmap(this, data.getData());
				if(bitmap != null) {
					comFunction.saveBitmapForJPEG(bitmap, CommonUtil.getRootFilePath() 
							+ getString(R.string.app_path_image_temp) + TMP_IMAGE_FILE_NAME);
				}
				File file = new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME);// 文件目录
				// The crop is started on the temp file path even when decoding returned null.
				imageUri = Uri.fromFile(file);
				this.startPhotoZoom(imageUri);
				
			}
		} else if (requestCode == CAMERA_REQUEST_CODE) {
			// The camera's result code is not checked here; cropping starts only when the camera
			// actually wrote the temp file.
			if (comFunction.hasSdcard()) {
				String filePath = CommonUtil.getRootFilePath() 
        				+ getString(R.string.app_path_image_temp)
        				+ TMP_IMAGE_FILE_NAME;
				
				if(comFunction.isFileExist(filePath)) {
					this.startPhotoZoom(imageUri);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.err_nosdcard_for_save), this);
			}
		} else if (requestCode == RESULT_REQUEST_CODE) {
			// 裁剪照片后结果
			if (resultCode == RESULT_OK && imageUri != null) {
				File file;
				
				// A fresh name with an mlogo_ prefix keeps the uploaded file separate from the
				// temp file, which is deleted below.
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				mapSavePath = CommonUtil.getRootFilePath() 
						+ getString(R.string.app_path_image_temp)
						+ IMAGE_FILE_NAME;
				
				// 图片写入到文件中
				Bitmap bitmap = comFunction.decodeUriAsBitmap(this, imageUri);
				if(bitmap != null) {
					comFunction.saveBitmapForJPEG(bitmap, mapSavePath);
					mImageView.setImageBitmap(bitmap);
				}
				
				// The temp file is no longer needed once the cropped bitmap has been saved under
				// mapSavePath.
				file = new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME);
				if (file.exists()) {
					file.delete();// 删除该文件
				}

				// 判断照片文件，存在则上传该照片
				file = new File(mapSavePath);
				// Uploads only if saving the cropped bitmap produced a file.
				if (file.exists()) {
					postPhoto(mapSavePath);
				}
			}
		}
	}
	
	private void postPhoto(String path) {
		// With no WiFi or mobile network only a toast is shown. A second request made while an
		// upload runs is silently dropped.
		if(comFunction.isWiFi_3G(this)) {
			if(submitPhotoTask == null) {
				submitPhotoTask = new SubmitPhotoTask();
				submitPhotoTask.execute(new String[]{path});
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	/**
	 * Uploads the cropped file off the UI thread, then reports the server's code and message back
	 * on the UI thread.
	 */
	private class SubmitPhotoTask extends AsyncTask<String, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private ProgressDialog pd;
		private String photoPath = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pd = new ProgressDialog(GroupUploadPhotoActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			photoPath = params[0];
			
			// The member id comes from shared preferences and defaults to an empty string. A null
			// response leaves message null, which onPostExecute reports as a network problem.
			String requery = httpUtil.uploadPhoto(iSPreferences.getSp().getString("memberId", ""),  
					groupId, params[0], getString(R.string.app_web_url) + "add_group_newforum_avatar?");
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj == null) {
					} else {
						code = jobj.getString("code");
						message = jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so that postPhoto can start a new upload after this one.
			submitPhotoTask = null;
			
			if(message != null) {
				if(code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Deletes the cached copy of the old icon, stored under the hash of its url
					// string, then shows the newly uploaded local file.
					String tag = FileManager.getSaveFilePath()  
	            			+ String.valueOf(icon.hashCode());
					File file = new File(tag);
					if(file != null && file.exists()) {
						file.delete();
					}
	            	
					mImageLoader.DisplayImage(photoPath, mImageView, false);
				}
				
				// The server message is toasted whether or not the upload succeeded.
				comFunction.toastMsg(message, GroupUploadPhotoActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), GroupUploadPhotoActivity.this);
			}
			
			if(pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
}
