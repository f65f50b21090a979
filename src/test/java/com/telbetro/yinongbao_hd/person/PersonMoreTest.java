/*
 * Tests the personal pages against StubServer: publishing a post with a category and photos, my
 * posts, the help centre list and detail, feedback, password change and the invitation code. The
 * helpers read and type into views, and clicking through click idles so that each request has
 * finished before the next assertion. A photo is picked by copying a file into the app cache and
 * handing its URI back as the album result. Child pages hand results back through the shadow's
 * receiveResult. Several tests then read StubServer tables to confirm what the app sent.
 */
package com.telbetro.yinongbao_hd.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.InvitationActivity;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.person.BioPostsActivity;
import com.telbetro.yinongbao_hd.activity.person.FeedBackActivity;
import com.telbetro.yinongbao_hd.activity.person.HelpCenterActivity;
import com.telbetro.yinongbao_hd.activity.person.HelpCenterDetailActivity;
import com.telbetro.yinongbao_hd.activity.person.MyTieziActivity;
import com.telbetro.yinongbao_hd.activity.person.UpdatePWDActivity;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** 我的页：发布帖子、我的帖子、帮助中心、意见反馈、修改密码、邀请码 */
public class PersonMoreTest extends AppTestBase {

	/**
	 * Casts the view, so id must name a TextView or a subclass such as EditText.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * idle after the click lets any request it started finish before the caller asserts.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** 相册里选一张图片交回 */
	private static void pickPhoto(BioPostsActivity post) throws Exception {
		// The grid's last cell is the one tapped to add a photo. After two picks the count is 3:
		// two photos plus that cell.
		GridView grid = (GridView) post.findViewById(R.id.gv_photo);
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_album)
				.performClick();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "post.png");
		// REPLACE_EXISTING lets pickPhoto run twice with the same cache file name. The source path
		// is relative to the working directory.
		Files.copy(Paths.get("stubs/server/data/files/photo1.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Hands the copied file back as the result of the album intent that the popup started.
		shadowOf(post).receiveResult(next(post), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	@Test
	public void expertPublishesAPostAndSeesItInMyPosts() throws Exception {
		login(EXPERT);
		BioPostsActivity post = start(BioPostsActivity.class, null);
		// Submit is tried before each field is filled, which checks the validation order: title,
		// then category, then content.
		click(post, R.id.btn_sub);
		assertEquals("请输入标题", toast());
		type(post, R.id.ed_title, "葡萄套袋技术要点");
		click(post, R.id.btn_sub);
		assertEquals("请选择分类", toast());
		click(post, R.id.edt_type);
		Dialog cat = ShadowDialog.getLatestDialog();
		ListView kinds = (ListView) cat.findViewById(R.id.list_type_parent);
		// Builds the row with getView and clicks that view, so the row's own listener handles the
		// choice rather than the list's item click.
		kinds.getAdapter().getView(1, null, kinds).performClick();
		ListView types = (ListView) cat.findViewById(R.id.list_type_children);
		types.getAdapter().getView(1, null, types).performClick();
		cat.findViewById(R.id.btn_submit).performClick();
		// The second kind and the second type make up the label, joined by a slash.
		assertEquals("果树/栽培技术", text(post, R.id.edt_type));
		click(post, R.id.btn_sub);
		assertEquals("请输入内容", toast());
		type(post, R.id.ed_content, "套袋前喷一次杀菌剂。");

		// 两张图片，在查看大图页删去一张
		GridView grid = (GridView) post.findViewById(R.id.gv_photo);
		pickPhoto(post);
		pickPhoto(post);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent check = next(post);
		assertEquals(CheckImageActivity.class.getName(), check.getComponent().getClassName());
		// The image extra lists only the two picked photos, without the add cell.
		assertEquals(2, check.getStringArrayListExtra("image").size());
		CheckImageActivity big = start(CheckImageActivity.class, check.getExtras());
		click(big, R.id.tv_del);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Returns the big-image page's result to the post page, which drops the deleted photo. The
		// grid goes from 3 cells to 2.
		shadowOf(post).receiveResult(check, shadowOf(big).getResultCode(), shadowOf(big).getResultIntent());
		assertEquals(2, grid.getAdapter().getCount());

		click(post, R.id.btn_sub);
		assertEquals("发布成功", toast());
		assertTrue(post.isFinishing());

		// tv_r is still clicked on the finishing post page and must open my posts.
		click(post, R.id.tv_r);
		Intent mine = next(post);
		assertEquals(MyTieziActivity.class.getName(), mine.getComponent().getClassName());
		MyTieziActivity list = start(MyTieziActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.list_exper);
		// My posts shows 10 on its first page, with the new post in row 0. The next page adds 3,
		// giving 13.
		assertEquals(10, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("葡萄套袋技术要点", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("栽培技术", ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
		list.onFooterRefresh(null);
		idle();
		assertEquals(13, lv.getAdapter().getCount());
		JSONArray blog = StubServer.ensureStarted().table("blog");
		// The newest blog row in the table has one URL: only the photo left after the delete was
		// sent.
		assertEquals(1, blog.optJSONObject(blog.length() - 1).getJSONArray("urls").length());
	}

	@Test
	public void helpCentreListPagesAndOpensAnItem() {
		HelpCenterActivity help = start(HelpCenterActivity.class, null);
		ListView lv = (ListView) help.findViewById(R.id.list_exper);
		// 10 rows, then 12 after page two. Page three is empty, so the no-data toast shows and the
		// count stays at 12.
		assertEquals(10, lv.getAdapter().getCount());
		help.onFooterRefresh(null);
		idle();
		assertEquals(12, lv.getAdapter().getCount());
		help.onFooterRefresh(null);
		idle();
		assertEquals("暂无数据", toast());
		assertEquals(12, lv.getAdapter().getCount());
		// Position 4 opens an item whose detail title and content are checked below.
		lv.performItemClick(null, 4, 4);
		Intent i = next(help);
		assertEquals(HelpCenterDetailActivity.class.getName(), i.getComponent().getClassName());
		HelpCenterDetailActivity item = start(HelpCenterDetailActivity.class, i.getExtras());
		assertEquals("如何修改密码？", text(item, R.id.tv_title));
		// The content is compared after trim, so leading and trailing whitespace is ignored.
		assertEquals("在“我的”页面点击“修改密码”，输入原密码和两次新密码。", text(item, R.id.tv_content).trim());
	}

	@Test
	public void helpCentreWithoutNetworkOrReplyStopsItsSpinnerAndKeepsItsPage() {
		offline(true);
		HelpCenterActivity help = start(HelpCenterActivity.class, null);
		// Starting offline must still leave the pull spinner hidden rather than spinning forever.
		assertEquals(View.GONE, help.findViewById(R.id.pull_to_refresh_progress).getVisibility());
		offline(false);
		help.onHeaderRefresh(null);
		idle();
		ListView lv = (ListView) help.findViewById(R.id.list_exper);
		// An offline footer refresh must not move the page. The next online footer refresh loads
		// page two, giving 12 rows.
		offline(true);
		help.onFooterRefresh(null);
		offline(false);
		help.onFooterRefresh(null);
		idle();
		assertEquals(12, lv.getAdapter().getCount());

		help.onHeaderRefresh(null);
		idle();
		// The same rule holds when the server gives no reply: after the restart, page two still
		// gives 12 rows.
		StubServer.ensureStarted().stop();// 服务器无回复
		help.onFooterRefresh(null);
		idle();
		StubServer.ensureStarted();
		help.onFooterRefresh(null);
		idle();
		assertEquals(12, lv.getAdapter().getCount());
	}

	@Test
	public void leavingFeedbackWhileItIsSentClosesItsProgress() {
		login(FARMER);
		ActivityController<FeedBackActivity> c = Robolectric.buildActivity(FeedBackActivity.class).setup();
		type(c.get(), R.id.edt_feedback, "希望增加天气预报。");
		c.get().findViewById(R.id.btn_submit).performClick();
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		// Destroying the page while feedback is being sent must dismiss the dialog. The request
		// still reaches the server once, as the table length of 1 shows.
		c.pause().stop().destroy();// 旋转屏幕或离开
		assertFalse(pd.isShowing());
		idle();
		assertEquals(1, StubServer.ensureStarted().table("feedback").length());
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() {
		login(FARMER);
		FeedBackActivity feedback = start(FeedBackActivity.class, null);
		// Empty text is refused with a toast before any request is made.
		click(feedback, R.id.btn_submit);
		assertEquals("请输入反馈内容", toast());
		type(feedback, R.id.edt_feedback, "希望增加天气预报。");
		click(feedback, R.id.btn_submit);
		assertEquals("提交成功，感谢您的反馈", toast());
		assertTrue(feedback.isFinishing());
		JSONArray rows = StubServer.ensureStarted().table("feedback");
		assertEquals("希望增加天气预报。", rows.optJSONObject(0).optString("content"));
		// uid "1" is the farmer's member id, the same value memberId holds after a good login
		// below.
		assertEquals("1", rows.optJSONObject(0).optString("uid"));
	}

	private static void loginWith(String password) {
		// Clears the saved user so that memberId reflects only this login attempt.
		new sPreferences(RuntimeEnvironment.getApplication()).clearUser();
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.edt_login_user, FARMER);
		type(login, R.id.edt_login_pass, password);
		click(login, R.id.btn_login);
	}

	@Test
	public void passwordChangeChecksTheOldOneAndTheRepeat() {
		login(FARMER);
		UpdatePWDActivity pwd = start(UpdatePWDActivity.class, null);
		assertEquals("nongmin", text(pwd, R.id.tv_username));
		// The old password is also wrong here, yet the mismatch of the two new passwords is
		// reported first.
		type(pwd, R.id.edt_password_old, "000000");
		type(pwd, R.id.edt_password_new, "654321");
		type(pwd, R.id.edt_password_renew, "654320");
		click(pwd, R.id.btn_submit);
		assertEquals("两次输入的新密码不一致", toast());
		type(pwd, R.id.edt_password_renew, "654321");
		click(pwd, R.id.btn_submit);
		assertEquals("原密码错误", toast());
		type(pwd, R.id.edt_password_old, PASSWORD);
		click(pwd, R.id.btn_submit);
		assertEquals("密码修改成功", toast());
		assertTrue(pwd.isFinishing());

		// After the change the old password must be refused and leave memberId empty. The new one
		// then logs in.
		loginWith(PASSWORD);
		assertEquals("用户名或密码错误", toast());
		assertEquals("", pref("memberId"));
		loginWith("654321");
		assertEquals("1", pref("memberId"));
	}

	@Test
	public void invitationCodeIsSubmittedOnce() {
		login(FARMER);
		InvitationActivity inv = start(InvitationActivity.class, null);
		click(inv, R.id.btn_invitation);
		assertEquals("邀请码不能为空", toast());
		// An unknown code is refused. A known code then hides the form and shows the inviter.
		type(inv, R.id.edit_invitation, "13900000000");
		click(inv, R.id.btn_invitation);
		assertEquals("邀请码不存在", toast());
		type(inv, R.id.edit_invitation, "13800000002");
		click(inv, R.id.btn_invitation);
		assertEquals(View.GONE, inv.findViewById(R.id.lin_invitation).getVisibility());
		assertEquals("邀请成功，您的邀请人是李明华", text(inv, R.id.text_invitation));
		// A fresh page still accepts typing, but a second code must be refused with the
		// already-filled toast.
		inv = start(InvitationActivity.class, null);
		type(inv, R.id.edit_invitation, "13800000003");
		click(inv, R.id.btn_invitation);
		assertEquals("您已经填写过邀请码", toast());
	}
}
