/*
 * Settings screen. Two toggles persist "messagepush" and "offline" in shared preferences. Three
 * layout-bound click handlers clear the image, shop or video cache after a confirm dialog, and a
 * text item checks for a new version. Clearing and version checking each run as an AsyncTask held
 * in a field, so only one of each runs at a time. Both share one ProgressDialog, and each task
 * sets its message before showing it. A found update opens DialogUpdateVersion, whose confirm
 * button hands the download URL to DownloadService.
 */
package com.telbetro.yinongbao_hd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.FileManager;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.service.DownloadService;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.view.DialogUpdateVersion;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置：清除缓存、消息推送、离线、检查更新
 */
public class MoreActivity extends Activity {
	/**
	 * These values are passed to ClearTask to select which cache it clears.
	 */
	private static final int CLEAR_IMAGE = 0;
	private static final int CLEAR_SHOP = 1;
	private static final int CLEAR_VIDEO = 2;

	private RelativeLayout rl_back;
	private TextView tv_title;
	private ToggleButton togbtn_messagepush;
	private ToggleButton togbtn_offline;
	private TextView txt_update;
	private sPreferences iSPreferences;
	private ProgressDialog pd;
	private ClearTask clearTask;
	private UpdateVersionTask updateVersionTask;
	private DialogUpdateVersion dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		iSPreferences = new sPreferences(this);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		initHeader();
		initBodyer();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_setting));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBodyer() {
		togbtn_messagepush = (ToggleButton) findViewById(R.id.togbtn_messagepush);
		togbtn_offline = (ToggleButton) findViewById(R.id.togbtn_offline);
		txt_update = (TextView) findViewById(R.id.txt_setting_update);
		// When nothing has been saved yet, push defaults to on and offline to off.
		togbtn_messagepush.setChecked(iSPreferences.getSp().getBoolean("messagepush", true));
		togbtn_offline.setChecked(iSPreferences.getSp().getBoolean("offline", false));
		// Each toggle writes its new state as soon as it changes; there is no separate save step.
		togbtn_messagepush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				iSPreferences.updateSp("messagepush", isChecked);
			}
		});
		togbtn_offline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				iSPreferences.updateSp("offline", isChecked);
			}
		});
		txt_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateVersion();
			}
		});
	}

	// 布局中 android:onClick 调用
	public void clearImageCache(View v) {
		confirmClear(CLEAR_IMAGE, R.string.txt_setting_clsimg);
	}

	public void clearShopCache(View v) {
		confirmClear(CLEAR_SHOP, R.string.txt_setting_clsshops);
	}

	public void clearVideoCache(View v) {
		// Clearing videos is refused while DownloadService.IS_DOWNING is set, because the task
		// deletes video files and the video table.
		if (DownloadService.IS_DOWNING) {
			comFunction.toastMsg(getString(R.string.toast_video_downing), this);
		} else {
			confirmClear(CLEAR_VIDEO, R.string.txt_setting_clsvideo);
		}
	}

	private void confirmClear(final int type, int titleId) {
		new AlertDialog.Builder(this)
				.setTitle(getString(titleId))
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A confirm tapped while a ClearTask is still running is ignored;
						// clearTask is cleared again in onPostExecute.
						if (clearTask == null) {
							clearTask = new ClearTask();
							clearTask.execute(type);
						}
					}
				})
				.setNegativeButton(getString(R.string.dialog_btn_cancle), null)
				.show();
	}

	/**
	 * Deletes only the plain files directly inside dir and leaves subdirectories. A missing or
	 * unreadable dir gives null from listFiles and is skipped.
	 */
	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	private class ClearTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * Set in doInBackground so that onPostExecute knows which in-memory cleanup to perform.
		 */
		private int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getString(R.string.pd_data_del));
			pd.show();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			type = params[0];
			// Disk work happens here. CLEAR_SHOP has no disk step and only acts in onPostExecute.
			if (type == CLEAR_IMAGE) {
				deleteFiles(new File(FileManager.getSaveFilePath()));
			} else if (type == CLEAR_VIDEO) {
				deleteFiles(new File(CommonUtil.getRootFilePath() + getString(R.string.app_path_video)));
				SQLiteDatabase db = comFunction.dbOpen(MoreActivity.this);
				try {
					db.delete("video", null, null);
				} catch (Exception e) {
					// 还没有下载过视频时没有video表
				} finally {
					// The database is closed in finally whether the delete succeeds or throws.
					db.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			clearTask = null;
			if (type == CLEAR_IMAGE) {
				// After the files are gone, the in-memory image cache is emptied through a new
				// ImageLoader on the UI thread.
				new ImageLoader(MoreActivity.this).getMemoryCache().getCache().clear();
			} else if (type == CLEAR_SHOP) {
				// The WebView cache is shared by the app's WebViews, so a temporary one created on
				// the UI thread can clear it. clearCache(true) also removes disk files, and the
				// view is destroyed right after.
				WebView webView = new WebView(MoreActivity.this);
				webView.clearCache(true);
				webView.destroy();
			}
			// The dialog is dismissed for every type, including CLEAR_SHOP.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	// 检查更新，与首页启动时相同
	private void updateVersion() {
		if (comFunction.isWiFi_3G(this)) {
			if (updateVersionTask == null) {
				updateVersionTask = new UpdateVersionTask();
				updateVersionTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class UpdateVersionTask extends AsyncTask<Void, Void, Void> {
		private String message;
		private String code;
		private List<NameValuePair> paramsList;
		private String version, content, downloadUrl;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getString(R.string.pd_vsion_check));
			pd.show();
			String versionCode = "";
			try {
				// The installed versionCode is sent as "codeId". If the package lookup fails, the
				// empty initial value is sent instead.
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("codeId", versionCode));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("version_hd_update", paramsList, MoreActivity.this);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// Version details are read only for a success code; other codes keep just the
					// message for a toast.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONObject jobj_data = jobj.getJSONObject("data");
						version = jobj_data.getString("version");
						content = jobj_data.getString("content");
						downloadUrl = jobj_data.getString("downloadUrl");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Resetting message turns any parse failure, including missing version fields,
					// into the network toast.
					message = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateVersionTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The dialog title fills $number$ with the returned version string.
					initDialog(downloadUrl, getString(R.string.dialog_update_version_title)
							.replace("$number$", version), content);
				} else {
					comFunction.toastMsg(message, MoreActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), MoreActivity.this);
			}
		}
	}

	private void initDialog(final String url, String title, String content) {
		dialog = new DialogUpdateVersion(this, R.style.dialog, title, content);
		dialog.setSumbitClick(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is closed before the download starts. The APK goes through
				// DownloadService as a VideoDownUnit with id "-1", the APK notification title and
				// the update URL, passed in the "video" extra.
				dialog.dismiss();
				Intent intent = new Intent(MoreActivity.this, DownloadService.class);
				VideoDownUnit downUnit = new VideoDownUnit();
				downUnit.setId("-1");
				downUnit.setTitle(getString(R.string.label_notification_apk_title));
				downUnit.setUrl(url);
				intent.putExtra("video", downUnit);
				startService(intent);
				comFunction.toastMsg(getString(R.string.pd_vsion_updata), MoreActivity.this);
			}
		});
		dialog.show();
	}
}
