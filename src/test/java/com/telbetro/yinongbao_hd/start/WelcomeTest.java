/*
 * Tests of WelcomeActivity's two paths. On a first run it shows a three-page guide and creates the
 * temporary folders under the root file path; leaving the last page, by the jump button or by
 * swiping past it, finishes the activity and starts LoginActivity exactly once. When the "first"
 * preference is false and a user is logged in, the guide and its bottom bar are hidden, and the
 * activity finishes and starts MainPageActivity.
 */
package com.telbetro.yinongbao_hd.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.WelcomeActivity;
import com.telbetro.yinongbao_hd.cache.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class WelcomeTest extends StartTestBase {
	@Test
	public void firstRunShowsTheGuideCreatesTheFoldersAndTheLastPageOpensLogin() {
		sdCard();
		WelcomeActivity welcome = start(WelcomeActivity.class, null);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager_welcome);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		// All three folders must exist as directories once the activity has started on mounted
		// storage.
		for (int path : new int[] { R.string.app_tmp_path, R.string.app_tmp_img_path, R.string.app_path_image_temp })
			assertTrue(new File(CommonUtil.getRootFilePath() + string(path)).isDirectory());
		// Jumping straight to the last page (index 2) without animation, then idling, puts the
		// pager where the jump button and the swipe are tested.
		pager.setCurrentItem(2, false);
		idle();
		welcome.findViewById(R.id.btn_jump).performClick();
		assertTrue(welcome.isFinishing());
		assertEquals(LoginActivity.class.getName(), started(next(welcome)));
	}

	@Test
	public void swipingPastTheLastPageLeadsOnOnce() {
		WelcomeActivity welcome = start(WelcomeActivity.class, null);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager_welcome);
		pager.setCurrentItem(2, false);
		idle();
		// One gesture at y=100: down at x=300, then moves to 180 and 60, a 240-pixel drag to the
		// left past the last page.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 100, 0));
		assertTrue(welcome.isFinishing());
		assertEquals(LoginActivity.class.getName(), started(next(welcome)));
		// A second lookup is null, so the swipe started LoginActivity only once.
		assertNull(next(welcome));
	}

	@Test
	public void laterRunsShowTheSplashThenTheMainPageForALoggedInUser() {
		loggedIn(FARMER);
		// commit writes synchronously, so the activity sees "first" as false when it is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("ynbao_hd", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
		WelcomeActivity welcome = start(WelcomeActivity.class, null);
		assertEquals(View.GONE, welcome.findViewById(R.id.viewpager_welcome).getVisibility());
		assertEquals(View.GONE, welcome.findViewById(R.id.ll_vp_bottom).getVisibility());
		assertTrue(welcome.isFinishing());
		assertEquals(MainPageActivity.class.getName(), started(next(welcome)));
	}
}
