/*
 * Checks the main page: the header for logged-in and logged-out users, the tabs that swap the
 * fragment in the `ll_bodyer` container, the home tiles and the screens they open, and the double
 * back press that leaves the app. `tab` clicks a tab and checks both the fragment and the header
 * title. `exitStatus` puts in a temporary `SecurityManager` that records the status passed to
 * `System.exit` and blocks the exit, so the test can check what happened on the way out.
 */
package com.telbetro.yinongbao_hd.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.MoreActivity;
import com.telbetro.yinongbao_hd.activity.SolutionActivity;
import com.telbetro.yinongbao_hd.activity.WebShopActivity;
import com.telbetro.yinongbao_hd.activity.ask.AskActivity;
import com.telbetro.yinongbao_hd.activity.busi.BusinessActivity;
import com.telbetro.yinongbao_hd.activity.counsel.PhoneCallActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExpertLandscapeMainActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupMainLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoLandscapeActivity;
import com.telbetro.yinongbao_hd.cache.FileManager;
import com.telbetro.yinongbao_hd.fragment.CollectFragment;
import com.telbetro.yinongbao_hd.fragment.HomePageFragment;
import com.telbetro.yinongbao_hd.fragment.NewsFragment;
import com.telbetro.yinongbao_hd.fragment.PersonFragment;
import com.telbetro.yinongbao_hd.service.DownloadService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Permission;

public class MainPageTest extends StartTestBase {
	@Test
	public void headerShowsTheUsersHospitalAndEachTabShowsItsFragment() {
		loggedIn(FARMER);
		MainPageActivity main = start(MainPageActivity.class, null);
		// A logged-in user's header shows the user's hospital and, in `tvback`, its place.
		assertEquals("寿光蔬菜微医院1", text(main, R.id.tv_header_title));
		assertEquals("山东省寿光市", text(main, R.id.tvback));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvback).getVisibility());
		assertTrue(body(main) instanceof HomePageFragment);
		tab(main, R.id.ll_main_collect, CollectFragment.class, string(R.string.txt_main_collect));
		tab(main, R.id.ll_main_person, PersonFragment.class, string(R.string.txt_main_person));
		tab(main, R.id.ll_main_set, NewsFragment.class, string(R.string.tv_main_btn_new));
		// Going back to the home tab brings back the hospital title.
		tab(main, R.id.ll_main_home, HomePageFragment.class, "寿光蔬菜微医院1");
		main.findViewById(R.id.tv_headerright).performClick();
		assertEquals(MoreActivity.class.getName(), started(next(main)));
	}

	@Test
	public void aLoggedOutUserKeepsTheAppTitleAndCollectAndPersonAskForLogin() {
		MainPageActivity main = start(MainPageActivity.class, null);
		// Without a login the header keeps the app's title and `tvback` is hidden.
		assertEquals(string(R.string.app_main), text(main, R.id.tv_header_title));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tvback).getVisibility());
		for (int tab : new int[] { R.id.ll_main_collect, R.id.ll_main_person }) {
			main.findViewById(tab).performClick();
			idle();
			assertEquals(LoginActivity.class.getName(), started(next(main)));
			// Collect and person ask for login and leave the home fragment in place.
			assertTrue(body(main) instanceof HomePageFragment);
		}
	}

	@Test
	public void backTwiceStopsDownloadsWipesTheImageCacheAndLeavesTheApp() throws Exception {
		sdCard();
		MainPageActivity main = start(MainPageActivity.class, null);
		File cached = file(FileManager.getSaveFilePath() + "123456");
		File photo = file(com.telbetro.yinongbao_hd.cache.CommonUtil.getRootFilePath() + string(R.string.app_path_image_temp) + "a.jpg");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the toast and keeps the cached file.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(string(R.string.toast_double_exit), toast());
		assertTrue(cached.exists());
		// The second back press exits with status 0, stops the download service and deletes both
		// the cached file and the temporary photo.
		assertEquals(0, exitStatus(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
		assertEquals(DownloadService.class.getName(),
				started(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()));
		assertFalse(cached.exists());
		assertFalse(photo.exists());
	}

	@Test
	public void eachHomeTileOpensItsScreen() {
		MainPageActivity main = start(MainPageActivity.class, null);
		// Each pair is a tile id and the activity it must open.
		Object[][] tiles = { { R.id.rl_main_ask, AskActivity.class }, { R.id.rl_main_exper, ExpertLandscapeMainActivity.class },
				{ R.id.rl_main_knowledge, KnowledgeLandscapeActivity.class }, { R.id.rl_main_hos, HospitalActivity.class },
				{ R.id.rl_main_pest, PestLandscapeActivity.class }, { R.id.rl_main_video, VideoLandscapeActivity.class },
				{ R.id.rl_main_pri_shop, WebShopActivity.class }, { R.id.rl_main_phone, PhoneCallActivity.class },
				{ R.id.rl_main_busi, BusinessActivity.class }, { R.id.rl_main_exhibition, ExhibitionLandscapeActivity.class },
				{ R.id.rl_main_group, GroupMainLandscapeActivity.class }, { R.id.rl_main_solu, SolutionActivity.class },
				{ R.id.rl_main_even, SolutionActivity.class } };
		for (Object[] tile : tiles) {
			main.findViewById((Integer) tile[0]).performClick();
			Intent intent = next(main);
			assertEquals(((Class<?>) tile[1]).getName(), started(intent));
			if (tile[1] == SolutionActivity.class)
				assertEquals((int) tile[0] == R.id.rl_main_solu ? 1 : 2, intent.getIntExtra("type", 0));
		}
		main.findViewById(R.id.rl_main_service).performClick();
		assertEquals("该模块正在开发中", toast());
		// The service tile only shows a toast and opens nothing.
		assertNull(next(main));
	}

	private static Fragment body(MainPageActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.ll_bodyer);
	}

	private static void tab(MainPageActivity main, int tab, Class<?> fragment, String title) {
		main.findViewById(tab).performClick();
		idle();
		// The exact fragment class is compared, not an `instanceof` check.
		assertEquals(fragment, body(main).getClass());
		assertEquals(title, text(main, R.id.tv_header_title));
	}

	/** Runs r and returns the status it passed to System.exit (which is stopped there), -1 if none. */
	@SuppressWarnings("removal")
	private static int exitStatus(Runnable r) {
		// A one-element array lets the anonymous manager record the status; it stays -1 if
		// `checkExit` is never called.
		int[] status = { -1 };
		SecurityManager before = System.getSecurityManager();
		// The empty permission checks allow everything else, including putting the old manager
		// back; only `checkExit` acts.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int s) {
				status[0] = s;
				// The status is recorded before throwing, and the throw stops `System.exit` from
				// ending the JVM.
				throw new SecurityException("System.exit(" + s + ")");
			}
		});
		try {
			r.run();
		} catch (SecurityException e) {
			// the app exits here
		} finally {
			// The earlier manager is put back even if `r` throws something other than
			// `SecurityException`.
			System.setSecurityManager(before);
		}
		return status[0];
	}
}
