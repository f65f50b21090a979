/*
 * Tests the person tab and its sub pages, as a farmer and as an expert: the profile header, the
 * entries that open other pages, profile editing through child pages and dialogs, downloaded
 * videos, my groups and my questions. personTab starts the main page and switches to the person
 * tab. rows reads one text from each data row of a list by building the row views. startFor and
 * giveBack replay the activity-result round trip: the first starts the child from the intent the
 * parent fired, and the second feeds the child's result back. Expected values come from StubServer
 * data and from preferences filled at login.
 */
package com.telbetro.yinongbao_hd.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupInductionLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.person.ModifyDescActivity;
import com.telbetro.yinongbao_hd.activity.person.ModifySexActivity;
import com.telbetro.yinongbao_hd.activity.person.ModifyUserNameActivity;
import com.telbetro.yinongbao_hd.activity.person.MyAskQuestionActivity;
import com.telbetro.yinongbao_hd.activity.person.MyDownLoadVideoActivity;
import com.telbetro.yinongbao_hd.activity.person.MyGroupActivity;
import com.telbetro.yinongbao_hd.activity.person.UserInfoActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoFillScreanActivity;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** 我的页：资料、编辑资料、我的下载、我的群组、我的问答 */
public class PersonTest extends AppTestBase {

	private static MainPageActivity personTab() {
		MainPageActivity main = start(MainPageActivity.class, null);
		// ll_main_person switches to the person tab. idle lets the profile request finish before
		// the caller reads it.
		main.findViewById(R.id.ll_main_person).performClick();
		idle();
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** 列表各行的某个文字 */
	private static List<String> rows(View list, int textId) {
		// Accepts a plain View so findViewById results can be passed directly. It is cast to
		// ListView here.
		ListView lv = (ListView) list;
		List<String> out = new ArrayList<String>();
		// Skips header and footer views. With 1 header, 2 data rows and 1 footer, the count is 4
		// and i runs over 1 and 2.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
		return out;
	}

	@Test
	public void tabShowsTheProfileAndOpensEachEntry() {
		login(FARMER);
		MainPageActivity main = personTab();
		assertEquals(View.VISIBLE, visibility(main, R.id.ll_bodyer));
		assertEquals("用户名：nongmin", text(main, R.id.tv_person_name));
		assertEquals("普通用户", text(main, R.id.tv_person_type));
		assertEquals("积分：120", text(main, R.id.tv_person_number));
		// A farmer sees neither the focus count nor the ask-me row. The expert section below
		// expects the focus count and the ask-me badge.
		assertEquals(View.GONE, visibility(main, R.id.tv_person_focus));
		assertEquals(View.GONE, visibility(main, R.id.rl_person_askme));
		assertEquals("张大山", pref("realname"));
		assertEquals("黄瓜,番茄", pref("crop"));
		main.findViewById(R.id.tv_person_myask).performClick();
		Intent i = next(main);
		assertEquals(MyAskQuestionActivity.class.getName(), i.getComponent().getClassName());
		// My questions opens with type 0, and the expert's reply entry uses type 4.
		assertEquals(0, i.getIntExtra("type", -1));
		main.findViewById(R.id.rl_person_information).performClick();
		assertEquals(UserInfoActivity.class.getName(), next(main).getComponent().getClassName());

		login(EXPERT);
		main = personTab();
		assertEquals("专家用户", text(main, R.id.tv_person_type));
		assertEquals("关注 25", text(main, R.id.tv_person_focus));
		assertEquals(View.VISIBLE, visibility(main, R.id.tv_person_askme_number));
		// The badge shows the stored question_count preference as it is.
		assertEquals(pref("question_count"), text(main, R.id.tv_person_askme_number));
		main.findViewById(R.id.tv_person_my_access_replay).performClick();
		assertEquals(4, next(main).getIntExtra("type", -1));
	}

	/** 资料请求（服务器无回复）还没有回来时离开（如旋转屏幕）：不崩溃，进度框随页面关闭 */
	@Test
	public void leavingTheTabWhileTheProfileLoads() {
		login(FARMER);
		ActivityController<MainPageActivity> c = Robolectric.buildActivity(MainPageActivity.class).setup();
		idle();
		// The server is stopped before the tab switch, so the profile request never answers and
		// its dialog stays up until destroy.
		StubServer.ensureStarted().stop();
		c.get().findViewById(R.id.ll_main_person).performClick();
		// Runs the fragment transaction without idle, so the request is still pending when the
		// dialog is checked.
		c.get().getSupportFragmentManager().executePendingTransactions();
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd instanceof ProgressDialog && pd.isShowing());
		c.pause().stop().destroy();
		assertFalse(pd.isShowing());
		idle();
	}

	@Test
	public void editedProfileIsSavedAndShownAgain() throws Exception {
		login(FARMER);
		personTab();
		UserInfoActivity info = start(UserInfoActivity.class, null);
		assertEquals("张大山", text(info, R.id.txt_person_realnameedit));
		assertEquals("山东省寿光市", text(info, R.id.txt_person_addressedit));
		// The profile starts with two crops. Adding one later makes 3.
		assertEquals(2, ((ListView) info.findViewById(R.id.listview_person)).getAdapter().getCount());

		info.findViewById(R.id.txt_person_realnameedit).performClick();
		ModifyUserNameActivity name = startFor(info, ModifyUserNameActivity.class);
		((EditText) name.findViewById(R.id.edit_person_modifyname)).setText("张小山");
		name.findViewById(R.id.ibnt_person_namedone).performClick();
		// Each modify page must finish after done. giveBack then passes its result into the info
		// page.
		giveBack(info, name);
		info.findViewById(R.id.txt_person_sexedit).performClick();
		ModifySexActivity sex = startFor(info, ModifySexActivity.class);
		((RadioButton) sex.findViewById(R.id.radio_nv)).setChecked(true);
		sex.findViewById(R.id.ibnt_person_sexdone).performClick();
		giveBack(info, sex);
		info.findViewById(R.id.txt_person_noteedit).performClick();
		ModifyDescActivity desc = startFor(info, ModifyDescActivity.class);
		((EditText) desc.findViewById(R.id.edt_person_infonote)).setText("改种葡萄了。");
		desc.findViewById(R.id.ibnt_person_namedone).performClick();
		giveBack(info, desc);
		// The new sex shows at once. Name and description are checked after saving and reopening.
		assertEquals("女", text(info, R.id.txt_person_sexedit));

		// 地区：只点城市时省份是默认选中的第一个省
		info.findViewById(R.id.txt_person_addressedit).performClick();
		Dialog city = ShadowDialog.getLatestDialog();
		// Only a city is chosen here, so the first province stays selected as the default.
		choose(city, R.id.list_type_children, 1);
		city.findViewById(R.id.btn_submit).performClick();
		assertEquals("山东省青岛市", text(info, R.id.txt_person_addressedit));
		info.findViewById(R.id.txt_person_addressedit).performClick();
		choose(city, R.id.list_type_parent, 1);
		// Changing the province clears the earlier city, so submit is refused until a city is
		// chosen again.
		city.findViewById(R.id.btn_submit).performClick();// 换了省份，先前选的城市不再算数
		assertEquals("请选择城市", toast());
		choose(city, R.id.list_type_children, 1);
		city.findViewById(R.id.btn_submit).performClick();
		assertEquals("河南省洛阳市", text(info, R.id.txt_person_addressedit));

		// 作物：不选面积不能添加
		info.findViewById(R.id.btn_person_add).performClick();
		Dialog crop = ShadowDialog.getLatestDialog();
		// A crop without an area is refused. Choosing area 2 then adds it as the third row.
		choose(crop, R.id.list_type_parent, 0);
		crop.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择种植面积", toast());
		choose(crop, R.id.list_type_children, 2);
		crop.findViewById(R.id.btn_submit).performClick();
		assertEquals(3, ((ListView) info.findViewById(R.id.listview_person)).getAdapter().getCount());

		// 头像：从相册选图、裁剪、上传
		info.findViewById(R.id.ll_person_photo).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_album).performClick();
		Intent album = next(info);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// Files.copy without REPLACE_EXISTING throws if photo.png is already in the cache.
		Files.copy(Paths.get("stubs/server/data/files/photo1.png"), photo.toPath());
		// The album result is expected to start the crop intent. The crop result, with an empty
		// intent, leads to the upload.
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent cropIntent = next(info);
		assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
		shadowOf(info).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("头像上传成功", toast());

		// On the info page this done button saves the whole profile and finishes the page.
		info.findViewById(R.id.ibnt_person_namedone).performClick();
		idle();
		assertEquals("资料修改成功", toast());
		assertTrue(info.isFinishing());

		personTab();
		// The avatar saved after the upload must be a jpg under the server's files path, named
		// with digits and _mlogo_.
		assertTrue(pref("avatar"), pref("avatar").matches("http://127.0.0.1:18086/files/\\d+_mlogo_.*\\.jpg"));
		info = start(UserInfoActivity.class, null);
		assertEquals("张小山", text(info, R.id.txt_person_realnameedit));
		assertEquals("女", text(info, R.id.txt_person_sexedit));
		assertEquals("河南省洛阳市", text(info, R.id.txt_person_addressedit));
		assertEquals("改种葡萄了。", text(info, R.id.txt_person_noteedit));
		assertEquals("黄瓜,番茄,白菜", pref("crop"));
		// The new crop and its area are appended after the two existing entries.
		assertEquals("5,3,50～100亩", pref("area"));
	}

	/** 从 from 启动的下一个页面，按 from 的 Intent 启动 */
	private static <T extends Activity> T startFor(Activity from, Class<T> cls) {
		// next(from) must name cls, so a wrong target page fails here and not later.
		Intent i = next(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i.getExtras());
	}

	/** 把 child 的结果交回 parent 的 onActivityResult */
	private static void giveBack(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// A new intent naming the child class is built. receiveResult is expected to match it with
		// the intent the parent started.
		Intent request = new Intent(parent, child.getClass());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void choose(Dialog dialog, int listId, int position) {
		ListView lv = (ListView) dialog.findViewById(listId);
		lv.getAdapter().getView(position, null, lv).performClick();
	}

	@Test
	public void downloadedVideosPlayAndAreDeleted() throws Exception {
		login(FARMER);
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video");
		dir.mkdirs();
		File[] files = { new File(dir, "a.mp4"), new File(dir, "b.mp4"), new File(dir, "c.mp4") };
		SQLiteDatabase db = comFunction.dbOpen(RuntimeEnvironment.getApplication());
		// The table is dropped and recreated so that it holds only these three rows. size is text
		// such as "2.50MB".
		db.execSQL("DROP TABLE IF EXISTS video");
		db.execSQL("CREATE TABLE video (id integer primary key autoincrement, title varchar(100), url varchar(1000),imageUrl varchar(400), size long)");
		String[] titles = { "黄瓜嫁接技术", "番茄整枝打杈", "苹果套袋" };
		for (int k = 0; k < 3; k++) {
			files[k].createNewFile();
			// Row k gets id k+1, the path of its empty file, and a size of k+1 plus ".50MB".
			db.execSQL("insert into video (id, title, url, imageUrl, size) values (?,?,?,?,?)",
					new Object[] { String.valueOf(k + 1), titles[k], files[k].getPath(), "", (k + 1) + ".50MB" });
		}
		db.close();

		MyDownLoadVideoActivity videos = start(MyDownLoadVideoActivity.class, null);
		ListView list = (ListView) videos.findViewById(R.id.listview);
		assertEquals(java.util.Arrays.asList(titles), rows(list, R.id.tv_name));
		// The list has no header, so position 1 is the second video. It plays with type 1 and the
		// file path as url.
		list.performItemClick(null, 1, 1);
		Intent play = next(videos);
		assertEquals(VideoFillScreanActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("type", 0));
		assertEquals(files[1].getPath(), play.getStringExtra("url"));

		// The header's right button turns on edit mode, where btn_all selects all and btn_cancel
		// deletes.
		videos.findViewById(R.id.rl_header_right).performClick();
		assertEquals("全选", text(videos, R.id.btn_all));
		assertEquals("删除", text(videos, R.id.btn_cancel));
		// Selecting row 1 shows its size. Deleting removes the row and its file.
		list.performItemClick(null, 1, 1);
		assertEquals("已选择：2.50MB", text(videos, R.id.tv_count));
		videos.findViewById(R.id.btn_cancel).performClick();
		assertEquals(java.util.Arrays.asList("黄瓜嫁接技术", "苹果套袋"), rows(list, R.id.tv_name));
		assertFalse(files[1].exists());
		// After the first delete, row 1 is the third video, so its file goes next.
		list.performItemClick(null, 1, 1);
		videos.findViewById(R.id.btn_cancel).performClick();
		assertEquals(java.util.Arrays.asList("黄瓜嫁接技术"), rows(list, R.id.tv_name));
		assertFalse(files[2].exists());
		// Select all with one row left shows only that row's size, 1.50MB.
		videos.findViewById(R.id.btn_all).performClick();
		assertEquals("已选择：1.50MB", text(videos, R.id.tv_count));
		videos.findViewById(R.id.btn_cancel).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(files[0].exists());
		// Reopening the page shows an empty list, so the database rows were deleted too.
		assertEquals(0, start(MyDownLoadVideoActivity.class, null).<ListView>findViewById(R.id.listview).getAdapter().getCount());
	}

	@Test
	public void myGroupsPageAndOpenTheGroupIntro() {
		login(FARMER);
		MyGroupActivity groups = start(MyGroupActivity.class, null);
		// The farmer has two groups, and row 1 opens the intro with fid "102".
		assertEquals(java.util.Arrays.asList("寿光黄瓜交流群", "番茄病虫害防治群"), rows(groups.findViewById(R.id.list_exper), R.id.title));
		ListView list = (ListView) groups.findViewById(R.id.list_exper);
		list.performItemClick(null, 1, 1);
		Intent i = next(groups);
		assertEquals(GroupInductionLandscapeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("102", i.getStringExtra("fid"));

		login(EXPERT);
		groups = start(MyGroupActivity.class, null);
		// The expert has 10 groups on page one and 11 after "more". The next empty page gives the
		// toast and hides the more button.
		assertEquals(10, rows(groups.findViewById(R.id.list_exper), R.id.title).size());
		groups.findViewById(R.id.tv_more).performClick();
		idle();
		assertEquals(11, rows(groups.findViewById(R.id.list_exper), R.id.title).size());
		groups.findViewById(R.id.tv_more).performClick();
		idle();
		assertEquals("暂无数据", toast());
		assertEquals(View.GONE, groups.findViewById(R.id.tv_more).getVisibility());
	}

	private static List<String> questions(int type) {
		Bundle b = new Bundle();
		b.putInt("type", type);
		// Starts my questions with the given type and returns each row's title.
		MyAskQuestionActivity a = start(MyAskQuestionActivity.class, b);
		return rows(a.findViewById(R.id.list_exper), R.id.tv_title);
	}

	@Test
	public void myQuestionsListAndOpen() {
		login(FARMER);
		Bundle b = new Bundle();
		b.putInt("type", 0);
		MyAskQuestionActivity mine = start(MyAskQuestionActivity.class, b);
		assertEquals("我的提问", text(mine, R.id.tv_header_title));
		List<String> titles = rows(mine.findViewById(R.id.list_exper), R.id.tv_title);
		assertEquals(7, titles.size());
		// Only the first nine characters of the title are compared, since the shown title is
		// longer.
		assertEquals("菠菜播种后出苗不齐", titles.get(0).substring(0, 9));
		// The sixth row's status reads as solved.
		assertEquals("已解决", rows(mine.findViewById(R.id.list_exper), R.id.tv_satau).get(5));
		((ListView) mine.findViewById(R.id.list_exper)).performItemClick(null, 0, 0);
		Intent i = next(mine);
		assertEquals(KnowledgeLandscapeDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("13", i.getStringExtra("id"));
		// Type 1 has no questions for the farmer, which gives an empty list and the no-data toast.
		assertEquals(0, questions(1).size());
		assertEquals("暂无数据", toast());
	}
}
