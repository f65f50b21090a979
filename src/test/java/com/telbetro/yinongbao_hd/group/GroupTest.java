package com.telbetro.yinongbao_hd.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.group.CreateLandscapeGroupActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupActiveTieziLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupBioDetailActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupBioPostLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupInductionLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupMainLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupMemberManageLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupMemberShenheLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupMenbersLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupPersonInfoLandscape;
import com.telbetro.yinongbao_hd.activity.group.GroupSearchListLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupUploadPhotoActivity;
import com.telbetro.yinongbao_hd.activity.group.SearchGroupLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.group.SetGroupIconLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowLedgeLandscapeQuestionActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.ShareToGroupLandscapeActivity;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** 群组：群大厅、创建、介绍、帖子、帖子详情、成员、管理、审核、群头像 */
public class GroupTest extends AppTestBase {
	/**
	 * Pattern for the icon URL the server gives back after an upload: digits, then "_mlogo_", then
	 * any name ending in ".jpg", for example ".../files/1712_mlogo_a.jpg"; the Java backslashes
	 * become regex \d and \. escapes.
	 */
	private static final String UPLOADED = "http://127.0.0.1:18086/files/\\d+_mlogo_.*\\.jpg";

	@Test
	public void hallTabsWithPagingSearchAndOpeningAGroup() {
		login(EXPERT);
		MainPageActivity home = start(MainPageActivity.class, null);
		home.findViewById(R.id.rl_main_group).performClick();
		GroupMainLandscapeActivity main = startNext(home, GroupMainLandscapeActivity.class);
		// 热门：按活跃度排，上拉翻页，到底提示
		AdapterView<?> hot = main.findViewById(R.id.gridview);
		// The first page of hot groups holds 10, ordered so the most active group comes first.
		assertEquals(10, hot.getAdapter().getCount());
		assertEquals("寿光黄瓜交流群", texts(hot, R.id.txt_group_groupname).get(0));
		pullUp(main);
		// The second page adds 6, so 16 in all. A third pull gets nothing back and only shows the
		// toast below, leaving the count unchanged.
		assertEquals(16, hot.getAdapter().getCount());
		pullUp(main);
		assertEquals("暂无数据", toast());
		hot.performItemClick(null, 0, 0);
		Intent intro = next(main);
		assertEquals(GroupInductionLandscapeActivity.class.getName(), intro.getComponent().getClassName());
		// Tapping a hall group opens its intro screen, passing the group number under the key
		// "fid".
		assertEquals("101", intro.getStringExtra("fid"));

		// 推荐：按作物分类，点作物进入该作物的群
		main.findViewById(R.id.txt_group_recommend).performClick();
		// Switching tabs swaps the fragment in the body container, and the new tab loads from the
		// server, so idle() must run before current() is read.
		idle();
		AdapterView<?> types = current(main).getView().findViewById(R.id.list_exper);
		assertEquals(Arrays.asList("粮食作物", "蔬菜"), texts(types, R.id.txt_group_cropname).subList(0, 2));
		pullUp(main);
		assertEquals(11, types.getAdapter().getCount());
		// Each crop-type row holds its own grid of crops, so the row view is built straight from
		// the adapter to reach that inner grid.
		View row = types.getAdapter().getView(0, null, types);
		AdapterView<?> crops = row.findViewById(R.id.gv_group_foodcrp);
		crops.performItemClick(null, 0, 0);
		// Crop 0 of the first type leads to a search list that holds one group.
		GroupSearchListLandscapeActivity crop = startNext(main, GroupSearchListLandscapeActivity.class);
		assertEquals(Arrays.asList("小麦高产技术群"), texts(crop.findViewById(R.id.gridview), R.id.txt_group_groupname));

		// 我的群组：11 个，翻页；点开进入帖子
		main.findViewById(R.id.txt_group_dynamic).performClick();
		idle();
		AdapterView<?> mine = current(main).getView().findViewById(R.id.gridview);
		// The user's own groups page in 10 at a time; the 11th arrives on the next pull.
		assertEquals(10, mine.getAdapter().getCount());
		pullUp(main);
		assertEquals(11, mine.getAdapter().getCount());
		mine.performItemClick(null, 0, 0);
		assertEquals(GroupActiveTieziLandscapeActivity.class.getName(), next(main).getComponent().getClassName());

		// 搜索
		EditText search = main.findViewById(R.id.edt_landscape_search);
		search.setText("黄瓜");
		// The search key on the keyboard opens the search screen with the typed word; the hall
		// keeps its own tabs.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SearchGroupLandscapeActivity found = startNext(main, SearchGroupLandscapeActivity.class);
		AdapterView<?> grid = found.findViewById(R.id.grid_exper);
		assertEquals(Arrays.asList("寿光黄瓜交流群"), texts(grid, R.id.txt_group_groupname));
		found.onFooterRefresh((PullToRefreshView) found.findViewById(R.id.pullview));// 下一页仍按大厅的关键词
		idle();
		assertEquals(Arrays.asList("寿光黄瓜交流群"), texts(grid, R.id.txt_group_groupname));
		EditText again = found.findViewById(R.id.edt_landscape_search);
		again.setText("养殖");
		again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// A second search on the search screen replaces the results with groups matching the new
		// word.
		assertEquals(Arrays.asList("生猪养殖交流群", "水产养殖群"), texts(grid, R.id.txt_group_groupname));
		grid.performItemClick(null, 1, 1);
		// Row 1 of the new results is the second aquaculture group, whose number is 114.
		assertEquals("114", next(found).getStringExtra("fid"));
	}

	@Test
	public void expertCreatesAGroupSetsItsIconAndIsItsAdmin() throws Exception {
		login(EXPERT);
		GroupMainLandscapeActivity main = start(GroupMainLandscapeActivity.class, null);
		// This view is the create-group entry, which is shown to an expert; the farmer test below
		// checks that it is hidden.
		main.findViewById(R.id.tv_landscape_view).performClick();
		CreateLandscapeGroupActivity create = startNext(main, CreateLandscapeGroupActivity.class);
		((EditText) create.findViewById(R.id.et_title)).setText("黄瓜新品种交流群");
		create.findViewById(R.id.et_type).performClick();
		// Each of the two selectors opens a popup list; the crop list depends on the type picked
		// first.
		pick(R.id.listview, 1); // 蔬菜
		create.findViewById(R.id.et_zuowo_name).performClick();
		pick(R.id.listview, 0); // 黄瓜
		((EditText) create.findViewById(R.id.et_dec)).setText("交流黄瓜新品种的表现。");
		create.findViewById(R.id.btn_next).performClick();
		idle();
		assertEquals("群组创建成功", toast());
		SetGroupIconLandscapeActivity icon = startNext(create, SetGroupIconLandscapeActivity.class);
		// The server gives the new group the next free number, which is passed on as "groupId",
		// not "fid".
		assertEquals("117", icon.getIntent().getStringExtra("groupId"));

		icon.findViewById(R.id.btn_photo).performClick();
		// The photo button opens an album/camera popup; pickPhoto() chooses the album and returns
		// a file.
		pickPhoto(icon);
		// The header's right button uploads the picked photo before moving on to the intro.
		icon.findViewById(R.id.tv_headerright).performClick();
		idle();
		assertEquals("群头像上传成功", toast());
		GroupInductionLandscapeActivity intro = startNext(icon, GroupInductionLandscapeActivity.class);
		assertEquals("黄瓜新品种交流群", text(intro, R.id.tv_header_title));
		assertEquals("李明华", text(intro, R.id.txt_group_mangername));
		// A new group has only its creator as a member, so the count is 1.
		assertEquals("1", text(intro, R.id.txt_group_membernum));
		assertEquals("黄瓜", text(intro, R.id.txt_group_category));
		// The icon-edit view shows here because the creator is the admin.
		assertEquals(View.VISIBLE, intro.findViewById(R.id.txt_group_image).getVisibility());
		intro.findViewById(R.id.tv_headerright).performClick();
		// The intro's header button passes the current icon on, and that icon now matches an
		// uploaded file.
		assertTrue(next(intro).getStringExtra("icon").matches(UPLOADED));
	}

	@Test
	public void createRefusesEmptyOrTooLongFieldsAndFarmersCannotCreate() {
		login(FARMER);
		GroupMainLandscapeActivity main = start(GroupMainLandscapeActivity.class, null);
		// A farmer does not get the create entry in the hall.
		assertEquals(View.GONE, main.findViewById(R.id.tv_landscape_view).getVisibility());

		// Starting the create screen directly gets past the hidden entry, so the server's own
		// check can be reached.
		CreateLandscapeGroupActivity create = start(CreateLandscapeGroupActivity.class, null);
		EditText name = create.findViewById(R.id.et_title);
		create.findViewById(R.id.btn_next).performClick();
		// Checks run in this order: name present, name length, crop picked, description present.
		// Each failure stops before any request is made.
		assertEquals("请输入群组名称", toast());
		name.setText("群");
		create.findViewById(R.id.btn_next).performClick();
		// A one-character name is refused, because a name needs 2 to 10 characters.
		assertEquals("群组名称应为2到10个字", toast());
		name.setText("番茄交流群");
		create.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择群组作物", toast());
		create.findViewById(R.id.et_type).performClick();
		pick(R.id.listview, 1);
		create.findViewById(R.id.et_zuowo_name).performClick();
		// The same popup list id serves both selectors; position 1 in each is picked here.
		pick(R.id.listview, 1);
		create.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入群组简介", toast());
		// 服务器也只让专家创建
		((EditText) create.findViewById(R.id.et_dec)).setText("番茄种植。");
		create.findViewById(R.id.btn_next).performClick();
		idle();
		// Every local check now passes, so the refusal comes from the server's reply.
		assertEquals("只有专家才能创建群组", toast());
	}

	@Test
	public void introShowsFactsAFarmerJoinsAndAMemberLeaves() {
		login(FARMER);
		GroupInductionLandscapeActivity intro = intro("101");
		assertEquals("寿光黄瓜交流群", text(intro, R.id.tv_header_title));
		assertEquals("李明华", text(intro, R.id.txt_group_mangername));
		assertEquals("101", text(intro, R.id.txt_group_number));
		assertEquals("2", text(intro, R.id.txt_group_membernum));
		// The level is shown with the unit character appended to the number.
		assertEquals("1级", text(intro, R.id.txt_group_grouplevel));
		assertEquals("河南省 郑州市", text(intro, R.id.txt_group_address));
		assertEquals(View.VISIBLE, intro.findViewById(R.id.img_group_mid).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.img_group_right).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.rl_add).getVisibility()); // 已是成员
		assertEquals(View.GONE, intro.findViewById(R.id.lay_shenhe).getVisibility()); // 不是管理员

		// 加入：成为申请人，群主在介绍页看到一条待审核；再申请被拒
		intro = intro("103");
		intro.findViewById(R.id.rl_add).performClick();
		idle();
		assertEquals("申请已提交，请等待审核", toast());
		// After a successful apply, the intro closes itself.
		assertTrue(intro.isFinishing());
		// A fresh intro for the same group sends a second apply, and the server refuses it as a
		// duplicate.
		intro("103").findViewById(R.id.rl_add).performClick();
		idle();
		assertEquals("您已申请，请等待审核", toast());
		login(EXPERT);
		// The pending count is only shown to the group's admin, so the expert logs in to see it.
		assertEquals("1", text(intro("103"), R.id.txt_group_notenum));

		// 退出：从成员列表点自己，退出后不在列表里
		login(FARMER);
		intro = intro("102");
		intro.findViewById(R.id.lay_menbers).performClick();
		GroupMenbersLandscapeActivity members = startNext(intro, GroupMenbersLandscapeActivity.class);
		AdapterView<?> list = members.findViewById(R.id.list);
		assertEquals(Arrays.asList("李明华", "陈晓峰", "张大山", "王秀英"), texts(list, R.id.title));
		// Row 2 is the logged-in farmer, so the profile that opens offers the exit button.
		list.performItemClick(null, 2, 2);
		GroupPersonInfoLandscape me = startNext(members, GroupPersonInfoLandscape.class);
		me.findViewById(R.id.exitBtn).performClick();
		idle();
		assertEquals("已退出群组", toast());
		// A freshly started members screen fetches the list again, showing the leave on the
		// server.
		members = start(GroupMenbersLandscapeActivity.class, extras("groupId", "102"));
		assertEquals(Arrays.asList("李明华", "陈晓峰", "王秀英"), texts(members.findViewById(R.id.list), R.id.title));
		// The intro's member count drops from 4 to 3 with the same leave.
		assertEquals("3", text(intro("102"), R.id.txt_group_membernum));
	}

	@Test
	public void joinNeedsLoginAndTheFounderCannotLeave() {
		// No login has happened yet, so the join tap goes to the login screen instead of sending a
		// request.
		GroupInductionLandscapeActivity intro = intro("103");
		intro.findViewById(R.id.rl_add).performClick();
		assertEquals(LoginActivity.class.getName(), next(intro).getComponent().getClassName());
		GroupMainLandscapeActivity main = start(GroupMainLandscapeActivity.class, null);
		main.findViewById(R.id.txt_group_dynamic).performClick();
		// The "my groups" tab also needs a user and sends a guest to login.
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());

		login(EXPERT);
		// Person 2 is the founder of group 101, who is also the logged-in expert.
		GroupPersonInfoLandscape me = start(GroupPersonInfoLandscape.class, extras("personId", "2", "groupId", "101"));
		assertEquals("李明华", text(me, R.id.txt_group_personrealname));
		me.findViewById(R.id.exitBtn).performClick();
		idle();
		// The server refuses to let the founder leave, and the reply comes back as this toast.
		assertEquals("群主不能退出群组", toast());
	}

	@Test
	public void postsPageAndANewPostWithAPhotoHeadsTheList() throws Exception {
		login(EXPERT);
		GroupActiveTieziLandscapeActivity posts = start(GroupActiveTieziLandscapeActivity.class, extras("fid", "101"));
		AdapterView<?> list = posts.findViewById(R.id.list_exper);
		assertEquals("黄瓜追肥用什么肥好", texts(list, R.id.title).get(0));
		// Posts page in 10; the second pull adds 2 and a third pull adds none.
		assertEquals(10, list.getAdapter().getCount());
		posts.onFooterRefresh((PullToRefreshView) posts.findViewById(R.id.pullview));
		idle();
		assertEquals(12, list.getAdapter().getCount());
		posts.onFooterRefresh((PullToRefreshView) posts.findViewById(R.id.pullview));
		idle();
		assertEquals(12, list.getAdapter().getCount());

		posts.findViewById(R.id.tv_headerright).performClick();
		GroupBioPostLandscapeActivity post = startNext(posts, GroupBioPostLandscapeActivity.class);
		post.findViewById(R.id.rl_header_right).performClick();
		assertEquals("请输入内容", toast());
		((EditText) post.findViewById(R.id.edt_context)).setText("黄瓜开始采收了");
		AdapterView<?> photos = post.findViewById(R.id.gv_photo);
		// Cell 0 of an empty photo grid is the add cell, which opens the album/camera popup.
		photos.performItemClick(null, 0, 0);
		pickPhoto(post);
		// One picked photo plus the add cell make 2 cells.
		assertEquals(2, photos.getAdapter().getCount());
		post.findViewById(R.id.rl_header_right).performClick();
		idle();
		assertEquals("发布成功", toast());
		assertTrue(post.isFinishing());
		// The post screen was started by the test, not by the list, so its result code is handed
		// to the list by hand; the list then reloads and shows the new post first.
		shadowOf(posts).receiveResult(new Intent(posts, GroupBioPostLandscapeActivity.class), shadowOf(post).getResultCode(), null);
		idle();
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("黄瓜开始采收了", ((TextView) first.findViewById(R.id.title)).getText().toString());
		// The new post carries a photo, so its row shows the thumbnail.
		assertEquals(View.VISIBLE, first.findViewById(R.id.iv_photo).getVisibility());

		list.performItemClick(null, 0, 0);
		Intent detail = next(posts);
		assertEquals(GroupBioDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The server numbers the new post 9108, and that number is passed to the detail screen as
		// "id".
		assertEquals("9108", detail.getStringExtra("id"));
	}

	@Test
	public void postDetailRepliesMoreCollectAndShare() throws Exception {
		login(FARMER);
		GroupBioDetailActivity detail = start(GroupBioDetailActivity.class, extras("id", "9012"));
		assertEquals("结瓜期以高钾水溶肥为主，少量多次。", text(detail, R.id.tv_content));
		assertEquals("李明华", text(detail, R.id.tv_name));
		// The header shows the total reply count, 6, while the list below holds only the first 5.
		assertEquals("评论 6", text(detail, R.id.tv_comment));
		AdapterView<?> replies = detail.findViewById(R.id.list_question);
		assertEquals(5, texts(replies, R.id.tv_content).size());
		// The list has a footer, so its outer adapter counts one more row than texts() returns;
		// the last position is the "more" row.
		Adapter withFooter = replies.getAdapter();
		View more = withFooter.getView(withFooter.getCount() - 1, null, replies).findViewById(R.id.tv_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		KnowLedgeLandscapeQuestionActivity all = startNext(detail, KnowLedgeLandscapeQuestionActivity.class);
		// The full reply list is opened with type 2 and shows all 6 replies.
		assertEquals(2, all.getIntent().getIntExtra("type", 0));
		assertEquals(6, ((AdapterView<?>) all.findViewById(R.id.list)).getAdapter().getCount());

		// 带图回复
		((EditText) detail.findViewById(R.id.edt_comment_question)).setText("叶面再补点钙。");
		AdapterView<?> photos = detail.findViewById(R.id.gv_photo);
		photos.performItemClick(null, 0, 0);
		pickPhoto(detail);
		detail.findViewById(R.id.btn_question).performClick();
		idle();
		assertEquals("回复成功", toast());
		// A successful reply raises the header count from 6 to 7 and puts the new reply at the
		// top.
		assertEquals("评论 7", text(detail, R.id.tv_comment));
		assertEquals("叶面再补点钙。", texts(replies, R.id.tv_content).get(0));

		// 收藏、取消收藏
		detail.findViewById(R.id.rl_collect).performClick();
		idle();
		assertEquals("收藏成功", toast());
		// A fresh detail screen reads the collect state from the server; orange means collected.
		detail = start(GroupBioDetailActivity.class, extras("id", "9012"));
		assertEquals(detail.getResources().getColor(R.color.color_orange), ((TextView) detail.findViewById(R.id.tv_collect)).getCurrentTextColor());
		detail.findViewById(R.id.rl_collect).performClick();
		idle();
		assertEquals("已取消收藏", toast());
		// A second tap removes the collect, and the label turns gray again.
		assertEquals(detail.getResources().getColor(R.color.gray), ((TextView) detail.findViewById(R.id.tv_collect)).getCurrentTextColor());

		// 分享：QQ、微信朋友圈各启动对方的分享页；分享到群后出现在该群帖子里
		share(detail, R.id.tv_qq_f);
		Intent qq = next(detail);
		// QQ sharing targets QQ's package, with the post title as the subject.
		assertEquals("com.tencent.mobileqq", qq.getComponent().getPackageName());
		assertEquals("黄瓜追肥用什么肥好", qq.getStringExtra(Intent.EXTRA_SUBJECT));
		share(detail, R.id.tv_wechat_q);
		Intent wx = next(detail);
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", wx.getComponent().getClassName());
		// The shared text carries a link that contains this post's number.
		assertTrue(wx.getStringExtra(Intent.EXTRA_TEXT).contains("thread-9012"));
		share(detail, R.id.tv_group);
		ShareToGroupLandscapeActivity toGroup = startNext(detail, ShareToGroupLandscapeActivity.class);
		((AdapterView<?>) toGroup.findViewById(R.id.list)).performItemClick(null, 1, 1);
		// Picking a group opens a confirm dialog; its share button sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share).performClick();
		idle();
		assertEquals("分享成功", toast());
		GroupActiveTieziLandscapeActivity posts = start(GroupActiveTieziLandscapeActivity.class, extras("fid", "102"));
		assertEquals("黄瓜追肥用什么肥好", texts(posts.findViewById(R.id.list_exper), R.id.title).get(0));
	}

	@Test
	public void membersPageAndOpenTheirProfile() {
		// No login here: the members list and profiles of group 113 can be viewed by a guest.
		GroupMenbersLandscapeActivity members = start(GroupMenbersLandscapeActivity.class, extras("groupId", "113"));
		AdapterView<?> list = members.findViewById(R.id.list);
		List<String> roles = texts(list, R.id.ti);
		assertEquals(Arrays.asList("群主", "普通成员"), roles.subList(0, 2));
		// The first page holds 10 members with the founder first; one more comes on the second
		// pull.
		assertEquals(10, roles.size());
		members.onFooterRefresh((PullToRefreshView) members.findViewById(R.id.pullview));
		idle();
		assertEquals(11, list.getAdapter().getCount());
		members.onFooterRefresh((PullToRefreshView) members.findViewById(R.id.pullview));
		idle();
		// The third pull gets nothing, so only a toast appears and the count stays at 11.
		assertEquals("暂无数据", toast());
		assertEquals(11, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		GroupPersonInfoLandscape person = startNext(members, GroupPersonInfoLandscape.class);
		assertEquals("赵国强", text(person, R.id.txt_group_personrealname));
		assertEquals("山东省 寿光市", text(person, R.id.txt_group_personaddress));
		assertEquals("黄瓜", text(person, R.id.txt_group_personhobby));
		// The exit button is hidden on this profile when it is opened by a guest.
		assertEquals(View.GONE, person.findViewById(R.id.exitBtn).getVisibility());
	}

	@Test
	public void adminSetsARoleAndRemovesAMember() {
		login(EXPERT);
		GroupInductionLandscapeActivity intro = intro("102");
		intro.findViewById(R.id.txt_group_image).performClick();
		// The icon-edit view on the intro is the admin's way into member management.
		GroupMemberManageLandscapeActivity manage = startNext(intro, GroupMemberManageLandscapeActivity.class);
		AdapterView<?> list = manage.findViewById(R.id.list);
		// The founder is not listed among the members that can be managed.
		assertEquals(Arrays.asList("陈晓峰", "张大山", "王秀英"), texts(list, R.id.title));
		// The op3 action on row 2 changes that member's role, which the reload below shows.
		list.getAdapter().getView(2, null, list).findViewById(R.id.op3).performClick();
		idle();
		assertEquals("操作成功", toast());
		// The op5 action on row 0 removes that member, and the list reloads without them.
		list.getAdapter().getView(0, null, list).findViewById(R.id.op5).performClick();
		idle();
		assertEquals(Arrays.asList("张大山", "王秀英"), texts(list, R.id.title));
		list.performItemClick(null, 0, 0);
		// After the removal, row 0 is the member with person id 1.
		assertEquals("1", next(manage).getStringExtra("personId"));

		manage = start(GroupMemberManageLandscapeActivity.class, extras("groupId", "102"));
		// A fresh manage screen shows both remaining members with the same role.
		assertEquals(Arrays.asList("高级成员", "高级成员"), texts(manage.findViewById(R.id.list), R.id.ti));
		assertEquals("3", text(intro("102"), R.id.txt_group_membernum));
		// 设为群主：原群主成为管理员
		list = manage.findViewById(R.id.list);
		// op1 on row 0 hands the group to that member, and the old founder becomes an admin, as
		// the members list shows.
		list.getAdapter().getView(0, null, list).findViewById(R.id.op1).performClick();
		idle();
		assertEquals("操作成功", toast());
		list = start(GroupMenbersLandscapeActivity.class, extras("groupId", "102")).findViewById(R.id.list);
		assertEquals(Arrays.asList("张大山", "李明华", "王秀英"), texts(list, R.id.title));
		assertEquals(Arrays.asList("群主", "管理员", "高级成员"), texts(list, R.id.ti));
	}

	@Test
	public void adminApprovesOneApplicantAndIgnoresAnother() {
		login(EXPERT);
		GroupInductionLandscapeActivity intro = intro("101");
		// Group 101 has two pending applicants, shown only to its admin.
		assertEquals("2", text(intro, R.id.txt_group_notenum));
		intro.findViewById(R.id.lay_shenhe).performClick();
		GroupMemberShenheLandscapeActivity check = startNext(intro, GroupMemberShenheLandscapeActivity.class);
		AdapterView<?> list = check.findViewById(R.id.list);
		assertEquals(Arrays.asList("王秀英", "陈晓峰"), texts(list, R.id.title));
		check.onFooterRefresh((PullToRefreshView) check.findViewById(R.id.pullview)); // 没有第二页；审核后仍从第一页重取
		idle();
		// Approving the first applicant reloads the list from page 1, leaving one.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_agree).performClick();
		idle();
		assertEquals("已通过审核", toast());
		assertEquals(Arrays.asList("陈晓峰"), texts(list, R.id.title));
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_ignore).performClick();
		idle();
		// showedToast passes if this text was shown at any point, not only as the latest toast.
		assertTrue(ShadowToast.showedToast("未通过审核"));
		assertEquals(0, list.getAdapter().getCount());
		GroupMenbersLandscapeActivity members = start(GroupMenbersLandscapeActivity.class, extras("groupId", "101"));
		// The approved applicant now appears among the members; the ignored one does not.
		assertEquals(Arrays.asList("李明华", "张大山", "王秀英"), texts(members.findViewById(R.id.list), R.id.title));

		// 非管理员看不到审核名单
		login(FARMER);
		start(GroupMemberShenheLandscapeActivity.class, extras("groupId", "101"));
		// A farmer who opens the review screen directly is refused by the server, and the refusal
		// shows as this toast.
		assertEquals("只有群主和管理员可以操作", toast());
	}

	@Test
	public void adminChangesTheGroupIcon() throws Exception {
		login(EXPERT);
		GroupInductionLandscapeActivity intro = intro("101");
		intro.findViewById(R.id.tv_headerright).performClick();
		GroupUploadPhotoActivity upload = startNext(intro, GroupUploadPhotoActivity.class);
		// The upload screen receives the current icon URL from the intro.
		assertEquals("http://127.0.0.1:18086/files/photo1.png", upload.getIntent().getStringExtra("icon"));
		upload.findViewById(R.id.btn_submit).performClick();
		// A cancelled album pick leaves the screen waiting; the second try below goes through.
		shadowOf(upload).receiveResult(album(upload), Activity.RESULT_CANCELED, new Intent()); // 取消了相册
		upload.findViewById(R.id.btn_submit).performClick();
		pickPhoto(upload);
		// After a photo is picked, the system crop screen is started, and the upload only runs
		// once the crop returns.
		Intent crop = next(upload);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries an empty intent; the upload still succeeds.
		shadowOf(upload).receiveResult(crop, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("群头像上传成功", toast());
		intro = intro("101");
		intro.findViewById(R.id.tv_headerright).performClick();
		// The intro now passes on an icon URL that matches an uploaded file.
		assertTrue(next(intro).getStringExtra("icon").matches(UPLOADED));
	}

	@Test
	public void pullingForMoreWhileALoadRunsSkipsNoPage() {
		login(EXPERT);
		GroupMainLandscapeActivity main = start(GroupMainLandscapeActivity.class, null);
		// The three tabs and the list id in each, paired by index; hot and mine both use a grid
		// with the same id.
		int[] tabs = { R.id.txt_group_hotgroup, R.id.txt_group_recommend, R.id.txt_group_dynamic };
		int[] lists = { R.id.gridview, R.id.list_exper, R.id.gridview };
		List<Integer> counts = new ArrayList<Integer>();
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			idle();
			View tab = current(main).getView();
			// Each tab fragment serves as both header and footer listener, so it can be passed to
			// pullWhileLoading.
			pullWhileLoading((PullToRefreshView.OnHeaderRefreshListener) current(main), tab);
			counts.add(((AdapterView<?>) tab.findViewById(lists[i])).getAdapter().getCount());
		}
		GroupActiveTieziLandscapeActivity posts = start(GroupActiveTieziLandscapeActivity.class, extras("fid", "101"));
		// For an activity, the decor view is the root from which the pull view is found.
		pullWhileLoading(posts, posts.getWindow().getDecorView());
		counts.add(((AdapterView<?>) posts.findViewById(R.id.list_exper)).getAdapter().getCount());
		// 搜索页带空关键词打开：列出全部群
		SearchGroupLandscapeActivity all = start(SearchGroupLandscapeActivity.class, extras("search", ""));
		pullWhileLoading(all, all.getWindow().getDecorView());
		counts.add(((AdapterView<?>) all.findViewById(R.id.grid_exper)).getAdapter().getCount());
		// Each count equals two full pages with nothing skipped: 16 = 10 + 6 for hot and search,
		// 11 for recommend and mine, 12 for posts.
		assertEquals(Arrays.asList(16, 11, 11, 12, 16), counts); // 热门、推荐、我的群组、帖子、搜索
	}

	@Test
	public void searchOpenedWithoutAWordWaitsForOne() {
		SearchGroupLandscapeActivity found = start(SearchGroupLandscapeActivity.class, null);
		AdapterView<?> grid = found.findViewById(R.id.grid_exper);
		// With no word given, the search screen sends no request and the grid stays empty.
		assertEquals(0, grid.getAdapter().getCount());
		EditText word = found.findViewById(R.id.edt_landscape_search);
		word.setText("养殖");
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(Arrays.asList("生猪养殖交流群", "水产养殖群"), texts(grid, R.id.txt_group_groupname));
	}

	@Test
	public void hallRecreatedWhileRepliesAreOnTheirWayKeepsOneCopyOfEachTab() {
		login(EXPERT);
		// setup() runs the hall through create, start and resume, so it can later be recreated in
		// place.
		ActivityController<GroupMainLandscapeActivity> hall = Robolectric.buildActivity(GroupMainLandscapeActivity.class).setup();
		idle();
		List<android.support.v4.app.Fragment> tabs = new ArrayList<android.support.v4.app.Fragment>();
		for (int id : new int[] { R.id.txt_group_hotgroup, R.id.txt_group_recommend, R.id.txt_group_dynamic }) {
			hall.get().findViewById(id).performClick();
			idle();
			// One pull per tab brings in page 2, so the next pull asks for page 3.
			pullUp(hall.get());
			tabs.add(current(hall.get()));
		}
		for (android.support.v4.app.Fragment f : tabs) // 第三页“暂无数据”的回复还没到
			((PullToRefreshView.OnFooterRefreshListener) f).onFooterRefresh((PullToRefreshView) f.getView().findViewById(R.id.pullview));
		// The hall is recreated while the page-3 replies from the old fragments are still waiting.
		hall.recreate();
		idle();
		ViewGroup body = hall.get().findViewById(R.id.ll_group_bodyer);
		int shown = 0;
		for (int i = 0; i < body.getChildCount(); i++)
			shown += body.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		// After recreation the body still holds one fragment view per tab, 3 in all, with exactly
		// one visible.
		assertEquals(3, body.getChildCount());
		assertEquals(1, shown);
	}

	@Test
	public void manageRowsStayFoldedWhenReusedAndTappableAfterAFailedReload() {
		login(EXPERT);
		GroupMemberManageLandscapeActivity manage = start(GroupMemberManageLandscapeActivity.class, extras("groupId", "102"));
		AdapterView<?> list = manage.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		// Tapping the op toggle unfolds that row's action bar.
		row.findViewById(R.id.tv_op).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.lay_opt).getVisibility());
		// The unfolded row is then passed in as the recycled view for position 1, and it comes
		// back folded, so an open state does not carry over to another member.
		assertEquals(View.GONE, list.getAdapter().getView(1, row, list).findViewById(R.id.lay_opt).getVisibility());
		// 另一页移除了全部成员：这一页刷新得到“暂无数据”，旧行仍可点
		AdapterView<?> other = start(GroupMemberManageLandscapeActivity.class, extras("groupId", "102")).findViewById(R.id.list);
		// Removing row 0 three times on a second screen empties group 102's manageable members on
		// the server.
		for (int i = 0; i < 3; i++) {
			other.getAdapter().getView(0, null, other).findViewById(R.id.op5).performClick();
			idle();
		}
		// The refresh on the first screen now gets an empty reply, which leaves the old rows in
		// place.
		manage.onHeaderRefresh((PullToRefreshView) manage.findViewById(R.id.pullview));
		idle();
		list.performItemClick(null, 0, 0);
		// Row 0 still opens its profile, with the person id from the earlier load.
		assertEquals("4", next(manage).getStringExtra("personId"));
	}

	@Test
	public void aReplyTakesNinePhotosOnce() throws Exception {
		login(FARMER);
		GroupBioDetailActivity detail = start(GroupBioDetailActivity.class, extras("id", "9012"));
		AdapterView<?> photos = detail.findViewById(R.id.gv_photo);
		for (int i = 0; i < 9; i++) {
			// The add cell always sits after the photos, so after i photos it is at position i.
			photos.performItemClick(null, i, i); // 最后一格是“添加”
			pickPhoto(detail);
		}
		// After nine photos the add cell is gone, leaving exactly 9 cells.
		assertEquals(9, photos.getAdapter().getCount());
	}

	@Test
	public void aPostThatCannotReachTheServerStaysOpen() {
		login(EXPERT);
		GroupBioPostLandscapeActivity post = start(GroupBioPostLandscapeActivity.class, extras("groupId", "101"));
		((EditText) post.findViewById(R.id.edt_context)).setText("黄瓜开始采收了");
		// The stub server is stopped, so the post request cannot connect.
		StubServer.ensureStarted().stop();
		post.findViewById(R.id.rl_header_right).performClick();
		idle();
		assertEquals(post.getString(R.string.toast_net_link), toast());
		// A failed post keeps the screen open, so the typed text is kept.
		assertFalse(post.isFinishing());
	}

	@Test
	public void groupIconAfterACancelledPickAndFromTheCamera() throws Exception {
		login(EXPERT);
		SetGroupIconLandscapeActivity icon = start(SetGroupIconLandscapeActivity.class, extras("groupId", "101"));
		icon.findViewById(R.id.btn_photo).performClick();
		shadowOf(icon).receiveResult(album(icon), Activity.RESULT_CANCELED, null);
		// With no photo chosen, the header button skips the upload and goes straight to the intro.
		icon.findViewById(R.id.tv_headerright).performClick(); // 没有图片：直接进入群介绍
		assertEquals(GroupInductionLandscapeActivity.class.getName(), next(icon).getComponent().getClassName());
		// 相机写进给它的文件，交回不带 uri 的 intent
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		icon = start(SetGroupIconLandscapeActivity.class, extras("groupId", "101"));
		icon.findViewById(R.id.btn_photo).performClick();
		popup().getContentView().findViewById(R.id.tv_photo).performClick();
		Intent camera = next(icon);
		// The camera intent names the output file in EXTRA_OUTPUT; the test writes the fixture
		// photo there as if the camera had.
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/server/data/files/photo1.png"), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The camera returns an empty intent, so the screen has to read the photo from the file it
		// handed out.
		shadowOf(icon).receiveResult(camera, Activity.RESULT_OK, new Intent());
		icon.findViewById(R.id.tv_headerright).performClick();
		idle();
		assertEquals("群头像上传成功", toast());
	}

	/** 上一次加载还没回来时上拉：不发请求；之后上拉取到第二页 */
	private static void pullWhileLoading(PullToRefreshView.OnHeaderRefreshListener screen, View root) {
		// The pull view is looked up in the screen's own view tree.
		PullToRefreshView pull = root.findViewById(R.id.pullview);
		// A header refresh starts the first-page load, and the footer pull below comes in before
		// that load has finished.
		screen.onHeaderRefresh(pull);
		((PullToRefreshView.OnFooterRefreshListener) screen).onFooterRefresh(pull);
		// Once the pending replies are handled, the first page is in place.
		idle();
		((PullToRefreshView.OnFooterRefreshListener) screen).onFooterRefresh(pull);
		idle();
	}

	// ---- helpers ----

	private static GroupInductionLandscapeActivity intro(String fid) {
		// Opens the intro for the group with that number, passed under "fid" as the hall does.
		return start(GroupInductionLandscapeActivity.class, extras("fid", fid));
	}

	/**
	 * Reads the arguments as key, value pairs, for example ("fid", "101"); an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static android.os.Bundle extras(String... kv) {
		android.os.Bundle b = new android.os.Bundle();
		for (int i = 0; i < kv.length; i += 2)
			b.putString(kv[i], kv[i + 1]);
		return b;
	}

	/**
	 * Takes the intent that "from" launched, checks that it targets cls, and starts a new cls
	 * activity with that intent's extras.
	 */
	private static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent i = next(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i.getExtras());
	}

	private static String text(Activity a, int id) {
		// Fails with ClassCastException if the id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 列表每一行里某个 TextView 的文字 */
	private static List<String> texts(View list, int id) {
		// Unwraps a HeaderViewListAdapter so that header and footer views, such as the "more" row,
		// are left out. Each row is built fresh with no recycled view, so it reads what the
		// adapter would show now.
		AdapterView<?> view = (AdapterView<?>) list;
		Adapter adapter = view.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(((TextView) adapter.getView(i, null, view).findViewById(id)).getText().toString());
		return out;
	}

	/** 群大厅当前标签页的上拉加载 */
	private static void pullUp(FragmentActivity main) {
		// The tab shown is the fragment held in the hall's body container.
		android.support.v4.app.Fragment f = current(main);
		((PullToRefreshView.OnFooterRefreshListener) f).onFooterRefresh((PullToRefreshView) f.getView().findViewById(R.id.pullview));
		// Waits for the page request to come back before the caller counts rows.
		idle();
	}

	private static android.support.v4.app.Fragment current(FragmentActivity main) {
		// Returns the fragment in the body container, or null if none has been added.
		return main.getSupportFragmentManager().findFragmentById(R.id.ll_group_bodyer);
	}

	private static android.widget.PopupWindow popup() {
		// The latest popup shown by the app; the helpers below read lists and options from it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** 弹出窗里的列表选第 position 项 */
	private static void pick(int listId, int position) {
		// Works on the popup that is currently open, so the view that opens it must be clicked
		// first.
		AdapterView<?> list = popup().getContentView().findViewById(listId);
		list.performItemClick(null, position, position);
	}

	/** 在“相册/拍照”弹出窗里选相册，返回打开相册的 intent */
	private static Intent album(Activity a) {
		popup().getContentView().findViewById(R.id.tv_album).performClick();
		// The album option starts a GET_CONTENT request, and that intent is returned so a result
		// can be delivered for it.
		Intent album = next(a);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		return album;
	}

	/** 在“相册/拍照”弹出窗里选相册，交回一张图片 */
	private static void pickPhoto(Activity a) throws Exception {
		Intent album = album(a);
		// Each call copies the fixture photo into a new temp file, so every pick hands over a
		// separate file Uri.
		File photo = File.createTempFile("leaf", ".png");
		Files.copy(Paths.get("stubs/server/data/files/photo1.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** 打开分享弹出窗，点其中一项 */
	private static void share(Activity a, int id) {
		a.findViewById(R.id.rl_share).performClick();
		// The share button opens a popup of targets; id names the target to tap.
		popup().getContentView().findViewById(id).performClick();
	}
}
