/*
 * Tests the expert directory grid, an expert's page, that expert's question, article and company
 * lists, the tech article screen and the ask-an-expert screen. Each test taps a view, calls idle()
 * and checks counts, cell text, toasts or the next started intent. Rows are checked by building
 * their views through the adapter with getView. Popup options are found by walking the popup's
 * view tree for a TextView with the given label. startNext turns an intent the app started into a
 * real activity. loggedIn drains the intents left by logging in, so next() sees only what the
 * test's own tap started. One test edits a StubServer table row to produce a reply that lacks a
 * field.
 */
package com.telbetro.yinongbao_hd.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeAskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeListActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeTechnologyDetailActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExpertLandscapeMainActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.pri_exp.PriExpActivity;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The expert directory, an expert's page and lists, a tech article, asking an expert. */
public class ExpertTest extends AppTestBase {
	@Test
	public void directoryListsPagesFiltersSearchesOpensAndDials() {
		// The directory starts with 10 experts, and one pull adds page two's 2, giving 12.
		ExpertLandscapeMainActivity main = start(ExpertLandscapeMainActivity.class, null);
		AdapterView<?> grid = main.findViewById(R.id.gridview_exper);
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("李明华", cell(grid, 0, R.id.tv_exper_land_name));
		pullUp(main);
		assertEquals(12, grid.getAdapter().getCount());

		// Choosing a region is done in two popups: 按地区 opens the region list, then a region is
		// picked, and each tap reads the latest popup.
		main.findViewById(R.id.tv_landscape_view).performClick();
		tap(popup(), "按地区");
		tap(popup(), "河南省");
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("周建平", cell(grid, 1, R.id.tv_exper_land_name));

		// Resets the region to 全部 first, so the search below covers all regions.
		main.findViewById(R.id.tv_landscape_view).performClick();
		tap(popup(), "按地区");
		tap(popup(), "全部");
		search(main, "葡萄");
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("陈晓峰", cell(grid, 0, R.id.tv_exper_land_name));
		assertEquals("江苏省农科院", cell(grid, 0, R.id.tv_exper_land_company));

		// Position 1 among the two 葡萄 results is expert "12".
		grid.performItemClick(null, 1, 1);
		Intent detail = next(main);
		assertEquals(ExperLandscapeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("12", detail.getStringExtra("id"));
		// The phone icon on cell 0, 陈晓峰, dials that expert's mobile.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_exper_land_phone).performClick();
		assertEquals("tel:13800000004", next(main).getDataString());
	}

	@Test
	public void directoryPagingEndsAndAnUnknownSearchEmptiesTheGrid() {
		ExpertLandscapeMainActivity main = start(ExpertLandscapeMainActivity.class, null);
		AdapterView<?> grid = main.findViewById(R.id.gridview_exper);
		// The second pull after the 12 experts finds nothing, so it toasts and the grid keeps 12.
		pullUp(main);
		pullUp(main);
		assertEquals("没有更多专家了", toast());
		assertEquals(12, grid.getAdapter().getCount());
		// An unknown keyword empties the grid, and the toast quotes the keyword.
		search(main, "水产");
		assertEquals("没有找到“水产”相关的专家", toast());
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void expertPageShowsTheProfileAndFollowsAndUnfollows() {
		loggedIn(FARMER);
		ExperLandscapeDetailActivity page = expert("2");
		assertEquals("李明华", text(page, R.id.tv_exper_name));
		assertEquals("擅长作物：黄瓜、番茄", text(page, R.id.tv_exper_crop));
		assertEquals("地区：河南省郑州市金水区", text(page, R.id.tv_exper_adderss));
		// The follow count goes 25, 26, 25, read each time from a freshly opened page, so follows
		// are stored by the backend.
		assertEquals("关注 25", text(page, R.id.tv_exper_focus));
		page.findViewById(R.id.tv_exper_tab_left).performClick();
		idle();
		assertEquals("关注成功", toast());
		assertEquals("关注 26", text(expert("2"), R.id.tv_exper_focus));
		page.findViewById(R.id.tv_exper_tab_left).performClick();
		idle();
		assertEquals("已取消关注", toast());
		assertEquals("关注 25", text(expert("2"), R.id.tv_exper_focus));
	}

	@Test
	public void expertPageSignsAPrivateExpertAndHiresForACompany() {
		loggedIn(FARMER);
		ExperLandscapeDetailActivity page = expert("2");
		// Expert 2's page offers signing and hides hiring; expert 4's page shows hiring and hides
		// signing.
		assertEquals(View.GONE, page.findViewById(R.id.btn_exper_busi).getVisibility());
		page.findViewById(R.id.btn_exper_pri_exp).performClick();
		idle();
		assertEquals("签约成功，该专家已成为您的私人专家", toast());
		page.findViewById(R.id.btn_exper_pri_exp).performClick();
		idle();
		assertEquals("您已签约该专家", toast());
		// The PriExpActivity started with these extras lists the farmer's signed experts, which
		// must be exactly one after the sign-up.
		Bundle choose = new Bundle();
		choose.putBoolean("bool", true);
		choose.putString("expertId", "");
		AdapterView<?> signed = start(PriExpActivity.class, choose).findViewById(R.id.gridview_exper);
		assertEquals(1, signed.getAdapter().getCount());

		ExperLandscapeDetailActivity hire = expert("4");
		assertEquals(View.GONE, hire.findViewById(R.id.btn_exper_pri_exp).getVisibility());
		hire.findViewById(R.id.btn_exper_busi).performClick();
		idle();
		assertEquals("聘请申请已提交，请等待专家确认", toast());
	}

	@Test
	public void expertPagePhoneDialogDialsTheHotlineOrTheExpert() {
		ExperLandscapeDetailActivity page = expert("2");
		page.findViewById(R.id.tv_exper_tab_right).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog offers three numbers: the expert's own mobile and the two hotlines.
		assertEquals("专家电话：13800000002", text(dialog.findViewById(R.id.txt_exper)));
		dialog.findViewById(R.id.txt_exper).performClick();
		assertEquals("tel:13800000002", next(page).getDataString());
		dialog.findViewById(R.id.txt_96318_inpro).performClick();
		assertEquals("tel:96318", next(page).getDataString());
		dialog.findViewById(R.id.txt_96318_outpro).performClick();
		assertEquals("tel:400-00-12345", next(page).getDataString());
	}

	@Test
	public void followAndSignAskALoggedOutUserToLogIn() {
		ExperLandscapeDetailActivity page = expert("2");
		// Logged out, follow opens LoginActivity directly, while signing only shows a toast.
		page.findViewById(R.id.tv_exper_tab_left).performClick();
		assertEquals(LoginActivity.class.getName(), next(page).getComponent().getClassName());
		page.findViewById(R.id.btn_exper_pri_exp).performClick();
		idle();
		assertEquals("请先登录", toast());
	}

	@Test
	public void expertsQuestionsArticlesAndCompaniesOpenTheirItems() {
		ExperLandscapeDetailActivity page = expert("2");
		page.findViewById(R.id.label_exper_question).performClick();
		// Each list label starts an intent, which startNext turns into a live activity.
		ExperLandscapeListActivity questions = startNext(page);
		AdapterView<?> list = questions.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("玉米螟用什么药防治？", cell(list, 0, R.id.tv_title));
		list.performItemClick(null, 0, 0);
		assertOpened(questions, KnowledgeLandscapeDetailActivity.class, "8");

		page.findViewById(R.id.label_exper_technology).performClick();
		ExperLandscapeListActivity articles = startNext(page);
		list = articles.findViewById(R.id.list);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("早春大棚温湿度调控", cell(list, 0, R.id.tv_title));
		pullUp(articles);
		assertEquals(12, list.getAdapter().getCount());
		// Position 11 is the last of the 12 articles, and it maps to article id "1".
		list.performItemClick(null, 11, 11);
		assertOpened(articles, ExperLandscapeTechnologyDetailActivity.class, "1");

		page.findViewById(R.id.label_exper_company).performClick();
		ExperLandscapeCompanyActivity companies = startNext(page);
		AdapterView<?> grid = companies.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		Intent company = assertOpened(companies, ExhibitionLandscapeCompanyActivity.class, "3");
		assertEquals("河北沃土肥业集团", company.getStringExtra("company"));
	}

	@Test
	public void expertsQuestionListEndsAfterItsLastPage() {
		Bundle b = new Bundle();
		b.putString("id", "2");
		ExperLandscapeListActivity questions = start(ExperLandscapeListActivity.class, b);
		// Expert 2 has 4 questions, all on the first page, so the first pull finds nothing and the
		// list keeps 4.
		pullUp(questions);
		assertEquals("暂无数据", toast());
		assertEquals(4, ((AdapterView<?>) questions.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void techArticleShowsCollectsCommentsAndShares() {
		loggedIn(FARMER);
		ExperLandscapeTechnologyDetailActivity article = article("12");
		assertEquals("早春大棚温湿度调控", text(article, R.id.tv_detail_title));
		assertTrue(text(article, R.id.tv_detail_content).startsWith("早春大棚温湿度调控：要点一"));
		assertEquals("浏览 108", text(article, R.id.tv_look));
		assertEquals("评论 2", text(article, R.id.tv_comment));

		article.findViewById(R.id.rl_collect).performClick();
		idle();
		assertEquals("收藏成功", toast());
		// A fresh screen counts one more view, 108 to 109, and shows the stored star as 已收藏.
		ExperLandscapeTechnologyDetailActivity again = article("12");
		assertEquals("已收藏", text(again, R.id.tv_collect));
		assertEquals("浏览 109", text(again, R.id.tv_look));
		// Unstarring resets the label on this screen and on a freshly opened one.
		again.findViewById(R.id.rl_collect).performClick();
		idle();
		assertEquals("收藏", text(again, R.id.tv_collect));
		assertEquals("收藏", text(article("12"), R.id.tv_collect));

		((EditText) article.findViewById(R.id.edt_comment)).setText("照着做了，效果不错");
		article.findViewById(R.id.btn_sub).performClick();
		idle();
		assertEquals("评论成功", toast());
		// The comment count goes 2 to 3, and the new comment is row 0, ahead of the existing
		// comments.
		assertEquals("评论 3", text(article, R.id.tv_comment));
		AdapterView<?> comments = article.findViewById(R.id.list_comment);
		assertEquals("照着做了，效果不错", cell(comments, 0, R.id.tv_content));
		assertEquals(3, ((AdapterView<?>) article("12").findViewById(R.id.list_comment)).getAdapter().getCount());

		// Each share option starts an intent for the app named in its component; the QQ share
		// carries the title and the article's web_blog URL.
		article.findViewById(R.id.rl_share).performClick();
		popup().getContentView().findViewById(R.id.tv_qq_f).performClick();
		Intent qq = next(article);
		assertEquals("com.tencent.mobileqq", qq.getComponent().getPackageName());
		assertEquals("早春大棚温湿度调控", qq.getStringExtra("title"));
		assertTrue(qq.getStringExtra("targetUrl").endsWith("/api/web_blog?id=12"));
		article.findViewById(R.id.rl_share).performClick();
		popup().getContentView().findViewById(R.id.tv_wechat_q).performClick();
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", next(article).getComponent().getClassName());
	}

	@Test
	public void techArticleRefusesAnEmptyCommentAndAsksALoggedOutUserToLogIn() {
		ExperLandscapeTechnologyDetailActivity article = article("12");
		// Logged out, the star tap opens LoginActivity.
		article.findViewById(R.id.rl_collect).performClick();
		assertEquals(LoginActivity.class.getName(), next(article).getComponent().getClassName());
		loggedIn(FARMER);
		// An empty comment is refused with toast_comment, and the count stays at 2.
		article.findViewById(R.id.btn_sub).performClick();
		assertEquals(article.getString(R.string.toast_comment), toast());
		assertEquals("评论 2", text(article, R.id.tv_comment));
		Bundle b = new Bundle();
		b.putString("id", "999");
		// An id with no article shows a not-found toast instead of an empty screen.
		start(ExperLandscapeTechnologyDetailActivity.class, b);
		assertEquals("该文章不存在", toast());
	}

	@Test
	public void askThisExpertWithTextAndAPhotoAddsToTheExpertsQuestions() throws Exception {
		loggedIn(FARMER);
		// The photo flow below runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ExperLandscapeDetailActivity page = expert("2");
		page.findViewById(R.id.tv_exper_tab_middle).performClick();
		Intent intent = next(page);
		assertEquals("李明华", ((ExperUnit) intent.getSerializableExtra("data")).getName());
		// The ask screen is built from the very intent the expert page started, so the ExperUnit
		// it carries reaches the screen.
		ExperLandscapeAskActivity ask = Robolectric.buildActivity(ExperLandscapeAskActivity.class, intent).setup().get();
		assertEquals("李明华", text(ask, R.id.tv_exper_name));

		ViewGroup images = ask.findViewById(R.id.ll_ask_addimage);
		// Child 0 is the add-image slot; one picked photo makes 2 children.
		images.getChildAt(0).performClick();
		popup().getContentView().findViewById(R.id.tv_album).performClick();
		// The stub photo is copied into a temp file so the returned file Uri points at a real,
		// readable file.
		File photo = File.createTempFile("leaf", ".png");
		Files.copy(Paths.get("stubs/server/data/files/photo1.png"), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Intent album = shadowOf(ask).getNextStartedActivityForResult().intent;
		shadowOf(ask).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(2, images.getChildCount());

		((EditText) ask.findViewById(R.id.edt_ask_context)).setText("黄瓜叶片背面有白色霉层怎么办");
		// The header's right button submits the question; success toasts and finishes the screen.
		ask.findViewById(R.id.tv_headerright).performClick();
		idle();
		assertEquals("提问成功", toast());
		assertTrue(ask.isFinishing());
		page.findViewById(R.id.label_exper_question).performClick();
		ExperLandscapeListActivity questions = startNext(page);
		// The new question appears as row 0 of the expert's question list.
		assertEquals("黄瓜叶片背面有白色霉层怎么办", cell(questions.findViewById(R.id.list), 0, R.id.tv_title));
	}

	@Test
	public void askThisExpertRefusesEmptyText() {
		loggedIn(FARMER);
		// Builds the ExperUnit extra by hand, so no expert page is needed to reach the ask screen.
		ExperUnit unit = new ExperUnit();
		unit.setId("2");
		unit.setName("李明华");
		Bundle b = new Bundle();
		b.putSerializable("data", unit);
		ExperLandscapeAskActivity ask = start(ExperLandscapeAskActivity.class, b);
		ask.findViewById(R.id.tv_headerright).performClick();
		idle();
		assertEquals(ask.getString(R.string.toast_ask_context), toast());
		assertFalse(ask.isFinishing());
	}

	@Test
	public void aPullWithoutNetworkSkipsNoPageOfExpertsOrArticles() {
		Bundle b = new Bundle();
		b.putString("id", "2");
		b.putInt("type", 1);
		// Both screens show 12 rows after the pulls: the first 10 plus page two's 2. Had the
		// failed offline pull advanced the page, the online pull would have asked for a page past
		// two.
		Activity[] lists = { start(ExpertLandscapeMainActivity.class, null), start(ExperLandscapeListActivity.class, b) };
		for (Activity list : lists) {
			offline(true);
			pullUp(list);
			offline(false);
			pullUp(list);
			AdapterView<?> rows = list.findViewById(list instanceof ExpertLandscapeMainActivity ? R.id.gridview_exper : R.id.list);
			assertEquals(12, rows.getAdapter().getCount());
		}
	}

	@Test
	public void anExpertReplyLackingAFieldShowsTheFailureToast() {
		// Removes mobile from expert 2's row in the stub table. The page then leaves the name
		// empty and shows the network-failure toast, so the whole reply is treated as failed.
		StubServer.find(StubServer.ensureStarted().table("expert"), "id", "2").remove("mobile");// 服务器回复里没有 mobile
		assertEquals("", text(expert("2"), R.id.tv_exper_name));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_net_link), toast());
	}

	// ---- helpers ----


	private static void loggedIn(String user) {
		login(user);
		// Empties the started-activity queue so intents from logging in cannot be mistaken for the
		// test's own.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	private static ExperLandscapeDetailActivity expert(String id) {
		Bundle b = new Bundle();
		b.putString("id", id);
		return start(ExperLandscapeDetailActivity.class, b);
	}

	private static ExperLandscapeTechnologyDetailActivity article(String id) {
		Bundle b = new Bundle();
		b.putString("id", id);
		return start(ExperLandscapeTechnologyDetailActivity.class, b);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T startNext(Activity from) {
		Intent intent = next(from);
		try {
			// setup() runs the activity through resume, and idle() lets its first load finish
			// before the caller checks rows. A missing class becomes a test failure.
			T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Checks the started screen and its "id" extra, then returns the intent so other extras can be
	 * checked.
	 */
	private static Intent assertOpened(Activity from, Class<?> screen, String id) {
		Intent intent = next(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("id"));
		return intent;
	}

	private static void pullUp(Activity a) {
		((PullToRefreshView.OnFooterRefreshListener) a).onFooterRefresh((PullToRefreshView) a.findViewById(R.id.pullview));
		idle();
	}

	private static void search(ExpertLandscapeMainActivity main, String keyword) {
		EditText edt = main.findViewById(R.id.edt_landscape_search);
		edt.setText(keyword);
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	private static PopupWindow popup() {
		// Popups are read from the application shadow, so this is whichever popup the app opened
		// last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the button showing this text in the popup. */
	private static void tap(PopupWindow pop, String label) {
		View v = find(pop.getContentView(), label);
		if (v == null)
			throw new AssertionError("no " + label + " in the popup");
		v.performClick();
		idle();
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the label; Button
	 * extends TextView, so buttons match too.
	 */
	private static View find(View v, String label) {
		if (v instanceof TextView && label.equals(text(v)))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String cell(View list, int position, int id) {
		AdapterView<?> av = (AdapterView<?>) list;
		// Builds the row view at that position with no convertView and returns the text of the
		// child with the given id.
		return text(av.getAdapter().getView(position, null, av).findViewById(id));
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
