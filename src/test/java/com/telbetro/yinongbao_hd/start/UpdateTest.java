/*
 * Tests of the app's update check against the stub server. When the server lists a newer release,
 * the main page and the settings row both show DialogUpdateVersion titled "发现新版本 2.0". Accepting
 * the dialog starts DownloadService with a VideoDownUnit that carries the apk url. The first test
 * then builds the service itself and pumps the main looper, reading notification text until an
 * install intent appears. The other tests change the server's app_version table in place, or
 * destroy the activity before the answer arrives, and expect no update dialog.
 */
package com.telbetro.yinongbao_hd.start;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.MoreActivity;
import com.telbetro.yinongbao_hd.service.DownloadService;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.view.DialogUpdateVersion;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

public class UpdateTest extends StartTestBase {
	/**
	 * Expected release notes, compared exactly with tv_content, including the newlines.
	 */
	private static final String NOTES = "1. 首页新增农技服务入口；\n2. 视频支持离线下载；\n3. 修复已知问题。";

	@Test
	public void aNewerVersionShowsTheDialogAndUpdateDownloadsItWithProgress() throws Exception {
		sdCard();
		Application app = RuntimeEnvironment.getApplication();
		start(MainPageActivity.class, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本 2.0", text(dialog, R.id.tv_title));
		assertEquals(NOTES, text(dialog, R.id.tv_content));
		dialog.findViewById(R.id.btn_submit).performClick();
		assertFalse(dialog.isShowing());
		Intent service = shadowOf(app).getNextStartedService();
		VideoDownUnit unit = (VideoDownUnit) service.getSerializableExtra("video");
		// The apk request travels in the "video" extra as a VideoDownUnit, here with id "-1" and a
		// url on the local stub server.
		assertEquals("-1", unit.getId());
		assertEquals("http://127.0.0.1:18086/files/yinongbao_hd_2.0.apk", unit.getUrl());

		// Android runs the service; follow its notification until it hands the file to the installer
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		// The manager's shadow lists the notifications the service posts while it downloads.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper looper = shadowOf(getMainLooper());
		String progress = null;
		Intent install = null;
		// Up to 2000 rounds: run one queued main-looper task if there is one, otherwise sleep 5 ms
		// so background work can advance. With only sleeps that is about 10 seconds before giving
		// up.
		for (int i = 0; i < 2000 && install == null; i++) {
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
			// Each notification's RemoteViews is inflated to read n_text. progress keeps the last
			// text seen because the notification is gone by the time the install intent appears.
			for (Notification n : shadowOf(nm).getAllNotifications())
				progress = ((TextView) n.contentView.apply(app, null).findViewById(R.id.n_text)).getText().toString();
			install = startedActivity();
		}
		assertNotNull(progress);
		// The pattern accepts 1% to 99% followed by a space. "当前进度：42% " matches, while "0%" and
		// "100%" do not, so an intermediate state must have been observed.
		assertTrue(progress, progress.matches("当前进度：[1-9][0-9]?% "));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The stub server's apk file is read relative to the working directory and must equal,
		// byte for byte, the file the install intent points at.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/yinongbao_hd_2.0.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(string(R.string.label_notification_apk_title) + string(R.string.label_notification_finish), toast());
	}

	@Test
	public void settingsCheckForUpdateShowsTheNewVersion() {
		MoreActivity more = start(MoreActivity.class, null);
		// idle lets the version check's answer be handled before the dialog is looked up.
		more.findViewById(R.id.txt_setting_update).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogUpdateVersion);
		assertEquals("发现新版本 2.0", text(dialog, R.id.tv_title));
		dialog.findViewById(R.id.btn_submit).performClick();
		assertEquals(DownloadService.class.getName(),
				started(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
		// Accepting from settings also shows the pd_vsion_updata toast.
		assertEquals(string(R.string.pd_vsion_updata), toast());
	}

	@Test
	public void withNoNewerVersionThereIsNoDialog() {
		// The table is modified in place; the test expects these removals to change what the
		// server answers. Iterating backwards keeps removal from shifting rows not yet visited.
		JSONArray versions = StubServer.ensureStarted().table("app_version");
		for (int i = versions.length() - 1; i >= 0; i--)
			if (StubServer.toInt(versions.optJSONObject(i).optString("versionCode")) > 1)
				versions.remove(i);
		start(MainPageActivity.class, null);
		assertNull(ShadowDialog.getLatestDialog());
		MoreActivity more = start(MoreActivity.class, null);
		more.findViewById(R.id.txt_setting_update).performClick();
		idle();
		// The latest dialog may be null or of another kind; only an update dialog fails this
		// check.
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogUpdateVersion);
		assertEquals("已是最新版本", toast());
	}

	@Test
	public void aReleaseWithoutItsVersionNameShowsNoDialog() {
		JSONArray versions = StubServer.ensureStarted().table("app_version");
		// With "version" removed from every release, the main page shows the toast_net_link toast
		// instead of a dialog.
		for (int i = 0; i < versions.length(); i++)
			versions.optJSONObject(i).remove("version");
		start(MainPageActivity.class, null);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(string(R.string.toast_net_link), toast());
	}

	@Test
	public void aMainPageLeftBeforeTheVersionCheckAnswersShowsNoDialog() {
		// The activity is created, stopped and destroyed before idle runs, so any answer to the
		// version check arrives after destroy and must not open a dialog.
		Robolectric.buildActivity(MainPageActivity.class).create().start().stop().destroy();// 如旋转屏幕
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
