/*
 * Lets the user write a text post with attached photos for a discussion group and upload it.
 * Photos come from the gallery or the camera, chosen in a popup, and are saved again as JPEGs.
 * Their paths collect in listFiles, which listPost mirrors for the grid with an add-photo icon in
 * the last cell. Tapping a thumbnail opens CheckImageActivity, and the list it returns replaces
 * listFiles. Posting needs non-blank text; PostTask then uploads the parameters and the files, and
 * on a success code the activity finishes with result 1.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.MyGridView;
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

/**
 * team 话题 发表
 */
public class GroupBioPostLandscapeActivity extends Activity implements View.OnClickListener{
	private RelativeLayout rl_back;
	private RelativeLayout rl_post;
	private EditText mEditText;
	private MyGridView mGridView;
	
	/**
	 * Absolute paths of the saved JPEGs, in the order they were added; they are uploaded and also
	 * rebuild listPost.
	 */
	private List<String> listFiles;
	/**
	 * The path strings in listFiles order, followed by the drawable id of the add-photo icon as
	 * the last item; the grid click handler relies on the icon being last.
	 */
	private List<Object> listPost;// 预览图
	private GVPhotoAdapter<Object> adapter; // post Image Adapter
	private DisplayMetrics dm;
	
	/*------ popupWindow ------*/
	private PopupWindow dialog;
	
	private static final int RESULT_REQUEST_CODE = 3;    // 由相机或相册返回
	/**
	 * Also the result code expected back from the preview screen before its list is applied.
	 */
	private static final int RESULT_DEL = 1;// 点击图片进入预览页面，选择删除
	/**
	 * Name of the file the camera or gallery is asked to write into; it is deleted once the result
	 * is read.
	 */
	private String TMP_IMAGE_FILE_NAME = "";		// 临时相机照片
	private String IMAGE_FILE_NAME = "";
	/**
	 * Starts as the EXTRA_OUTPUT file uri and is replaced by the uri in the returned intent when
	 * there is one.
	 */
	private Uri imageUri = null;
	private sPreferences iSPreferences;
	
	private List<HashMap<String,String>> listMap;
	/**
	 * Non-null while an upload runs, so post() starts no second task; onPostExecute sets it back
	 * to null.
	 */
	private PostTask postTask;
	
	private String groupId = ""; //主题讨论区ID
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_bio_post_landscape);
		dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		iSPreferences = new sPreferences(this);
		
		listFiles = new ArrayList<String>();
		listPost = new ArrayList<Object>();
		listMap = new ArrayList<HashMap<String,String>>();
		
		try {
			// Sent to the server as "fId"; if the extra is missing, getStringExtra returns null.
			groupId = getIntent().getStringExtra("groupId"); 
		} catch (Exception e) {
			
		}
		initHeader();
		initBodyer();
		// Must run after initBodyer, because it notifies the adapter that initBodyer creates.
		initPostPhotoView();
	}
	
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_left);
		rl_post = (RelativeLayout) findViewById(R.id.rl_header_right);

		rl_back.setOnClickListener(this);
		rl_post.setOnClickListener(this);
	}
	
	private void initBodyer() {
		mEditText = (EditText) findViewById(R.id.edt_context);
		mGridView = (MyGridView) findViewById(R.id.gv_photo);
		// Each thumbnail is one ninth of the screen width; for example, 1280 px gives 142 px.
		adapter = new GVPhotoAdapter<Object>(this, listPost, dm.widthPixels / 9);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Any position except the last is a photo; the last cell is the add-photo icon.
				if (position != adapter.getCount() - 1) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putInt("curPosition", position);
					
					// The cast works because onCreate creates listFiles as an ArrayList.
					bundle.putStringArrayList("image", (ArrayList<String>) listFiles);
					
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(GroupBioPostLandscapeActivity.this, CheckImageActivity.class);
					startActivityForResult(intent, RESULT_DEL);
				} else {
					showPop();
				}
			}
		});
		
	}
	
	/**
	 * 弹出选择图片来源（相册/相机）的窗口
	 */
	private void showPop() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_modify_head, null);
		dialog = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		dialog.setBackgroundDrawable(new BitmapDrawable());
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);
		dialog.showAtLocation(mGridView, Gravity.CENTER, 0, 0);
		
		layout.findViewById(R.id.tv_album).setOnClickListener(this);
		layout.findViewById(R.id.tv_photo).setOnClickListener(this);
		layout.findViewById(R.id.tv_cancel).setOnClickListener(this);

		// Dims the whole window to half opacity while the popup is open; the dismiss listener sets
		// it back to 1.0.
		WindowManager.LayoutParams attribute = this.getWindow().getAttributes();
		attribute.gravity = Gravity.TOP;
		attribute.alpha = 0.5f;
		this.getWindow().setAttributes(attribute);

		dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams attribute = GroupBioPostLandscapeActivity.this.getWindow().getAttributes();
				attribute.gravity = Gravity.TOP;
				attribute.alpha = 1.0f;
				GroupBioPostLandscapeActivity.this.getWindow().setAttributes(attribute);
			}
		});
	}
	
	private void initPostPhotoView() {
		listPost.clear();
		listPost.add(R.drawable.pub_po);
		for (int i = 0; i < listFiles.size(); i++)
			listPost.add(listPost.size() - 1, listFiles.get(i));
		adapter.notifyDataSetChanged();
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getTempName() {
		// After the colons are removed this gives fourteen digits plus ".jpg", so two calls in the
		// same second give the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
		String str = formatter.format(curDate);
		return str.replace(":", "") + ".jpg";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_header_left:
				finish();
				break;
			case R.id.rl_header_right:
				if (check()) {
					post();
				}
				break;
			case R.id.tv_album:
				dialog.dismiss();
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*");
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				

				TMP_IMAGE_FILE_NAME = getTempName();
				// 图片输出路径
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
				// The gallery intent also gets an output uri; onActivityResult prefers the uri in
				// the returned data when present.
				intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				
				startActivityForResult(intentFromGallery, RESULT_REQUEST_CODE);
				break;
			case R.id.tv_photo: // 启动相机程序
				dialog.dismiss();
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				TMP_IMAGE_FILE_NAME = getTempName();

				// Without an SD card no EXTRA_OUTPUT is set, and imageUri keeps whatever value it
				// held before.
				if (comFunction.hasSdcard()) {
					// 图片输出路径
					imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not checked for this request, so processing goes ahead with the current
		// imageUri.
		if (requestCode == RESULT_REQUEST_CODE) {
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			}

			// get filepath
			if (imageUri != null) {
				// The "mlogo_" prefix keeps the saved copy's name apart from the temporary file's
				// name.
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				String mapSavePath = CommonUtil.getRootFilePath() + getString(R.string.app_tmp_img_path) + IMAGE_FILE_NAME;
				if (imageUri != null) {
					Bitmap bitmap = comFunction.decodeUriAsBitmap(GroupBioPostLandscapeActivity.this, imageUri);

					if(bitmap != null){
						comFunction.saveBitmapForJPEG(bitmap, mapSavePath);
					}
					
					// 删除拍照产生的临时文件
					File file = new File(CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME);
					if (file.exists()) {
						file.delete();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}

				// A path is added only if the JPEG save actually produced a file.
				File file = new File(mapSavePath);
				if (file.exists()) {
					listFiles.add(mapSavePath);
					initPostPhotoView();
				}
			}
		} else if(requestCode == RESULT_DEL && resultCode == RESULT_DEL){ 
			// The preview returns the remaining paths, so the list is replaced rather than merged.
			listFiles.clear();
			// 预览页面已删除部分图片，清空后重新添加返回的列表
			listFiles.addAll(data.getStringArrayListExtra("image"));
			initPostPhotoView();
		}
	}
	
	private boolean check() {
		boolean result = false;
		// Both branches reject blank text, so photos alone never pass; only non-blank text returns
		// true.
		if (comFunction.isNullorSpace(mEditText.getText().toString()) && listFiles.size() <= 0) { // 判空
			comFunction.toastMsg(getString(R.string.toast_knowledge_content_null), GroupBioPostLandscapeActivity.this);
		} else if (comFunction.isNullorSpace(mEditText.getText().toString())) { // 判空
			comFunction.toastMsg(getString(R.string.toast_knowledge_content_null), GroupBioPostLandscapeActivity.this);
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * 参数设置
	 */
	private void initOtherList() {
		listMap.clear();
		// Each parameter is a map with "key" and "value" entries, the form passed to
		// httpUtil.upload.
		listMap.add(getMap("content", mEditText.getText().toString()));
		listMap.add(getMap("fId", groupId));
		// The member id stored in shared preferences, or an empty string if none is stored.
		listMap.add(getMap("userId", iSPreferences.getSp().getString("memberId", "")));
	}
	
	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
	
	/**
	 * 上传留言
	 */
	private void post() {
		if (comFunction.isWiFi_3G(GroupBioPostLandscapeActivity.this)) {
			// A tap while a task is running is ignored.
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), GroupBioPostLandscapeActivity.this);
		}
	}
	
	/**
	 * 异步上传数据
	 */
	private class PostTask extends AsyncTask<Void, Void, Void> {
		
		private String message = null;
		
		private String code;
		
		private JSONObject jobj;

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(GroupBioPostLandscapeActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			
			// Fills listMap on the UI thread before doInBackground reads it.
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = "";
			// Sends the parameter maps and the photo files to app_web_url plus
			// "add_group_thread?".
			requery = httpUtil.upload(listMap, listFiles, getString(R.string.app_web_url) + "add_group_thread?");

			try {
				// If the response is not JSON or lacks a field, the exception is caught and
				// message can stay null.
				jobj = new JSONObject(requery);
				if (jobj != null) {
					code = jobj.getString("code");
					message = jobj.getString("message");
				}
			} catch (Exception e) { // 上传失败时 requery 为 null
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			postTask = null;

			// A null message means no usable response and shows the network toast; otherwise a
			// matching code sets result 1 and finishes, and the server message is shown either
			// way.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					Log.v("ms", "SERVICE_SUCCESS-->" + HttpCode.SERVICE_SUCCESS);
					Intent intent = new Intent();
					setResult(1, intent);
					GroupBioPostLandscapeActivity.this.finish();
				}
				comFunction.toastMsg(message, GroupBioPostLandscapeActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), GroupBioPostLandscapeActivity.this);
			}

			// The progress dialog is closed on every outcome, after the toast.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
}
