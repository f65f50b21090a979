/*
 * Lets a logged-in user compose a question of 10 to 250 characters, attach up to nine images and
 * optionally pick an expert, then upload it all in one request. Images come from the camera or the
 * gallery through a popup. Each result is decoded, re-saved as a JPEG in the app's image folder,
 * and its path is kept in listFiles, which initListView redraws as thumbnails. Tapping a thumbnail
 * opens CheckImageActivity, which can hand back a reduced list. On submit, check() validates the
 * input, post() starts a single PostTask, and that task builds the form fields, uploads the fields
 * and the files, and closes the screen when the server reports success.
 */
package com.telbetro.yinongbao_hd.activity.ask;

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
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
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
import com.telbetro.yinongbao_hd.activity.pri_exp.PriExpActivity;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.help.Regular;
import com.telbetro.yinongbao_hd.unit.HttpCode;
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

/**
 * 发帖
 * 
 */
public class AskActivity extends Activity implements OnClickListener   {
	//头部返回箭头
	private RelativeLayout rl_back;
	//头部标题
	private TextView tv_title;
	/**
	 * Row holding the image thumbnails plus the add button; it is rebuilt from scratch by
	 * initListView.
	 */
	private LinearLayout ll_image;
	//发送按钮
	private Button btn_submit;
	private EditText edt_context;
	private sPreferences iSPreferences;
	//默认需要上传的内容
	private List<HashMap<String, String>> listMap;
	//选择图片
	private List<String> listFiles;
	//临时图片名
	private String TMP_IMAGE_FILE_NAME = "";
	/**
	 * Name of the final saved copy ("mlogo_" plus a timestamp name), as opposed to the temporary
	 * capture file.
	 */
	private String IMAGE_FILE_NAME = "";
	//图片Uri
	private Uri imageUri = null;
	//请求结果常量
    private static final int RESULT_DEL = 1;
    /**
     * 3 tags camera or gallery picks. 1 serves both as the request code for the image viewer and
     * as the result code it must return when the list changed. The expert picker uses 159, with
     * 233 as its success result.
     */
    private static final int RESULT_REQUEST_CODE = 3;
	//拍照选择提醒框
	private PopupWindow dialog;
	private DisplayMetrics dm;
	private ImageLoader mImageLoader;
	private PostTask postTask;
	private TextView text_ask_exp;
	private LinearLayout lin_choose_exp;
	/**
	 * Chosen expert id from the picker, or null if none has been chosen yet.
	 */
	private String expertId;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_ask);  
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mImageLoader = new ImageLoader(this);
        listMap = new ArrayList<HashMap<String,String>>();
        listFiles = new ArrayList<String>();
        iSPreferences = new sPreferences(this);
        initHeader();
        initBodyer();
        initListView();
    } 
	/**
	 * 头部控件加载
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_ask));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * 初始化控件
	 */
	private void initBodyer(){
		text_ask_exp = (TextView) findViewById(R.id.text_ask_exp);
		lin_choose_exp = (LinearLayout) findViewById(R.id.lin_choose_exp);
		lin_choose_exp.setOnClickListener(this);
		ll_image = (LinearLayout) findViewById(R.id.ll_ask_addimage);
		edt_context = (EditText) findViewById(R.id.edt_ask_context);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
	}
	/**
	 * 检查发送
	 * @return
	 */
	private boolean check(){
		// Checks run in this order: logged in, non-empty text, then length. Examples: 9 characters
		// fails as too short, 250 passes, and 251 fails as too long.
		if(comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))){
			new IntentToOther(this, LoginActivity.class, null);
			return false;
		}else if(comFunction.isNullorSpace(edt_context.getText().toString())){
			comFunction.toastMsg(getString(R.string.toast_ask_context), this);
			return false;
		}else if(edt_context.getText().toString().length() < 10){
			comFunction.toastMsg(getString(R.string.toast_ask_context_length), this);
			return false;
		}else if(edt_context.getText().toString().length() > 250){
			comFunction.toastMsg(getString(R.string.toast_ask_context_length_max), this);
			return false;
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			if(check()){
				post();
			}
			break;
		case R.id.lin_choose_exp:
			// Opens the expert list in pick mode, passing the current selection. The answer
			// returns through onActivityResult with request 159.
			Intent inten = new Intent(AskActivity.this, PriExpActivity.class);
			Bundle bl = new Bundle();
			bl.putBoolean("bool",true);
			bl.putString("expertId", expertId);//expert
			inten.putExtras(bl);
			startActivityForResult(inten, 159);
			break;
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
		//拍照
		case R.id.tv_photo:
			dialog.dismiss();
			// Without a mounted card no EXTRA_OUTPUT is set, so the photo can only come back
			// inside the result intent. Any exception from starting the camera, such as no
			// matching activity, is silently ignored.
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可以用，可用进行存储
			if (comFunction.hasSdcard()) {
				TMP_IMAGE_FILE_NAME = getTempName();
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME));
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}

			try {
				startActivityForResult(intentFromCapture,
						RESULT_REQUEST_CODE);
			} catch (Exception e) {
			}
			break;
		//相册
		case R.id.tv_album:
			dialog.dismiss();
			Intent intentFromGallery = new Intent();
			// 设置文件类型
			intentFromGallery.setType("image/*");
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			// The temp file path is also prepared for gallery picks. onActivityResult then deletes
			// that path whenever such a file exists.
			TMP_IMAGE_FILE_NAME = getTempName();
			imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
					+ getString(R.string.app_path_image_temp),
					TMP_IMAGE_FILE_NAME));
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intentFromGallery,
					RESULT_REQUEST_CODE);
			break;
		default:
			break;
		}
	}
	
	private void initOtherList(){
        // Clearing first keeps repeated submissions from stacking duplicate fields.
        listMap.clear();
        listMap.add(getMap("content", edt_context.getText().toString()));
        if (Regular.stringIsEmpty(expertId)) {
        	listMap.add(getMap("expertId", expertId));
        } else{
        	listMap.add(getMap("expertId", ""));
        }
        // Fields go out in a fixed order: content, expertId, userName, userId.
        listMap.add(getMap("userName",iSPreferences.getSp().getString("username", "")));
        listMap.add(getMap("userId",iSPreferences.getSp().getString("memberId", "")));
	}
	
	/**
	 * Wraps one form field as a two-entry map with fixed "key" and "value" entries, the shape
	 * passed to httpUtil.upload.
	 */
	private HashMap<String, String> getMap(String key,String value){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
	
	/**
	 * 使用系统当前日期加以调整作为照片的名称
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat") 
	private String getTempName() {
		// The pattern is formatted and then its colons are removed, which gives 14 digits plus
		// ".jpg". Two picks within the same second therefore get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		str = str.replace(":", "");
		return str + ".jpg";
	}
	private void initListView(){
		ll_image.removeAllViews();
		ll_image.setGravity(Gravity.CENTER_VERTICAL);
		// Each cell is a square one ninth of the screen width; for example, 1080 px wide gives 120
		// px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels/9, dm.widthPixels/9);
		lp.setMargins(10, 0, 0, 0);
		// The add button appears only while fewer than nine images are attached, which caps the
		// attachments at nine.
		if(listFiles.size() < 9){
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(lp);
			iv.setBackgroundResource(R.drawable.pub_po);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPop();
				}
			});
			ll_image.addView(iv);
		}
		// Each thumbnail is inserted at index i, in front of the add button. With two files the
		// row becomes image0, image1, button.
		for(int i = 0; i < listFiles.size();i++){
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(lp);
			mImageLoader.DisplayImage(listFiles.get(i), iv, false);
            // pos is copied into a final local so the click listener opens the viewer at this
            // thumbnail.
            final int pos = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putInt("type", 1);
                    extras.putInt("curPosition", pos);
                    // The cast holds because listFiles is created as an ArrayList in onCreate.
                    extras.putStringArrayList("image",(ArrayList<String>) listFiles);
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    intent.setClass(AskActivity.this, CheckImageActivity.class);
                    startActivityForResult(intent, RESULT_DEL);
				}
			});
			ll_image.addView(iv,i);
		}
	}	
	
	private void showPop(){
		LinearLayout popView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_modify_head, null);
		dialog = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Outside touch plus a background drawable lets a tap outside the popup dismiss it.
		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		dialog.setBackgroundDrawable(new BitmapDrawable());
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);
		dialog.showAtLocation(ll_image, Gravity.CENTER, 0, 0);
		popView.findViewById(R.id.tv_album).setOnClickListener(this);
		popView.findViewById(R.id.tv_photo).setOnClickListener(this);
		popView.findViewById(R.id.tv_cancel).setOnClickListener(this);
		LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// Dims the activity window while the popup is open; the dismiss listener restores full
		// opacity.
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				LayoutParams lp = getWindow().getAttributes();
		        lp.gravity = Gravity.CENTER;
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery pick returns a content Uri in the intent, and it replaces imageUri. A camera
        // shot written to EXTRA_OUTPUT usually returns no data, so the Uri prepared in onClick is
        // used instead.
        if (requestCode == RESULT_REQUEST_CODE) { 
        	if (data != null && data.getData() != null) {
        		imageUri = data.getData();
        	}
            if (imageUri != null) {
            	//图片名以mlogo_开头
            	IMAGE_FILE_NAME = "mlogo_"+getTempName();
            	String mapSavePath =  CommonUtil.getRootFilePath()
						+ getString(R.string.app_tmp_img_path)
						+ IMAGE_FILE_NAME;
            	
            	if (imageUri != null) {
					Bitmap bitmap;
					bitmap = comFunction.decodeUriAsBitmap(this, imageUri);
					if (bitmap != null) {
						comFunction.saveBitmapForJPEG(bitmap, mapSavePath);
					}
					
					// The temporary capture file is deleted once it has been copied. The bitmap is
					// recycled only when that file existed.
					File f = new File(CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME);
					if (f.exists()) {
						f.delete();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
            	
            	// A path is added only if the JPEG was actually written, so a failed decode leaves
            	// the list unchanged.
            	File file = new File(mapSavePath);
				if(file.exists()){
					listFiles.add(mapSavePath);
					initListView();
				}
			}
        }else if(requestCode == RESULT_DEL && resultCode == RESULT_DEL){
        	listFiles.clear();
        	// The viewer returns the full remaining list, which replaces the current one rather
        	// than being merged.
        	listFiles.addAll(data.getStringArrayListExtra("image"));
        	initListView();
        }
        if (requestCode == 159 && resultCode == 233) { // 获取专家
        	try {
        		expertId = data.getExtras().getString("expid");
        		// A null expert name hides the label. Any failure while reading the extras leaves
        		// the previous selection as it was.
        		if (data.getExtras().getString("expname") != null) {
        			text_ask_exp.setText(data.getExtras().getString("expname"));
        			text_ask_exp.setVisibility(View.VISIBLE);
        		}else {
        			text_ask_exp.setVisibility(View.GONE);
				}
        	} catch (Exception e) {
			}
		}
    } 
	
	private void post() {
		// With no network only a toast is shown. With a network, the postTask check stops a second
		// upload while one is still running.
		if (comFunction.isWiFi_3G(AskActivity.this)) {
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					AskActivity.this);
		}
	}

	private class PostTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;
		private JSONObject jobj;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(AskActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			// The form fields are gathered here on the UI thread because they read the EditText.
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = null;
			String tmpUrl = getString(R.string.app_web_url)
					+ "add_wen_question?";
			requery = httpUtil.upload(listMap, listFiles, tmpUrl);
					
			// A null response or a JSON error leaves message null, which onPostExecute reports as
			// a network problem.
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
			// Clearing the field lets the user submit again, whether this upload succeeded or
			// failed.
			postTask = null;
			if (message != null) {
				// Only the success code closes the screen. The server message is shown as a toast
				// in both cases.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					AskActivity.this.finish();
				}
				comFunction.toastMsg(message, AskActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						AskActivity.this);
			}
			if (pd.isShowing())
				pd.dismiss();
		}
	}
	
}
