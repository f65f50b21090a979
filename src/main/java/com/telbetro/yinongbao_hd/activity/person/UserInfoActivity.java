/*
 * Activity screen for editing the signed-in user's profile. onCreate fills the views from values
 * stored in sPreferences, then starts GetDataTask; its onPostExecute builds the crop dialog and
 * starts GetCityTask, whose onPostExecute builds the city dialog. Real name, gender and
 * description come back from child activities, the address from DialogCity, and up to four
 * crop/area rows from DialogInfoCrop. The submit button runs SubmitTask, which gathers the edited
 * values and posts them. The avatar goes through a chain of results in onActivityResult: pick or
 * capture, crop, save a copy, then upload it with SubmitPhotoTask.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.InfoCropAdapter;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.FileManager;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.DialogCity;
import com.telbetro.yinongbao_hd.view.DialogInfoCrop;
import com.telbetro.yinongbao_hd.view.MyListView;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that one onClick switch serves the header, the body and
 * the avatar popup, and one onItemClick serves the crop rows.
 */
public class UserInfoActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * Request codes passed to startActivityForResult. onActivityResult tells the editor screens
	 * apart by the result codes they return (100, 101, 102), not by the RESULT_MODIFY codes. Only
	 * IMAGE, CAMERA and RESULT_REQUEST_CODE are matched against requestCode.
	 */
	private static int RESULT_REQUEST_CODE = 1;
	private static int RESULT_MODIFY_NAME = 3;
	private static int RESULT_MODIFY_SEX = 4;
	private static int RESULT_MODIFY_DESC = 5;
	private static int IMAGE_REQUEST_CODE = 6;
	private static int CAMERA_REQUEST_CODE = 7;

	private TextView titleView;
	private sPreferences iSPreferences;
	private ImageLoader loader;
	private ImageButton submitButton;
	private PopupWindow dialog;
	/**
	 * Name of the picked or captured photo in the temp image directory. It is set in onClick and
	 * read again in onActivityResult, and the crop step overwrites this same file.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	/**
	 * Name of the "mlogo_" copy of the cropped image, which is the file that gets uploaded.
	 */
	private String IMAGE_FILE_NAME = "";
	/**
	 * Points at the temp file. startPhotoZoom uses it as both the crop input and the crop output.
	 */
	private Uri imageUri = null;
	private RelativeLayout backLayout;

	private MyListView listView;
	private Button btn_add;
	private TextView realNameView, addressView, sexView, descripView, nameView;
	private ImageView headView;
	private InfoCropAdapter adapter;
	private DialogInfoCrop dialogCrop;
	private DialogCity dialogCity;
	/**
	 * listData holds the displayed rows keyed "crop"/"area". listCrop holds crop names under
	 * "title" for the dialog. listProvince and listCity are parallel: listCity at index i holds
	 * the cities of province i.
	 */
	private List<HashMap<String, String>> listData, listCrop, listProvince;
	private List<LinkedList<HashMap<String, String>>> listCity;
	/**
	 * Values sent by SubmitTask. provinces and cities stay empty until the city dialog sets them,
	 * and getUpdateData then falls back to the stored address.
	 */
	private String realName = "", gender = "", provinces = "", cities = "",
			desc = "", crop = "", area = "";

	/**
	 * Each task field is non-null while that task runs. Each onPostExecute resets its own field to
	 * null so a later call can start a fresh task.
	 */
	private SubmitTask submitTask;
	private SubmitPhotoTask submitPhotoTask;
	private GetDataTask getDataTask;
	private GetCityTask getCityTask;
	/**
	 * Shared loading dialog: GetDataTask.onPreExecute shows it and GetCityTask.onPostExecute
	 * dismisses it, so it spans both startup loads.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_person_information);

		iSPreferences = new sPreferences(this);
		loader = new ImageLoader(this);
		listCrop = new ArrayList<HashMap<String, String>>();
		listData = new ArrayList<HashMap<String, String>>();
		listProvince = new ArrayList<HashMap<String, String>>();
		listCity = new ArrayList<LinkedList<HashMap<String, String>>>();

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));

		// The views must be bound and the adapter attached before initData fills them. Network
		// loading starts last.
		initHeader();
		initBodyer();

		initData();
		getCrop();
	}

	private void initHeader() {
		backLayout = (RelativeLayout) findViewById(R.id.rl_header_back);
		titleView = (TextView) findViewById(R.id.tv_header_title);
		titleView.setText(getString(R.string.tv_header_person_update));
		submitButton = (ImageButton) findViewById(R.id.ibnt_person_namedone);
		listView = (MyListView) findViewById(R.id.listview_person);
		backLayout.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	private void initBodyer() {

		findViewById(R.id.ll_person_photo).setOnClickListener(this);

		headView = (ImageView) findViewById(R.id.img_person_headview);
		nameView = (TextView) findViewById(R.id.txt_person_usernameedit);
		realNameView = (TextView) findViewById(R.id.txt_person_realnameedit);
		addressView = (TextView) findViewById(R.id.txt_person_addressedit);
		sexView = (TextView) findViewById(R.id.txt_person_sexedit);
		descripView = (TextView) findViewById(R.id.txt_person_noteedit);
		btn_add = (Button) findViewById(R.id.btn_person_add);
		listView = (MyListView) findViewById(R.id.listview_person);

		adapter = new InfoCropAdapter(this);
		listView.setAdapter(adapter);

		realNameView.setOnClickListener(this);
		sexView.setOnClickListener(this);
		addressView.setOnClickListener(this);
		descripView.setOnClickListener(this);
		btn_add.setOnClickListener(this);

		listView.setOnItemClickListener(this);
	}

	/**
	 * Crop and area are stored as parallel comma lists and paired by index. For example, crop
	 * "Rice,Wheat," and area "3,5," split to two elements each (split drops trailing empties) and
	 * give two rows. The loop stops at the shorter array, and empty crop entries such as the
	 * single "" from an empty string are skipped.
	 */
	private void initData() {
		loader.setIS_ROUND(true, 14);
		loader.DisplayImage(iSPreferences.getStringValues("avatar"), headView,
				false);
		nameView.setText(iSPreferences.getStringValues("username"));
		realNameView.setText(iSPreferences.getStringValues("realname"));
		// "1" shows the male label and "0" the female label. Any other value leaves the layout's
		// text in place.
		if (iSPreferences.getStringValues("gender").equals("1"))
			sexView.setText(getString(R.string.txt_person_sexman));
		else if (iSPreferences.getStringValues("gender").equals("0"))
			sexView.setText(getString(R.string.txt_person_sexwoman));
		// Province, city and district are joined with no separator.
		addressView.setText(iSPreferences.getStringValues("resideprovince")
				+ iSPreferences.getStringValues("residecity")
				+ iSPreferences.getStringValues("residedist"));
		descripView.setText(iSPreferences.getStringValues("bio"));
		String[] crop = iSPreferences.getStringValues("crop").split(",");
		String[] area = iSPreferences.getStringValues("area").split(",");

		for (int i = 0; i < area.length && i < crop.length; i++) {
			if (crop[i].equals(""))
				continue;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("crop", crop[i]);
			map.put("area", area[i]);
			listData.add(map);
		}

		adapter.clearList();
		adapter.setList(listData);
		adapter.notifyDataSetChanged();

		// Four rows is the cap: the add button is hidden once four are present.
		if (listData.size() >= 4)
			btn_add.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_header_back:
			UserInfoActivity.this.finish();
			break;
		case R.id.ibnt_person_namedone:
			submitModifyInfo();
			break;
		case R.id.ll_person_photo:
			showPop();
			break;
		case R.id.txt_person_realnameedit:
			// The editor returns result code 100 with the new value, which onActivityResult
			// handles.
			startActivityForResult(new Intent(this, ModifyUserNameActivity.class), RESULT_MODIFY_NAME);
			break;
		case R.id.txt_person_sexedit:
			startActivityForResult(new Intent(this, ModifySexActivity.class), RESULT_MODIFY_SEX);
			break;
		case R.id.txt_person_addressedit:
			// dialogCity stays null until GetCityTask succeeds, so until then only a failure toast
			// appears.
			if (dialogCity == null)
				comFunction.toastMsg(getString(R.string.toast_data_failed), this);
			else
				dialogCity.show();
			break;
		case R.id.txt_person_noteedit:
			startActivityForResult(new Intent(this, ModifyDescActivity.class), RESULT_MODIFY_DESC);
			break;
		case R.id.btn_person_add:
			addCrop();
			break;
		// These three ids live in the popup from showPop, which is also what sets dialog. The
		// picked image comes back as data.getData(); onActivityResult decodes it and writes the
		// temp file itself.
		case R.id.tv_album: {
			dialog.dismiss();
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*");
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			TMP_IMAGE_FILE_NAME = getTempName();

			imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
					+ getString(R.string.app_path_image_temp),
					TMP_IMAGE_FILE_NAME));
			intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
			break;
		}
		case R.id.tv_photo:
			dialog.dismiss();
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Without an SD card no output file is set. onActivityResult then shows the no-SD-card
			// toast instead of cropping.
			if (comFunction.hasSdcard()) {
				TMP_IMAGE_FILE_NAME = getTempName();
				imageUri = Uri.fromFile(new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME));
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
			break;
		case R.id.tv_cancel:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the system crop activity for a square 400x400 JPEG. Because return-data is false and
	 * EXTRA_OUTPUT is the input uri, the crop overwrites the source file, and the result arrives
	 * under RESULT_REQUEST_CODE.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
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

	private void addCrop() {
		if (dialogCrop == null)
			comFunction.toastMsg(getString(R.string.toast_data_failed), this);
		else {
			// Type 0 means add. Using listData.size() as the position makes listData.add(position,
			// map) append the row at the end.
			dialogCrop.setType(0);
			dialogCrop.setPosition(listData.size());
			dialogCrop.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (dialogCrop == null)
			comFunction.toastMsg(getString(R.string.toast_data_failed), this);
		else {
			// Type 1 means edit. The submit handler removes the row at this position and inserts
			// the replacement at the same index, so the order is kept.
			dialogCrop.setType(1);
			dialogCrop.setPosition(position);
			dialogCrop.show();
		}
	}

	/**
	 * Joins rows into comma lists with a trailing comma. For example, rows (Rice,3) and (Wheat,5)
	 * give crop "Rice,Wheat," and area "3,5,", which initData's split reads back as the same two
	 * rows. Gender is mapped back from the displayed label; any other text keeps the current
	 * gender value.
	 */
	private void getUpdateData() {

		crop = "";
		area = "";
		for (HashMap<String, String> map : listData) {
			crop += map.get("crop") + ",";
			area += map.get("area") + ",";
		}

		realName = realNameView.getText().toString();
		if (sexView.getText().toString()
				.equals(getString(R.string.txt_person_sexman)))
			gender = "1";
		else if (sexView.getText().toString()
				.equals(getString(R.string.txt_person_sexwoman)))
			gender = "0";
		desc = descripView.getText().toString();
		// Until the city dialog has set a province, the stored province and city are resent.
		if (provinces.equals("")) {
			provinces=iSPreferences.getStringValues("resideprovince");
			cities=iSPreferences.getStringValues("residecity");
		}
	}

	private void submitModifyInfo() {
		// An AsyncTask can be executed only once, so any running submit is cancelled and a new
		// instance is created.
		if (submitTask != null) {
			submitTask.cancel(true);
		}
		submitTask = new SubmitTask();
		submitTask.execute();
	}

	/**
	 * Builds a new popup on each call. The empty background drawable is what lets outside touches
	 * and the back key dismiss a PopupWindow on older platform versions.
	 */
	private void showPop() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.pop_modify_head, null);
		dialog = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setOutsideTouchable(true);
		dialog.setFocusable(true);
		dialog.setBackgroundDrawable(new BitmapDrawable());
		dialog.setAnimationStyle(android.R.style.Animation_Dialog);
		dialog.showAtLocation((View) findViewById(R.id.img_person_headview),
				Gravity.BOTTOM, 0, 0);
		layout.findViewById(R.id.tv_album).setOnClickListener(this);
		layout.findViewById(R.id.tv_photo).setOnClickListener(this);
		layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
		// Dims the activity window to half opacity while the popup is up. onDismiss restores the
		// opacity to 1.
		LayoutParams attribute = getWindow().getAttributes();
		attribute.gravity = Gravity.TOP;
		attribute.alpha = 0.5f;
		getWindow().setAttributes(attribute);

		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				LayoutParams attribute = getWindow().getAttributes();
				attribute.gravity = Gravity.TOP;
				attribute.alpha = 1f;
				getWindow().setAttributes(attribute);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes from the editor screens are checked before any request code. A photo result
		// with one of those codes would therefore be taken as an editor result.
		if (resultCode == 100 && data != null) {
			realName = data.getStringExtra("new_username");
			realNameView.setText(realName);
		} else if (resultCode == 101 && data != null) {
			String sex = data.getStringExtra("sex");
			if (sex.equals(getString(R.string.txt_person_sexman)))
				gender = "1";
			else if (sex.equals(getString(R.string.txt_person_sexwoman)))
				gender = "0";
			sexView.setText(sex);
		} else if (resultCode == 102 && data != null) {
			desc = data.getStringExtra("desc");
			descripView.setText(desc);
		} else if (requestCode == IMAGE_REQUEST_CODE) {
			// A cancelled pick returns null data and the chain stops here. Otherwise the picked
			// image is written as JPEG into the temp file, and that file is cropped.
			if (data != null && data.getData() != null) {

				Bitmap bitmap = comFunction.decodeUriAsBitmap(this,
						data.getData());

				if (bitmap != null) {
					comFunction.saveBitmapForJPEG(
							bitmap,
							CommonUtil.getRootFilePath()
									+ getString(R.string.app_path_image_temp)
									+ TMP_IMAGE_FILE_NAME);
				}
				File file = new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME);
				imageUri = Uri.fromFile(file);

				startPhotoZoom(imageUri);
			}
		} else if (requestCode == CAMERA_REQUEST_CODE) {
			// The crop starts only if the camera actually wrote the temp file, so a cancelled
			// capture ends here.
			if (comFunction.hasSdcard()) {
				if (comFunction.isFileExist(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp)
						+ TMP_IMAGE_FILE_NAME)) {
					startPhotoZoom(imageUri);
				}
			} else {
				comFunction.toastMsg(getString(R.string.err_nosdcard_for_save),
						this);
			}
		} else if (requestCode == RESULT_REQUEST_CODE) {
			// Null data means the crop was cancelled, so the temp file is removed.
			if (data == null) {
				File file = new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_image_temp),
						TMP_IMAGE_FILE_NAME);
				if (file.exists()) {
					file.delete();
				}
			} else {
				if (imageUri != null) {
					// The cropped temp file is decoded from imageUri and saved under a new
					// "mlogo_" name. The temp file is deleted, and the copy is shown and uploaded
					// only if it was written.
					IMAGE_FILE_NAME = "mlogo_" + getTempName();
					String mapSavePath = CommonUtil.getRootFilePath()
							+ getString(R.string.app_path_image_temp)
							+ IMAGE_FILE_NAME;
					Bitmap bitmap = comFunction.decodeUriAsBitmap(this,
							imageUri);
					if (bitmap != null) {
						comFunction.saveBitmapForJPEG(bitmap, mapSavePath);
					}
					File file = new File(CommonUtil.getRootFilePath()
							+ getString(R.string.app_path_image_temp),
							TMP_IMAGE_FILE_NAME);
					if (file.exists()) {
						file.delete();
					}

					File file2 = new File(mapSavePath);
					if (file2.exists()) {
						headView.setImageBitmap(bitmap);
						postPhoto(mapSavePath);
					}
				}
			}
		}
	}

	/**
	 * Formats the current time as yyyyMMddHH:mm:ss and strips the colons, giving 14 digits plus
	 * ".jpg". The resolution is one second, so two calls within the same second return the same
	 * name.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getTempName() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		return str.replace(":", "") + ".jpg";
	}

	/**
	 * Built once after the crop list loads. Submit requires both a crop and an area, then inserts
	 * the row or replaces it at the dialog's position and refreshes the adapter. The add button
	 * hides when the count reaches exactly four.
	 */
	private void initCropDialog() {
		if (dialogCrop == null) {

			dialogCrop = new DialogInfoCrop(this, R.style.dialog, listCrop);
			dialogCrop.setSumbitClick(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String crop = dialogCrop.getCrop();
					String area = dialogCrop.getArea();
					if (comFunction.isNullorSpace(crop))
						comFunction.toastMsg(
								getString(R.string.toast_info_crop),
								UserInfoActivity.this);
					else if (comFunction.isNullorSpace(area))
						comFunction.toastMsg(
								getString(R.string.toast_info_area),
								UserInfoActivity.this);
					else {

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("crop", crop);
						map.put("area", area);
						if (dialogCrop.getType() == 1)
							listData.remove(dialogCrop.getPosition());
						listData.add(dialogCrop.getPosition(), map);
						adapter.clearList();
						adapter.setList(listData);
						adapter.notifyDataSetChanged();
						dialogCrop.dismiss();

						if (listData.size() == 4)
							btn_add.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Built once after the province list loads. The fields are written before validation, so they
	 * keep the dialog's values even when a toast rejects them. The address text changes only when
	 * both values are present.
	 */
	private void initCityDialog() {
		if (dialogCity == null) {
			dialogCity = new DialogCity(this, R.style.dialog, listProvince,
					listCity);
			dialogCity.setSumbitClick(new OnClickListener() {

				@Override
				public void onClick(View v) {

					provinces = dialogCity.getProvince();
					cities = dialogCity.getCity();

					if (comFunction.isNullorSpace(provinces))
						comFunction.toastMsg(
								getString(R.string.taost_info_province),
								UserInfoActivity.this);
					else if (comFunction.isNullorSpace(cities))
						comFunction.toastMsg(getString(R.string.taost_info_city), UserInfoActivity.this);
					else {
						addressView.setText(provinces + cities);
						dialogCity.dismiss();
					}
				}
			});
		}
	}

	private void postPhoto(String path) {
		// Only one upload runs at a time. A second request made while one is running is dropped,
		// not queued.
		if (comFunction.isWiFi_3G(this)) {
			if (submitPhotoTask == null) {
				submitPhotoTask = new SubmitPhotoTask();
				submitPhotoTask.execute(path);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void getCrop() {
		if (comFunction.isWiFi_3G(this)) {
			// Crop loading runs only once per activity unless it has finished. Without a network
			// only a toast is shown, and the city load, which follows from GetDataTask, never
			// starts.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Called only from GetDataTask.onPostExecute, so cities always load after the crop request,
	 * whatever its outcome.
	 */
	private void getCity() {
		if (comFunction.isWiFi_3G(this)) {
			if (getCityTask == null) {
				getCityTask = new GetCityTask();
				getCityTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Fetches "get_area_menu", a "data" array of provinces, each with a "name" and a "city" array
	 * of objects with a "name". Province i and its city list are appended at the same index, which
	 * keeps listProvince and listCity parallel.
	 */
	private class GetCityTask extends AsyncTask<Void, Void, Integer> {

		private JSONObject jobj;
		private JSONArray jArray, jArray_city;
		private String message = null, code;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<NameValuePair>();

		}

		/**
		 * Returns null when there is no response. Otherwise it returns the province count, which
		 * stays 0 when the code is not a success.
		 */
		protected Integer doInBackground(Void... params) {
			Integer ret = null;
			String requery = null;
			int data_size = 0;
			requery = comFunction
					.getDataFromServer("get_area_menu", paramsList, UserInfoActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {

				try {
					jobj = new JSONObject(requery);
					if (jobj == null)
						return ret;
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jArray = new JSONArray(jobj.getString("data"));
						if (jArray == null)
							return ret;
						data_size = jArray.length();
						for (int i = 0; i < data_size; i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("title",
									jArray.getJSONObject(i).getString("name"));
							listProvince.add(map);

							jArray_city = new JSONArray(jArray.getJSONObject(i)
									.getString("city"));
							if (jArray_city == null)
								return ret;
							LinkedList<HashMap<String, String>> list = new LinkedList<HashMap<String, String>>();
							for (int j = 0; j < jArray_city.length(); j++) {
								HashMap<String, String> map2 = new HashMap<String, String>();
								map2.put("title", jArray_city.getJSONObject(j)
										.getString("name"));
								list.add(map2);
							}
							listCity.add(list);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ret = data_size;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			getCityTask = null;
			// A non-null message means the response was parsed. A success code builds the dialog;
			// any other code toasts the server's message.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS))
					initCityDialog();
				else
					comFunction.toastMsg(message, UserInfoActivity.this);
			} else
				comFunction.toastMsg(getString(R.string.toast_net_link),
						UserInfoActivity.this);
			if (pd.isShowing())
				pd.dismiss();
		}

	}

	/**
	 * Posts an empty "keyword" to "index_add_zuowu_list" and appends each item's "title" to
	 * listCrop.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		private JSONObject jobj;
		private JSONArray jArray;
		private String message = null, code;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("keyword", ""));
		}

		protected Integer doInBackground(Void... params) {
			Integer ret = null;
			String requery = null;
			int data_size = 0;
			requery = comFunction
					.getDataFromServer("index_add_zuowu_list", paramsList, UserInfoActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {

				try {
					jobj = new JSONObject(requery);
					if (jobj == null)
						return ret;
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jArray = new JSONArray(jobj.getString("data"));
						if (jArray == null)
							return ret;
						data_size = jArray.length();
						for (int i = 0; i < data_size; i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("title",
									jArray.getJSONObject(i).getString("title"));
							listCrop.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ret = data_size;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS))
					initCropDialog();
				else
					comFunction.toastMsg(message, UserInfoActivity.this);
			} else
				comFunction.toastMsg(getString(R.string.toast_net_link),
						UserInfoActivity.this);
			// The city request follows here every time, after the crop result has been handled.
			getCity();

			super.onPostExecute(result);
		}

	}

	/**
	 * Uploads the file at params[0] for the stored memberId to the configured web URL plus
	 * "member_update_avatar?". Its own pd field shadows the activity's shared dialog.
	 */
	private class SubmitPhotoTask extends AsyncTask<String, Void, Void> {

		private JSONObject jobj;
		private String message = null, code;
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(UserInfoActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
		}

		protected Void doInBackground(String... params) {
			String function = UserInfoActivity.this
					.getString(R.string.app_web_url) + "member_update_avatar?";
			String postString = httpUtil.uploadPhoto(
					iSPreferences.getSp().getString("memberId", ""), params[0],
					function);
			if (postString != null) {
				try {
					jobj = new JSONObject(postString);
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
			submitPhotoTask = null;
			if (message != null) {
				// On success it deletes the file under FileManager's save path that is named by
				// the hash code of the stored avatar URL. The server message is toasted for both
				// success and failure.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					String path = FileManager.getSaveFilePath()
							+ String.valueOf(iSPreferences.getSp().getString(
									"avatar", "").hashCode());
					File file = new File(path);
					if (file.exists())
						file.delete();
				}
				comFunction.toastMsg(message, UserInfoActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						UserInfoActivity.this);
			}
			if (pd.isShowing())
				pd.dismiss();
		}
	}

	/**
	 * onPreExecute runs on the UI thread, so getUpdateData reads the views there before the
	 * request goes out. The district is always sent empty, and crops and areas travel as "zuowu"
	 * and "mushu".
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private String message = null, code;
		private List<NameValuePair> paramsList;
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(UserInfoActivity.this);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();

			getUpdateData();

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", iSPreferences
					.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("gender", gender));
			paramsList.add(new BasicNameValuePair("realname", realName));
			paramsList.add(new BasicNameValuePair("userName", iSPreferences
					.getStringValues("username")));
			paramsList.add(new BasicNameValuePair("resideprovince", provinces));
			paramsList.add(new BasicNameValuePair("residecity", cities));
			paramsList.add(new BasicNameValuePair("residedist", ""));
			paramsList.add(new BasicNameValuePair("bio", desc));
			paramsList.add(new BasicNameValuePair("zuowu", crop));
			paramsList.add(new BasicNameValuePair("mushu", area));
		}

		protected Void doInBackground(Void... params) {
			String requery = null;
			requery = comFunction.getDataFromServer("member_update_info", paramsList,
					UserInfoActivity.this);
			System.out.println("requery: " + requery);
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
			submitTask = null;
			// Unlike the other tasks, this one branches on code. On success the activity finishes
			// first and the message is toasted afterwards.
			if (code != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					UserInfoActivity.this.finish();
				}
				comFunction.toastMsg(message, UserInfoActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						UserInfoActivity.this);
			}
			if (pd.isShowing())
				pd.dismiss();
		}

	}

}
