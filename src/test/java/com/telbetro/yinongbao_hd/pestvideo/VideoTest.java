/*
 * Drives the video screens under Robolectric: home rows and paged lists, the player's facts and
 * comments, collecting and sharing, the hand-off of the play position to full screen and back,
 * moving on at the end of a video, and downloads through `DownloadService`. Player tests keep an
 * `ActivityController` when they need pause and resume, since the play position is handed over
 * through the `mPosition` preference. Download tests start the service themselves from the Intent
 * the player started, then use `runUntil` to run main-looper tasks while the service's thread
 * posts progress and results. `forgetDownloads` runs before each test and clears what downloads
 * leave behind: the stored records and the static busy flag.
 */
package com.telbetro.yinongbao_hd.pestvideo;

import static android.os.Looper.getMainLooper;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.latestPopup;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.opened;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.pullOffline;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.text;
import static com.telbetro.yinongbao_hd.pestvideo.PestTest.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.person.MyDownLoadVideoActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoDesLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoFillScreanActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoTypeLandscapeActivity;
import com.telbetro.yinongbao_hd.service.DownloadService;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

/** Videos: the video home and lists, the player screen, full screen, comments, sharing and downloads. */
public class VideoTest extends AppTestBase {
	/**
	 * The video URL the player, full screen and download flow are all expected to use.
	 */
	private static final String FILE = "http://127.0.0.1:18086/files/video1.mp4";

	@Before
	public void forgetDownloads() {
		// Downloads are written to external storage, so it has to read as mounted or the download
		// flow has nowhere to save the file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // 下载的文件存到 SD 卡（测试的临时目录）
		SQLiteDatabase db = comFunction.dbOpen(RuntimeEnvironment.getApplication());
		// Dropping the table removes every download record from earlier tests, so "already
		// downloaded" checks start from nothing.
		db.execSQL("DROP TABLE IF EXISTS video");
		db.close();
		// The static busy flag is reset so an earlier test's download cannot make this test's
		// downloads look busy.
		DownloadService.IS_DOWNING = false;
	}

	@Test
	public void videoHomeShowsRowsAndOpensListsWithPagingAndThePlayer() {
		VideoLandscapeActivity home = start(VideoLandscapeActivity.class, null);
		ListView rows = (ListView) home.findViewById(R.id.listview);
		assertEquals(3, rows.getAdapter().getCount());
		View planting = cell(rows, 0);
		assertEquals("种植技术", text(planting, R.id.tv_title));
		AdapterView<?> pics = (AdapterView<?>) planting.findViewById(R.id.gridview);
		// The first row's grid holds 5 videos; position 0 carries both the record id "12" and the
		// video id.
		assertEquals(5, pics.getAdapter().getCount());
		pics.performItemClick(null, 0, 0);
		Intent play = opened(home, VideoDesLandscapeActivity.class);
		assertEquals("12", play.getStringExtra("id"));
		assertEquals("v1012", play.getStringExtra("vid"));

		planting.findViewById(R.id.rl_more).performClick();
		VideoTypeLandscapeActivity list = open(opened(home, VideoTypeLandscapeActivity.class), VideoTypeLandscapeActivity.class);
		assertEquals("种植技术", text(list, R.id.tv_header_title));
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.gridview);
		assertEquals(10, grid.getAdapter().getCount());
		pullOffline(list); // 断网上拉没有取数据：不跳过一页
		list.onFooterRefresh(null);
		idle();
		// As on the pest list, 12 is 10 plus the 2 of page two, so the offline pull did not skip a
		// page.
		assertEquals(12, grid.getAdapter().getCount());
		list.onFooterRefresh(null);
		idle();
		assertEquals("暂无数据", toast());
		grid.performItemClick(null, 11, 11);
		assertEquals("1", opened(list, VideoDesLandscapeActivity.class).getStringExtra("id"));

		EditText search = (EditText) home.findViewById(R.id.edt_landscape_search);
		search.setText("防治");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		list = open(opened(home, VideoTypeLandscapeActivity.class), VideoTypeLandscapeActivity.class);
		grid = (AdapterView<?>) list.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("黄瓜霜霉病防治", text(cell(grid, 0), R.id.tv_name));
	}

	@Test
	public void playerPlaysTheServedFileShowsTheFactsAndPostsAComment() {
		login(FARMER);
		VideoDesLandscapeActivity des = play("1");
		// The shadow keeps the URI handed to the `VideoView`, which must be the expected file.
		assertEquals(FILE, shadowOf(video(des)).getVideoURIString());
		assertEquals("大棚黄瓜高产栽培", text(des, R.id.txt_video_title));
		assertEquals("分类：种植技术", text(des, R.id.txt_video_category));
		assertEquals("播放次数：108", text(des, R.id.txt_video_playtimes));
		assertEquals("共2条评论", text(des, R.id.txt_video_num));
		ListView comments = (ListView) des.findViewById(R.id.lv_video_comment);
		assertEquals("李明华", text(cell(comments, 0), R.id.txt_video_username));

		((EditText) des.findViewById(R.id.edt_video_comment)).setText("黄瓜苗期怎么控旺？");
		des.findViewById(R.id.btn_video_push).performClick();
		idle();
		assertEquals("评论成功", toast());
		// The count goes from 2 to 3, and the new comment comes first in the list at position 0.
		assertEquals("共3条评论", text(des, R.id.txt_video_num));
		assertEquals("张大山", text(cell(comments, 0), R.id.txt_video_username));
		assertEquals("黄瓜苗期怎么控旺？", text(cell(comments, 0), R.id.txt_video_realcomment));
		// Opening the same video again shows 109, one more than the 108 of the first open, so the
		// earlier visit was counted as a play.
		assertEquals("播放次数：109", text(play("1"), R.id.txt_video_playtimes));
	}

	@Test
	public void playerCollectsAndShares() {
		login(FARMER);
		VideoDesLandscapeActivity des = play("2");
		des.findViewById(R.id.rl_video_collect).performClick();
		idle();
		assertEquals("收藏成功", toast());
		// The collect count is read from a freshly opened player, so it reflects the stored total
		// and not just the label of `des`.
		assertEquals("收藏次数：1", text(play("2"), R.id.txt_video_collect));
		des.findViewById(R.id.rl_video_collect).performClick();
		idle();
		assertEquals("已取消收藏", toast());
		assertEquals("收藏次数：0", text(play("2"), R.id.txt_video_collect));

		des.findViewById(R.id.rl_video_share).performClick();
		assertTrue(latestPopup().isShowing());
		View pop = latestPopup().getContentView();
		// Each share button is paired by index with the activity component its Intent must name.
		int[] buttons = { R.id.tv_qq_f, R.id.tv_qq_q, R.id.tv_wechat_f, R.id.tv_wechat_q };
		String[] apps = { "com.tencent.mobileqq.activity.JumpActivity", "com.qzonex.module.operation.ui.QZonePublishMoodActivity",
				"com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI" };
		for (int i = 0; i < buttons.length; i++) {
			pop.findViewById(buttons[i]).performClick();
			// `next` takes the Intent of the activity just started, so each pass of the loop
			// checks only its own button.
			Intent share = next(des);
			assertEquals(apps[i], share.getComponent().getClassName());
			// Every share text includes the video's title.
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("番茄嫁接育苗技术"));
		}
	}

	@Test
	public void fullScreenKeepsThePositionAndTheEndOpensTheNextVideo() {
		// The controller is kept so the player can be paused and resumed later in this test.
		ActivityController<VideoDesLandscapeActivity> player = controller(VideoDesLandscapeActivity.class, playIntent("1"));
		VideoDesLandscapeActivity des = player.get();
		video(des).seekTo(4000);
		des.findViewById(R.id.expand).performClick();
		Intent full = opened(des, VideoFillScreanActivity.class);
		assertEquals(FILE, full.getStringExtra("vid"));
		// Pausing the player stores the 4000 ms it had reached in `mPosition`, which the
		// full-screen screen reads.
		player.pause();
		assertEquals(4000L, position());

		ActivityController<VideoFillScreanActivity> fullScreen = controller(VideoFillScreanActivity.class, full);
		VideoView fullVideo = video(fullScreen.get());
		assertEquals(FILE, shadowOf(fullVideo).getVideoURIString());
		// The full-screen player starts from the stored 4000 ms.
		assertEquals(4000, fullVideo.getCurrentPosition());
		fullVideo.seekTo(9000);
		fullScreen.get().findViewById(R.id.expand).performClick();
		assertTrue(fullScreen.get().isFinishing());
		// Pausing full screen stores 9000, and resuming the player seeks back to it.
		fullScreen.pause();
		player.resume();
		assertEquals(9000, video(des).getCurrentPosition());

		// The completion listener is called by hand, standing in for the end of playback.
		shadowOf(video(des)).getOnCompletionListener().onCompletion(null);
		Intent nextVideo = opened(des, VideoDesLandscapeActivity.class);
		assertEquals("2", nextVideo.getStringExtra("id"));
		assertTrue(des.isFinishing());
		// Moving on to the next video stores position 0, so the next video does not start where
		// the last one ended.
		assertEquals(0L, position());
		VideoDesLandscapeActivity second = open(nextVideo, VideoDesLandscapeActivity.class);
		assertEquals("番茄嫁接育苗技术", text(second, R.id.txt_video_title));

		// Id "12" is the last video of its category, so at the end there is only a toast and no
		// Intent.
		VideoDesLandscapeActivity last = play("12"); // 该分类最后一个视频
		shadowOf(video(last)).getOnCompletionListener().onCompletion(null);
		assertEquals("播放结束", toast());
		assertNull(next(last));
	}

	@Test
	public void downloadFetchesTheFileShowsProgressAndListsItOnce() throws Exception {
		VideoDesLandscapeActivity des = play("1");
		des.findViewById(R.id.rl_video_down).performClick();
		idle();
		assertEquals("开始下载：大棚黄瓜高产栽培", toast());
		Intent service = shadowOf(des).getNextStartedService();
		// The test starts the service itself with the Intent the player asked for; startCommand(0,
		// 1) passes no flags and start id 1.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		runUntil(() -> shadowOf(nm).size() > 0);
		Notification progress = shadowOf(nm).getAllNotifications().get(0);
		// Inflating the notification's `RemoteViews` lets its title and progress text be read like
		// ordinary views.
		View shown = progress.contentView.apply(RuntimeEnvironment.getApplication(), null);
		assertEquals("大棚黄瓜高产栽培", text(shown, R.id.n_title));
		assertTrue(text(shown, R.id.n_text).startsWith("当前进度："));
		assertTrue(DownloadService.IS_DOWNING);
		// The busy flag is true while the notification shows, and after the completion toast it is
		// false and the notification is gone.
		runUntil(() -> "大棚黄瓜高产栽培下载完成".equals(toast()));
		assertFalse(DownloadService.IS_DOWNING);
		assertEquals(0, shadowOf(nm).size());

		MyDownLoadVideoActivity mine = start(MyDownLoadVideoActivity.class, null);
		ListView list = (ListView) mine.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("大棚黄瓜高产栽培", text(cell(list, 0), R.id.tv_name));
		list.performItemClick(null, 0, 0);
		Intent local = opened(mine, VideoFillScreanActivity.class);
		assertEquals(1, local.getIntExtra("type", 0));
		// The local file's 2048 bytes are the size of the downloaded video.
		assertEquals(2048, new File(local.getStringExtra("url")).length());

		des.findViewById(R.id.rl_video_down).performClick();
		idle();
		assertEquals("该视频已下载", toast());
		// A video that is already recorded as downloaded is refused with a toast, and no service
		// is started.
		assertNull(shadowOf(des).getNextStartedService());
	}

	@Test
	public void aBusyDownloadRefusesAnotherAndTwoAtOnceKeepTheirOwnNames() throws Exception {
		VideoDesLandscapeActivity first = play("1"), second = play("2");
		first.findViewById(R.id.rl_video_down).performClick();
		idle();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				shadowOf(first).getNextStartedService()).create().startCommand(0, 1);
		// Waiting for the busy flag ensures the first download is underway before the second
		// player tries.
		runUntil(() -> DownloadService.IS_DOWNING);
		second.findViewById(R.id.rl_video_down).performClick();
		assertEquals("已经视频正在下载，请稍后！", toast());
		// A busy download refuses a second request with a toast and starts no service.
		assertNull(shadowOf(second).getNextStartedService());

		// 同时另一个下载（如新版本安装包）传到一半断开：各自的名字，失败后不再占着下载
		try (ServerSocket cut = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = cut.accept(); OutputStream out = s.getOutputStream()) {
					// Reading the request first makes the client's request go out before the
					// response is written.
					s.getInputStream().read(new byte[4096]);
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes());
					out.write(new byte[1500]);
				} catch (Exception ignored) {
				}
			}).start();
			VideoDownUnit unit = new VideoDownUnit();
			unit.setId("2");
			unit.setTitle("番茄嫁接育苗技术");
			unit.setUrl("http://127.0.0.1:" + cut.getLocalPort() + "/v.mp4");
			service.withIntent(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("video", unit))
					.startCommand(0, 2);
			// `showedToast` looks at every toast shown so far, so both outcomes are found, each
			// naming its own video, in whatever order they happened.
			runUntil(() -> ShadowToast.showedToast("大棚黄瓜高产栽培下载完成") && ShadowToast.showedToast("番茄嫁接育苗技术下载失败"));
		}
		idle();
		// The failed download does not leave the service marked busy.
		assertFalse(DownloadService.IS_DOWNING);
		ListView mine = (ListView) start(MyDownLoadVideoActivity.class, null).findViewById(R.id.listview);
		// Only the completed download is recorded; the failed one is not listed.
		assertEquals(1, mine.getAdapter().getCount());
		assertEquals("大棚黄瓜高产栽培", text(cell(mine, 0), R.id.tv_name));
		second.findViewById(R.id.rl_video_down).performClick();
		idle();
		// The video whose download failed can be downloaded again.
		assertEquals("开始下载：番茄嫁接育苗技术", toast());
	}

	@Test
	public void commentsNeedALoginAndText() {
		VideoDesLandscapeActivity des = play("3");
		assertEquals("共0条评论", text(des, R.id.txt_video_num));
		des.findViewById(R.id.btn_video_push).performClick();
		// Commenting while logged out opens the login screen.
		opened(des, LoginActivity.class);

		login(FARMER);
		des = play("3");
		des.findViewById(R.id.btn_video_push).performClick();
		// With a login but an empty comment box, the post is refused with a toast and the list
		// stays empty.
		assertEquals("请输入评论内容", toast());
		assertEquals(0, ((ListView) des.findViewById(R.id.lv_video_comment)).getAdapter().getCount());
	}

	@Test
	public void aVideoThatFailedToLoadOffersNoShareAndNoDownload() {
		// Id "999" fails to load, so sharing shows no popup and downloading reports no video and
		// starts no service.
		VideoDesLandscapeActivity des = play("999");
		des.findViewById(R.id.rl_video_share).performClick();
		assertNull(latestPopup());
		des.findViewById(R.id.rl_video_down).performClick();
		idle();
		assertEquals("暂无视频", toast());
		assertNull(shadowOf(des).getNextStartedService());
	}

	/** Runs the main looper's due tasks one at a time (the download thread posts its progress there) until cond holds. */
	private static void runUntil(BooleanSupplier cond) throws InterruptedException {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(getMainLooper());
		// At most 1000 rounds: a due task is run when there is one, otherwise the loop sleeps 10
		// ms so the download thread can post.
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
		}
		// If the condition still fails after the last round, the test fails here.
		assertTrue(cond.getAsBoolean());
	}

	private static VideoView video(Activity activity) {
		return (VideoView) activity.findViewById(R.id.video_view);
	}

	private static long position() {
		// -1 marks a preference that was never written, so it cannot be mixed up with a stored 0.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ynbao_hd", Context.MODE_PRIVATE).getLong("mPosition", -1);
	}

	private static Intent playIntent(String id) {
		return new Intent(RuntimeEnvironment.getApplication(), VideoDesLandscapeActivity.class).putExtra("id", id);
	}

	private static VideoDesLandscapeActivity play(String id) {
		return open(playIntent(id), VideoDesLandscapeActivity.class);
	}

	/**
	 * Sets the class, runs `setup` and `idle`, and returns the controller so callers can drive
	 * pause and resume; `open` uses it only to get the activity.
	 */
	private static <T extends Activity> ActivityController<T> controller(Class<T> cls, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	private static <T extends Activity> T open(Intent intent, Class<T> cls) {
		return controller(cls, intent).get();
	}
}
