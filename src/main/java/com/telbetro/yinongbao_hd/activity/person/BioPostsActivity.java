/*
 * Lets the user compose a post with a title, a two-level category, body text and photos, then
 * upload it. onCreate sets up the lists and views and starts a background fetch of categories.
 * When that fetch succeeds, a two-level picker is built from listTypeOne and listTypeTwo, and
 * choosing both levels sets catId. Photos come from the gallery or camera through a bottom popup.
 * Each is re-saved as a JPEG in the app's temp image folder, and its path is kept in listFiles,
 * which listPost mirrors for the grid. On submit, check() validates the fields, then PostTask
 * uploads the form fields and files together and closes the screen when the server reports
 * success.
 */
package com.telbetro.yinongbao_hd.activity.person;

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
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.DialogCity;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.httpUtil;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the type field, the submit button and the three popup rows, which
 * all route to onClick below.
 */
public class BioPostsActivity extends Activity implements OnClickListener{
	private EditText titleView;
	private EditText contentView;
	private EditText typeView;

	private Button submitButton;

	private MyGridView mGridView;
	private RelativeLayout rl_back;
	private TextView tv_title;
	private DisplayMetrics dm;
	/**
	 * Grid items: photo path strings, followed by the Integer resource id of the add tile while
	 * fewer than nine photos are held.
	 */
	private List<Object> listPost;
	private GVPhotoAdapter<Object> postAdapter;
	private PopupWindow dialog;
	/**
	 * Camera or gallery target file under the temp image folder; deleted in onActivityResult once
	 * the image has been re-saved.
	 */
	private String TMP_IMAGE_FILE_NAME = "";//临时文件名
	private String IMAGE_FILE_NAME = "";// 保存的图片名
	private Uri imageUri = null;

	private sPreferences iSPreferences;
	/**
	 * Form fields as maps with "key" and "value" entries, rebuilt by initOtherList just before
	 * each upload.
	 */
	private List<HashMap<String, String>> listMap;
	private List<String> listFiles;
	/**
	 * listTypeOne and listTypeTwo are filled in step, so the second-level list at index i belongs
	 * to the first-level entry at index i.
	 */
	private List<HashMap<String, String>> listTypeOne;
	private List<LinkedList<HashMap<String, String>>> listTypeTwo;
	private DialogCity dialogCity;
	/**
	 * Set only when both levels were chosen in the picker; the typed-in text of the type field is
	 * not parsed back into it.
	 */
	private String catId="";
	private String typeOne="";
	private String typeTwo="";
	private TextView tv_right;
	/**
	 * Used both as the request code for CheckImageActivity and as the result code that signals a
	 * returned, edited photo list.
	 */
	private static final int RESULT_DEL = 1;
	private static final int RESULT_REQUEST_CODE = 3;
	/**
	 * Non-null only while an upload runs, so repeated taps on submit cannot start a second upload.
	 */
	private PostTask postTask;
	private GetTypeTask getTypeTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_post);

		// Display metrics must be read before initView, because the grid cell size is derived from
		// the screen width.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		listPost = new ArrayList<Object>();
		listMap = new ArrayList<HashMap<String, String>>();
		listFiles = new ArrayList<String>();
		listTypeOne = new ArrayList<HashMap<String, String>>();
		listTypeTwo = new ArrayList<LinkedList<HashMap<String, String>>>();
		iSPreferences = new sPreferences(this);
		initHeader();
		initView();
		// Must follow initView, since it calls postAdapter.notifyDataSetChanged on the adapter
		// created there.
		initPostPhotoView();
		getType();
	}
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_post));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tv_right = (TextView) findViewById(R.id.tv_r);
		tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentToOther(BioPostsActivity.this,MyTieziActivity.class,null);
			}
		});
	}
	private void initView(){
		titleView=(EditText) findViewById(R.id.ed_title);
		contentView=(EditText) findViewById(R.id.ed_content);
		typeView=(EditText) findViewById(R.id.edt_type);
		submitButton=(Button) findViewById(R.id.btn_sub);
		mGridView = (MyGridView) findViewById(R.id.gv_photo);
		// Cell size is one sixth of the screen width, for example 1080 px wide gives 180 px cells.
		postAdapter = new GVPhotoAdapter<Object>(this, listPost, (dm.widthPixels) / 6);
		mGridView.setAdapter(postAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Below nine photos the last grid item is the add tile, so only that position
				// opens the popup. At nine there is no tile, so every position is a photo and
				// opens the viewer.
				if(listFiles.size()<9){
					if (position != postAdapter.getCount() - 1) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putInt("curPosition", position);
						// The cast holds because listFiles is created as an ArrayList in onCreate.
						bundle.putStringArrayList("image", (ArrayList<String>)listFiles);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(BioPostsActivity.this, CheckImageActivity.class);
						startActivityForResult(intent, RESULT_DEL);
					} else {
						showPop();
					}
				}else{
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putInt("curPosition", position);
					bundle.putStringArrayList("image", (ArrayList<String>)listFiles);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(BioPostsActivity.this, CheckImageActivity.class);
					startActivityForResult(intent, RESULT_DEL);
				}
			}
		});
		typeView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}
	/**
	 * Built once, and only after categories have loaded; until then, tapping the type field does
	 * nothing.
	 */
	private void initCityDialog(){
		if(dialogCity==null){
			dialogCity=new DialogCity(this,R.style.dialog,listTypeOne,listTypeTwo);
			dialogCity.setTitle(getString(R.string.txt_person_crops),getString(R.string.txt_person_type));
			dialogCity.setSumbitClick(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					typeOne=dialogCity.getProvince();
					typeTwo=dialogCity.getCity();
					if(comFunction.isNullorSpace(typeOne)){
						comFunction.toastMsg(getString(R.string.toast_info_crop),BioPostsActivity.this);
					}else if(comFunction.isNullorSpace(typeTwo)){
						comFunction.toastMsg(getString(R.string.toast_info_type),BioPostsActivity.this);
					}else{
						// The "first/second" text is what check() tests for a non-empty type.
						typeView.setText(typeOne+"/"+typeTwo);
						catId=dialogCity.getChildId();
						dialogCity.dismiss();
					}
				}
			});
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edt_type:
				if(dialogCity!=null){
					dialogCity.show();
				}
				break;
			case R.id.btn_sub:
				if(check()){
					post();
				}
				break;
			// The gallery result is read in onActivityResult from data.getData(); a fresh temp
			// name is taken on each pick.
			case R.id.tv_album:
				dialog.dismiss();
				// 激活系统图库，选择一张图片
				Intent intentFromGallery = new Intent();
				// 开启Pictures画面Type设定为image
				intentFromGallery.setType("image/*");
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				TMP_IMAGE_FILE_NAME = getTempName();
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()+getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
				intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intentFromGallery, RESULT_REQUEST_CODE);
				break;
			case R.id.tv_photo:
				dialog.dismiss();
				// 激活相机
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 判断存储卡是否可用，存储照片文件
				TMP_IMAGE_FILE_NAME = getTempName();
				// Without a storage card no output file is requested, so the result depends on the
				// uri returned in the result intent.
				if (comFunction.hasSdcard()) {
					imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()+getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME));
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				}
				startActivityForResult(intentFromCapture, RESULT_REQUEST_CODE);
				break;
			case R.id.tv_cancel:
				dialog.dismiss();
				break;

		}
	}
	@SuppressLint("SimpleDateFormat")
	private String getTempName() {
		// Colons are removed afterwards, leaving fourteen digits plus ".jpg"; two calls within the
		// same second give the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		str = str.replace(":", "");
		return str + ".jpg";
	}
	private void initPostPhotoView() {
		// Rebuilt from listFiles each time, for example three photos give four items with the add
		// tile at position 3, which equals getCount() - 1.
		listPost.clear();
		listPost.addAll(listFiles);
		if(listFiles.size()<9)
			listPost.add(R.drawable.pub_po);
		postAdapter.notifyDataSetChanged();
	}

	/**
	 * A new popup is created on each open and stored in dialog, which the tv_album, tv_photo and
	 * tv_cancel cases dismiss.
	 */
	private void showPop() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_modify_head, null);
		dialog = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		// A background drawable is set so that touches outside the popup dismiss it.
		dialog.setBackgroundDrawable(new BitmapDrawable());
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);
		dialog.showAtLocation(mGridView, Gravity.BOTTOM, 0, 0);
		layout.findViewById(R.id.tv_album).setOnClickListener(this);
		layout.findViewById(R.id.tv_photo).setOnClickListener(this);
		layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		// Dims the activity to half opacity while the popup is shown; the dismiss listener below
		// restores full opacity.
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.gravity = Gravity.TOP;
				lp.alpha = 1f;
				getWindow().setAttributes(lp);

			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery result carries the picked uri in data. A camera result with an output file may
		// return null data, in which case imageUri keeps the target file uri set before launch.
		if (requestCode == RESULT_REQUEST_CODE) {
			if (data != null)
				imageUri = data.getData();
			if (imageUri != null) {
				// The image is decoded and saved again under a new "mlogo_" name, so the path
				// stored in listFiles is always this copy.
				IMAGE_FILE_NAME = "mlogo_" + getTempName();
				String mapSavePath = CommonUtil.getRootFilePath()+getString(R.string.app_path_image_temp) + IMAGE_FILE_NAME;
				Bitmap bitmap1 = null;
				if (imageUri != null) {
					bitmap1 = comFunction.decodeUriAsBitmap(this, imageUri);
					if (bitmap1 != null) {
						comFunction.saveBitmapForJPEG(bitmap1, mapSavePath);
					}
					File file = new File(CommonUtil.getRootFilePath()+getString(R.string.app_path_image_temp), TMP_IMAGE_FILE_NAME);
					// The temp file is removed, and the bitmap is recycled only when that file
					// existed.
					if (file.exists()) {
						file.delete();
						if (bitmap1 != null) {
							bitmap1.recycle();
						}
					}
				}
				File file = new File(mapSavePath);
				// A path is added only if the re-saved file exists, so a failed decode adds
				// nothing to the grid.
				if (file.exists()) {
					listFiles.add(mapSavePath);
					initPostPhotoView();
				}
			}

		}
		else if (requestCode == RESULT_DEL&&resultCode == RESULT_DEL) {
			listFiles.clear();
			listFiles.addAll(data.getStringArrayListExtra("image"));
			initPostPhotoView();
		}
	}
	/**
	 * Reads the views, so it runs from PostTask.onPreExecute on the UI thread; userId falls back
	 * to an empty string when no memberId is stored.
	 */
	private void initOtherList(){
		listMap.clear();
		listMap.add(getMap("content", contentView.getText().toString().trim()));
		listMap.add(getMap("catId",catId));
		listMap.add(getMap("title", titleView.getText().toString().trim()));
		listMap.add(getMap("userId",iSPreferences.getSp().getString("memberId","")));
	}
	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
	/**
	 * Checks run in order: title, type text, then content. Content is required whether or not
	 * photos are attached, since both content branches reject it when empty.
	 */
	private boolean check(){
		if(comFunction.isNullorSpace(titleView.getText().toString().trim())){
			comFunction.toastMsg(getString(R.string.toast_ask_title),this);
			return false;
		}else if(comFunction.isNullorSpace(typeView.getText().toString().trim())){
			comFunction.toastMsg(getString(R.string.toast_group_create_type_null),this);
			return false;
		}else if(comFunction.isNullorSpace(contentView.getText().toString())&&listFiles.size()<=0){
			comFunction.toastMsg(getString(R.string.toast_knowledge_content_null),this);
			return false;
		}else if(comFunction.isNullorSpace(contentView.getText().toString())){
			comFunction.toastMsg(getString(R.string.toast_knowledge_content_null),this);
			return false;
		}
		return true;
	}
	/**
	 * At most one category fetch runs at a time. Offline, only a toast is shown and the picker is
	 * never built.
	 */
	private void getType(){
		if(comFunction.isWiFi_3G(this)){
			if(getTypeTask==null){
				getTypeTask=new GetTypeTask();
				getTypeTask.execute();
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link),this);
		}
	}
	private void post(){
		if(comFunction.isWiFi_3G(this)){
			if(postTask==null){
				postTask=new PostTask();
				postTask.execute();
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link),this);
		}
	}
	private class GetTypeTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog pd;
		private List<NameValuePair> paramsList;
		private String message=null;
		private JSONObject jobj;
		private JSONArray jArray;
		private JSONArray jArray_child;
		private String code;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(BioPostsActivity.this);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			paramsList=new ArrayList<NameValuePair>();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Sends the "get_blog_category" action with no parameters.
			String requery=comFunction.getDataFromServer("get_blog_category", paramsList, BioPostsActivity.this);
			System.out.println("requery: "	+ requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if(jobj!=null){
						code = jobj.getString("code");
						message = jobj.getString("message");
						if(code.equals(HttpCode.SERVICE_SUCCESS)){
							// For each first-level entry, its "forumlists" array becomes the
							// matching second-level list. Both lists are appended to, so results
							// from an earlier fetch would remain.
							jArray=new JSONArray(jobj.getString("data"));
							if(jArray!=null){
								for(int i=0;i<jArray.length();i++){
									HashMap<String,String> map=new HashMap<String,String>();
									map.put("id",jArray.getJSONObject(i).getString("catid") );
									map.put("title",jArray.getJSONObject(i).getString("catname") );
									listTypeOne.add(map);
									jArray_child = new JSONArray(jArray.getJSONObject(i).getString("forumlists"));
									if (jArray_child != null) {
										LinkedList<HashMap<String, String>> list=new LinkedList<HashMap<String, String>>();
										for(int j=0;j<jArray_child.length();j++){
											HashMap<String,String> map1=new HashMap<String,String>();
											map1.put("id",jArray_child.getJSONObject(j).getString("catid"));
											map1.put("title",jArray_child.getJSONObject(j).getString("catname"));
											list.add(map1);
										}
										listTypeTwo.add(list);
									}else{
										// Stops parsing early, leaving code and message as already
										// read.
										return null;
									}
								}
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
			super.onPostExecute(result);
			// Cleared so that getType can start a new fetch later.
			getTypeTask=null;
			// message is read after code, so a non-null message means code is also set; null means
			// no response or a parse failure before it.
			if(message!=null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					initCityDialog();
				}else{
					comFunction.toastMsg(message,BioPostsActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link),BioPostsActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
		}
	}
	private class PostTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog pd;
		private String message=null;
		private JSONObject jobj;
		private String code;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(BioPostsActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			initOtherList();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Uploads the form fields and every path in listFiles to the configured web url plus
			// "add_int_my_blog?".
			String requery=httpUtil.upload(listMap,listFiles, getString(R.string.app_web_url)+"add_int_my_blog?");
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if(jobj!=null){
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
			postTask=null;
			if(message!=null){
				// On success the screen closes and the server message is still shown; on any other
				// code the form stays open for another try.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					finish();
				}
				comFunction.toastMsg(message,BioPostsActivity.this);
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link),BioPostsActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
		}
	}
}
