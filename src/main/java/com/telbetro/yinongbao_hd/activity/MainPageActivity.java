/*
 * Main screen with four bottom tabs that swap fragments in one container. On start it creates
 * working folders on external storage and copies a bundled database there if it is missing, then
 * builds the header and tabs. It also starts two background requests: a version check that may
 * offer an update download, and a lookup that replaces the home title. The collect and person tabs
 * need a stored memberId and send the user to login without one. Pressing back twice quickly stops
 * the download service, clears two cache folders and ends the process.
 */
package com.telbetro.yinongbao_hd.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.fragment.CollectFragment;
import com.telbetro.yinongbao_hd.fragment.HomePageFragment;
import com.telbetro.yinongbao_hd.fragment.NewsFragment;
import com.telbetro.yinongbao_hd.fragment.PersonFragment;
import com.telbetro.yinongbao_hd.service.DownloadService;
import com.telbetro.yinongbao_hd.unit.AppVersionUnit;
import com.telbetro.yinongbao_hd.unit.HomeBusi;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.view.DialogUpdateVersion;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainPageActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; compared against
	 * LENG_EXIT in onKeyDown.
	 */
	private long time = 0;
	private boolean click = false;
	/**
	 * Set true only while the home tab is selected, false for the other three.
	 */
	private boolean able = false;
	private int LENG_EXIT = 1500;
	private FragmentManager fragmentManager;
	FragmentTransaction transaction;

	// 声明4个fragment
	private HomePageFragment homePageFragment;
	private CollectFragment collectFragment;
	private PersonFragment personFragment;
	private NewsFragment newsFragment;

	/**
	 * Header text for the home tab: the app_main string at first, replaced by the server's title
	 * once GetBottomTask succeeds, so later returns to the home tab show that title.
	 */
	private String name;

	private LinearLayout ll_main_home;
	private LinearLayout ll_main_collect;
	private LinearLayout ll_main_person;
	private LinearLayout ll_main_set;
	private TextView tv_title;
	private TextView tv_back;
	private TextView tv_headerright;

	private UpdateVersionTask updateVersionTask;
	private DialogUpdateVersion dialog;
	private AppVersionUnit unit;
	private String versionCode;
    private sPreferences iSPreferences;
    private HomeBusi homeBusi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
      /*
      SD卡上新建文件，存储图片和安装包use
      如果不存在sqlite3,就从res/raw目录复制数据库文件至SD卡相对应目录
      */
         iSPreferences=new sPreferences(this);
         // The database copy runs synchronously on the UI thread before any view is set up. The
         // home tab is selected inside initBodyer, so both network tasks start after the first
         // fragment is committed.
         setDataBase();
		initData();
		initBodyer();
		updateVersion();
        new GetBottomTask().execute();
	}

    private void setDataBase(){
        // Without mounted external storage only a toast is shown, and no folders or database copy
        // are made.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            comFunction.toastMsg(getString(R.string.err_nosdcard_for_save),MainPageActivity.this);
        }else{

            String imgfolder=CommonUtil.getRootFilePath()+getString(R.string.app_tmp_path);
            String imfolder=CommonUtil.getRootFilePath()+getString(R.string.app_tmp_img_path);
            String tempfolder=CommonUtil.getRootFilePath()+getString(R.string.app_path_image_temp);
            // Unlike the three folders above, the database folder is used as the resource gives
            // it, without the root path in front.
            String dbfolder=getString(R.string.app_path_db);

            comFunction.mkFilePath(imgfolder);
            comFunction.mkFilePath(imfolder);

            comFunction.mkFilePath(tempfolder);
            comFunction.mkFilePath(dbfolder);


            // The file name is appended directly, so the app_path_db string must end with a path
            // separator for the file to land inside that folder.
            String dbpath=dbfolder+"ynbao.db";

            File file=new File(dbpath);
            // The copy happens only when the file is absent, so an existing database is never
            // overwritten with the bundled one.
            if (!file.exists()) {
                try {
                    InputStream is = getResources().openRawResource(R.raw.ynbao);
                    FileOutputStream fos = new FileOutputStream(dbpath);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    // read returns the number of bytes filled, up to 1024, and -1 at end of
                    // stream; only that many bytes are written each pass.
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    //关闭流
                    fos.close();
                    is.close();
                }catch(Exception e){
                    e.printStackTrace();
                    // Removing the partial file means the next launch sees it missing and tries
                    // the copy again.
                    file.delete();// 不留下复制了一半的数据库
                }
            }
        }

    }

	// 页面销毁后不再显示新版本对话框
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so no update dialog is shown on a destroyed
		// activity.
		if (updateVersionTask != null)
			updateVersionTask.cancel(true);
	}

	private void updateVersion() {
		// Without a network the check is skipped and only a toast appears. The null test keeps at
		// most one task per activity instance.
		if (comFunction.isWiFi_3G(this)) {
			if (updateVersionTask == null) {
				updateVersionTask = new UpdateVersionTask();
				// The thread-pool executor lets this run in parallel with GetBottomTask, which
				// uses the default serial execute.
				updateVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					getApplicationContext());
		}
	}

	private void initData() {
		name = getString(R.string.app_main);
	}

	private void initBodyer() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_back.setVisibility(View.INVISIBLE);
		Drawable nav_up = getResources().getDrawable(
				R.drawable.main_map);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its minimum size first.
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		tv_back.setCompoundDrawables(nav_up, null, null, null);
		tv_headerright = (TextView) findViewById(R.id.tv_headerright);
		tv_headerright.setVisibility(View.VISIBLE);
		tv_headerright.setText(getString(R.string.txt_main_set));
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		ll_main_home = (LinearLayout) findViewById(R.id.ll_main_home);
		ll_main_collect = (LinearLayout) findViewById(R.id.ll_main_collect);
		ll_main_person = (LinearLayout) findViewById(R.id.ll_main_person);
		ll_main_set = (LinearLayout) findViewById(R.id.ll_main_set);

		tv_headerright.setOnClickListener(this);
		ll_main_home.setOnClickListener(this);
		ll_main_collect.setOnClickListener(this);
		ll_main_person.setOnClickListener(this);
		ll_main_set.setOnClickListener(this);

        // Goes through onClick to setTabSelection(0), so the home fragment is in place before any
        // user input.
        ll_main_home.performClick(); // 模拟首页点击事件
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_main_home:
			setTabSelection(0);
			break;
		case R.id.ll_main_collect:
			// When not logged in, checklogin has already opened the login screen, and the current
			// tab stays as it is.
			if(checklogin()){
                setTabSelection(1);
            }
			break;
		case R.id.ll_main_set:
			// The "set" tab maps to index 3, which shows the news fragment.
			setTabSelection(3);
			break;
		case R.id.ll_main_person:
            if(checklogin()){
                setTabSelection(2);
            }
			break;
		case R.id.tv_headerright:
			new IntentToOther(this, MoreActivity.class, null);
			break;
		}
	}

    private boolean checklogin(){
        boolean bl=true;
        // A null or blank memberId counts as logged out.
        if(comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))){
            new IntentToOther(this, LoginActivity.class,null);
            bl=false;
        }
        return bl;
    }

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。0表示首页，1表示收藏，2表示个人，3表示资讯。
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		switch (index) {
		case 0: {
			tv_title.setText(name);
			able = true;
			ll_main_home
					.setBackgroundResource(R.drawable.icon_tab_focus);
			ll_main_collect.setBackgroundResource(0);
			ll_main_person.setBackgroundResource(0);
			ll_main_set.setBackgroundResource(0);
			// Each fragment is created on first use and reused afterwards, so switching tabs keeps
			// the same instance.
			if (homePageFragment == null) {
				homePageFragment = new HomePageFragment();
			}
			transaction.replace(R.id.ll_bodyer, homePageFragment);
			break;
		}
		case 1: {
			tv_title.setText(getString(R.string.txt_main_collect));
			able = false;
			ll_main_collect
					.setBackgroundResource(R.drawable.icon_tab_focus);
			ll_main_home.setBackgroundResource(0);
			ll_main_person.setBackgroundResource(0);
			ll_main_set.setBackgroundResource(0);
			if (collectFragment == null) {
				collectFragment = new CollectFragment();
			}
			transaction.replace(R.id.ll_bodyer, collectFragment);
			break;
		}
		case 2: {
			tv_title.setText(getString(R.string.txt_main_person));
			able = false;
			ll_main_person
					.setBackgroundResource(R.drawable.icon_tab_focus);
			ll_main_home.setBackgroundResource(0);
			ll_main_collect.setBackgroundResource(0);
			ll_main_set.setBackgroundResource(0);
			if (personFragment == null) {
				personFragment = new PersonFragment();
			}
			transaction.replace(R.id.ll_bodyer, personFragment);
			break;
		}
		case 3: {
			tv_title.setText(getString(R.string.tv_main_btn_new));
			able = false;
			ll_main_set
					.setBackgroundResource(R.drawable.icon_tab_focus);
			ll_main_home.setBackgroundResource(0);
			ll_main_collect.setBackgroundResource(0);
			ll_main_person.setBackgroundResource(0);
			if (newsFragment == null) {
				newsFragment = new NewsFragment();
			}
			transaction.replace(R.id.ll_bodyer, newsFragment);
			break;
		}
		}
		// Every switch, even to the already selected tab, adds a back-stack entry.
		// commitAllowingStateLoss avoids the exception a plain commit throws after the state is
		// saved.
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	private class UpdateVersionTask extends AsyncTask<Void, Void, Void> {

		private String message;
		private String code;
		private List<NameValuePair> paramsList;
		private JSONObject jobj;
		private JSONObject jobj_data;

		@Override
		protected void onPreExecute() {
			message = null;
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so versionCode is filled in before it
			// is sent as codeId.
			getVsion();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("codeId", versionCode));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer(
					"version_hd_update", paramsList,
					MainPageActivity.this);
			// Any failure, including a null response or a missing key, ends here with message
			// null, and onPostExecute shows the network toast. unit is an activity field, so
			// success overwrites it.
			try {
				jobj = new JSONObject(requery);
				if (jobj != null) {
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jobj_data = new JSONObject(jobj.getString("data"));
						if (jobj_data != null) {
							unit = new AppVersionUnit();
							unit.setVersion(jobj_data.getString("version"));
							unit.setContent(jobj_data.getString("content"));
							unit.setDownloadUrl(jobj_data
									.getString("downloadUrl"));
							unit.setTime(jobj_data.getString("time"));
						}
					}
				}
			} catch (Exception e) {
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (null != message) {
				// A reply with a message but a non-success code is ignored without any notice.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The "$number$" placeholder in the title resource is replaced with the
					// server's version string.
					initDialog(unit.getDownloadUrl(), getString(
							R.string.dialog_update_version_title).replace(
							"$number$", unit.getVersion()), unit.getContent());
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						getApplicationContext());
			}
		}
	}

	private void getVsion() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			// Reads the installed versionCode of this app's own package, which is then sent as a
			// string.
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionCode = packInfo.versionCode + "";
	}

	private void initDialog(final String url, String title, String content) {
		dialog = new DialogUpdateVersion(MainPageActivity.this,
				R.style.dialog, title, content);
		dialog.setSumbitClick(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is closed before the download service is started with the server's
				// URL.
				dialog.dismiss();
				downloadApk(url);
			}
		});
		dialog.show();
	}

	private void downloadApk(String path) {
		Intent intent = new Intent(this, DownloadService.class);
		Bundle extras = new Bundle();
		VideoDownUnit downUnit = new VideoDownUnit();
		// The APK is sent as a VideoDownUnit under the "video" extra, the same key DownloadService
		// reads for other downloads.
		downUnit.setId("-1");
		downUnit.setTitle(getString(R.string.label_notification_apk_title));
		downUnit.setUrl(path);
		extras.putSerializable("video", downUnit);
		intent.putExtras(extras);
		this.startService(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				// Example: a press at 10000 ms shows the toast; a second at 11200 ms is 1200 ≤
				// 1500 and exits; a second at 11600 ms is 1600 > 1500, so the toast shows again
				// and the window restarts.
				if ((System.currentTimeMillis() - time) > LENG_EXIT) {
					Toast.makeText(
							this,
							getResources().getString(R.string.toast_double_exit),
							Toast.LENGTH_SHORT).show();
					time = System.currentTimeMillis();
				} else {
					Intent intent = new Intent(this, DownloadService.class);
					stopService(intent);
                    /*
                    清楚sd卡缓存图片文件
                     */
                    File file=new File(CommonUtil.getRootFilePath()+"com.ynbao_hd/files");
                      if(file.exists()){
                          // Only the direct children of the folder are deleted.
                          for(File file_child:file.listFiles()){
                              file_child.delete();
                          }
                      }

                    File file_photo=new File(CommonUtil.getRootFilePath()+getString(R.string.app_path_image_temp));
                    if(file_photo.exists()){
                        for(File file_child:file_photo.listFiles()){
                            file_child.delete();
                        }
                    }

					// Ends the whole process, not just this activity, after the download service
					// is told to stop.
					System.exit(0);
				}
				// Back presses return false on both paths.
				return false;
			}

		}
		return false;
	}

    private class GetBottomTask extends AsyncTask<Void,Void,Void>{
        private String message;
        private String code;
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private JSONObject jobj_data;
        private String title;
        private String position;
        @Override
        protected void onPreExecute() {
            message = null;
            super.onPreExecute();
            paramsList = new ArrayList<NameValuePair>();
            // userId is the stored memberId, which may be empty if the user has not logged in.
            paramsList.add(new BasicNameValuePair("userId",iSPreferences.getStringValues("memberId")));
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String requery = comFunction.getDataFromServer("GetIndexMpubName", paramsList,
                    MainPageActivity.this);
            Log.i("logo", "==>" + requery);
            // A null response or bad JSON leaves message null, and onPostExecute then changes
            // nothing and shows no toast.
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                        if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                             jobj_data=new JSONObject(jobj.getString("data"));
                               if(jobj_data!=null){
                                   title=jobj_data.getString("title");
                                   position=jobj_data.getString("position");
                               }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (null != message) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // On success the server title becomes the home header, and the left header
                    // item, hidden in initBodyer, appears with the position text.
                    name=title;
                    tv_title.setText(name);
                    tv_back.setVisibility(View.VISIBLE);
                    tv_back.setText(position);

                }else{
                    click=false;
                }
            }
        }
    }

}
