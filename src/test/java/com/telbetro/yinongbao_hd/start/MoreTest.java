/*
 * Robolectric tests of MoreActivity's settings screen: clearing the image and video caches through
 * a confirmation dialog, refusing to clear videos while a download runs, and keeping the two
 * toggles in the "ynbao_hd" shared preferences. Each test starts the activity and works it through
 * the views on screen. The clearing test first plants an image file, a memory-cache bitmap, a
 * video file and a database row pointing at that file, so each assertion proves something was
 * removed rather than never present. The clear helper ties a tap on a row to the dialog that row
 * opens.
 */
package com.telbetro.yinongbao_hd.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.ToggleButton;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MoreActivity;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.FileManager;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.service.DownloadService;
import com.telbetro.yinongbao_hd.widget.comFunction;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class MoreTest extends StartTestBase {
	@Test
	public void clearingTheCachesDeletesTheCachedImagesAndVideos() throws Exception {
		// External storage is reported mounted before any cache file is written under the storage
		// paths.
		sdCard();
		File image = file(FileManager.getSaveFilePath() + "123456");
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
		// A 1x1 bitmap gives the memory cache one entry, so the later emptiness check shows the
		// clear removed it rather than finding a cache that was never filled.
		loader.getMemoryCache().put("http://127.0.0.1:18086/files/photo1.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		File video = file(CommonUtil.getRootFilePath() + string(R.string.app_path_video) + "v.mp4");
		SQLiteDatabase db = comFunction.dbOpen(RuntimeEnvironment.getApplication());
		// The table is created only if missing, so the insert also works on a fresh database.
		db.execSQL("CREATE TABLE IF NOT EXISTS video (id integer primary key autoincrement, title varchar(100), url varchar(1000),imageUrl varchar(400), size long)");
		// The row's url is the planted video file's path, and clearing videos is expected to
		// delete both the file and this row.
		db.execSQL("insert into video (title, url, imageUrl, size) values ('黄瓜霜霉病防治', ?, '', '1.00MB')", new Object[] { video.getPath() });
		db.close();

		MoreActivity more = start(MoreActivity.class, null);
		clear(more, R.string.txt_setting_clsimg);
		assertFalse(image.exists());
		assertTrue(loader.getMemoryCache().getCache().isEmpty());
		clear(more, R.string.txt_setting_clsvideo);
		assertFalse(video.exists());
		db = comFunction.dbOpen(RuntimeEnvironment.getApplication());
		// The cursor is closed by try-with-resources before the database is closed after it.
		try (Cursor c = db.rawQuery("select * from video", null)) {
			assertEquals(0, c.getCount());
		}
		db.close();
		// For the shops row the only check is that the latest dialog is no longer showing once the
		// positive button has been pressed.
		clear(more, R.string.txt_setting_clsshops);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theVideoCacheIsKeptWhileAVideoDownloads() {
		MoreActivity more = start(MoreActivity.class, null);
		// IS_DOWNING is a static flag, so it is reset in finally; otherwise it would stay true for
		// later tests in the same JVM even when an assertion fails.
		DownloadService.IS_DOWNING = true;
		try {
			// With a download running, the tap is expected to give the toast_video_downing toast
			// instead of clearing.
			tapText(more.getWindow().getDecorView(), string(R.string.txt_setting_clsvideo));
			assertEquals(string(R.string.toast_video_downing), toast());
		} finally {
			DownloadService.IS_DOWNING = false;
		}
	}

	@Test
	public void theTogglesKeepTheirSetting() {
		MoreActivity more = start(MoreActivity.class, null);
		ToggleButton push = (ToggleButton) more.findViewById(R.id.togbtn_messagepush);
		ToggleButton offline = (ToggleButton) more.findViewById(R.id.togbtn_offline);
		// On a fresh preference file, push starts checked and offline starts unchecked.
		assertTrue(push.isChecked());
		assertFalse(offline.isChecked());
		push.performClick();
		offline.performClick();
		// The getBoolean defaults are the opposite of the expected values, so these assertions
		// fail if a click never wrote its key.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ynbao_hd", Context.MODE_PRIVATE);
		assertFalse(sp.getBoolean("messagepush", true));
		assertTrue(sp.getBoolean("offline", false));
		// A second instance, reading the same preferences, must show both flipped states.
		MoreActivity again = start(MoreActivity.class, null);
		assertFalse(((ToggleButton) again.findViewById(R.id.togbtn_messagepush)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.togbtn_offline)).isChecked());
	}

	/** Taps the row, confirms in the dialog and lets the clearing run. */
	private static void clear(MoreActivity more, int row) {
		tapText(more.getWindow().getDecorView(), string(row));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The title must equal the row text, which ties this dialog to the row just tapped and not
		// to the one left over from an earlier clear.
		assertEquals(string(row), shadowTitle(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The title is read through the Robolectric shadow because AlertDialog has no public getter
	 * for it.
	 */
	private static String shadowTitle(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
	}
}
