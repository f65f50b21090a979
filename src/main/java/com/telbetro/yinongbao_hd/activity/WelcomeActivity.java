/*
 * Shows either a two-second splash or, on the very first launch, a three-page swipeable guide,
 * then closes itself and opens the login screen or the main page. Which one opens depends on
 * whether a "memberId" is stored in the shared preferences. onCreate first prepares the storage
 * folders, then wires the pager and the launch decision, and only then builds the pages and sets
 * the adapter. The exit to the next screen comes from one of three places: the splash task, the
 * button on the third page, or a left swipe on the last page. Each of them finishes this activity
 * before starting the next one.
 */
package com.telbetro.yinongbao_hd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动引导页
 *
 */
public class WelcomeActivity extends Activity {
	//分享Preferences
    private sPreferences iSPreferences;
	//引导页启动页切换，加载ViewPager
    private ViewPager mViewPager;
	//引导页视图组
    private List<View> views;
	//当前页数
    private int currPgae = 0;
    /**
     * X coordinate of the most recent ACTION_DOWN on the pager; later move events measure how far
     * left the finger has travelled from it.
     */
    private int lastX = 0;
    /**
     * Non-null only while the splash delay is running, so Launch cannot start a second delay.
     */
    private LauncherTask launcherTask;
    private LinearLayout ll_vp_bottom;

	/**
	 * initBodyer must run before initData, because initData sets the adapter on the pager that
	 * initBodyer looks up. initBodyer may also start LauncherTask, whose onPreExecute hides the
	 * pager and the bottom bar it just found.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
        iSPreferences = new sPreferences(this);
        setDataBase();
		initBodyer();
		initData();
	}

    /**
     * 创建数据库，图片缓存路径
     */
    @SuppressLint("SdCardPath") private void setDataBase() {
		//local sdcard is exist or not
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // If external storage is not mounted, no folders are created and only a toast is
            // shown.
            comFunction.toastMsg(getString(R.string.err_nosdcard_for_save), this);
        } else {
            String imgfolder = CommonUtil.getRootFilePath() + this.getString(R.string.app_tmp_path);
            String imfolder = CommonUtil.getRootFilePath() + this.getString(R.string.app_tmp_img_path);
            String tempfolder = CommonUtil.getRootFilePath() + this.getString(R.string.app_path_image_temp);
            // Unlike the three folders above, the database path is used exactly as the resource
            // gives it, without the root prefix.
            String dbfolder = this.getString(R.string.app_path_db);
            comFunction.mkFilePath(imgfolder);
            comFunction.mkFilePath(imfolder);
            comFunction.mkFilePath(tempfolder);
            comFunction.mkFilePath(dbfolder);
        }
    }

    /**
     * 初始化ViewPage，添加视图和数据适配器
     */
    @SuppressLint("InflateParams") private void initData() {
        // Builds the pages in order: two full-screen stretched images and an inflated third layout
        // with a jump button. getCount therefore reports 3, and the last index is 2.
        views = new ArrayList<View>();
		// add image
        ImageView view_first = new ImageView(this);
        view_first.setScaleType(ScaleType.FIT_XY);
		// add bitmap
        Bitmap firstBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_welcome_first);
        view_first.setImageBitmap(firstBitmap);
        views.add(view_first);

        ImageView view_second = new ImageView(this);
        view_second.setScaleType(ScaleType.FIT_XY);
        Bitmap secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_welcome_second);
        view_second.setImageBitmap(secondBitmap);

        views.add(view_second);
        View view_third = getLayoutInflater().inflate(R.layout.view_welcome_third, null);
        Button btn_jump = (Button) view_third.findViewById(R.id.btn_jump);
        btn_jump.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
				// jump activity
                WelcomeActivity.this.finish();
                // An empty or blank memberId means nobody is logged in, so login opens; otherwise
                // the main page opens.
                if (comFunction.isNullorSpace(iSPreferences.getSp().getString("memberId", "")))
                    new IntentToOther(
                            WelcomeActivity.this , LoginActivity.class, null);
                else
                    new IntentToOther(WelcomeActivity.this , MainPageActivity.class, null);
            }
        });
        views.add(view_third);
		// set adapter
        mViewPager.setAdapter(new MyAdapter());
    }

    /**
	 * init body views
	 */
	private void initBodyer() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager_welcome);
        ll_vp_bottom = (LinearLayout) findViewById(R.id.ll_vp_bottom);
        // The "first" flag defaults to true, so a fresh install shows the guide and then stores
        // false. Every later start skips the guide and runs the timed splash instead.
        if (iSPreferences.getSp().getBoolean("first", true)) {
            iSPreferences.updateSp("first", false);
        } else {
            Launch();
        }
        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override public void onPageSelected(int position) {
                // Tracks the visible page so the touch handler knows when the user is on the last
                // page.
                currPgae = position;
            }

            @Override public void onPageScrollStateChanged(int arg0) {
            }
        });
        mViewPager.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Fires on a leftward drag of more than 100 px while the last page is
                        // shown. For example, down at x=500 and a move to x=390 gives 110, which
                        // is over 100. The isFinishing check stops the later move events of the
                        // same drag from opening the next screen again.
                        if (lastX - event.getX() > 100 && currPgae == views.size() - 1 && !isFinishing()) {
                            finish();
                            if (comFunction.isNullorSpace(iSPreferences.getSp().getString("memberId", "")))
                                new IntentToOther(
                                        WelcomeActivity.this, LoginActivity.class, null);
                            else
                                new IntentToOther(
                                        WelcomeActivity.this, MainPageActivity.class, null);
                        }
                    default:
                        break;
                }
                // Returning false leaves the event to the ViewPager, so normal page swiping still
                // works.
                return false;
            }
        });
	}

    private void Launch() {
        if (launcherTask == null) {
            launcherTask = new LauncherTask();
            launcherTask.execute();
        }
    }

    /**
     * Hides the guide, waits 2000 ms off the UI thread, then on the UI thread finishes and routes
     * to login or the main page using the same memberId test.
     */
    private class LauncherTask extends AsyncTask<Void, Void, Void> {

        @Override protected void onPreExecute() {
            super.onPreExecute();
            mViewPager.setVisibility(View.GONE);
            ll_vp_bottom.setVisibility(View.GONE);
        }

        @Override protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupted sleep only shortens the wait; navigation still happens in
                // onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            launcherTask = null;
            WelcomeActivity.this.finish();
            if (comFunction.isNullorSpace(iSPreferences.getSp().getString("memberId", "")))
                new IntentToOther(
                        WelcomeActivity.this, LoginActivity.class, null);
            else
                new IntentToOther(WelcomeActivity.this, MainPageActivity.class, null);
        }

    }

	/**
	 * adapter of ViewPage
	 *
	 */
	public class MyAdapter extends PagerAdapter {

		/**
		 * destroy item
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);

		}

		/**
		 * Returns the base position result, so the pages are not moved or removed when the data
		 * set changes.
		 */
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * Attaches the prebuilt view for the position and returns that same view as the page key,
		 * which isViewFromObject then matches by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
