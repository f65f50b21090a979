/*
 * Tests the news tab of the main page: a hot strip of three items above the list, the paged
 * message list with footer and header refresh, the message detail screen, and behaviour on failed
 * requests and on pages destroyed mid-request. openTab starts the main page, switches to the tab
 * and caches the list. rows and row skip header views, so counts and positions refer to messages
 * only. Each test first logs in as the farmer. A missing reply is made by stopping StubServer, and
 * offline switches the network off around a single pull.
 */
package com.telbetro.yinongbao_hd.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.MessageDetailActivity;
import com.telbetro.yinongbao_hd.fragment.NewsFragment;
import com.telbetro.yinongbao_hd.unit.MessageUnit;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;


/** 资讯页：热门信息横条、分页的信息列表、信息详情 */
public class NewsTest extends AppTestBase {
	/**
	 * Set by openTab, and again directly in leavingWhileTheNewsLoads. fragment() depends on it.
	 */
	private MainPageActivity main;
	/**
	 * Cached by openTab. It is looked up again after switching tabs, so later checks read the list
	 * that is on screen now.
	 */
	private ListView list;

	@Before
	public void loginAsFarmer() {
		login(FARMER);
	}

	private void openTab() {
		main = start(MainPageActivity.class, null);
		// ll_main_set switches to the tab holding the news fragment. idle lets the first page
		// arrive before the list is read.
		main.findViewById(R.id.ll_main_set).performClick();
		idle();
		list = (ListView) main.findViewById(R.id.list_exper);
	}

	private NewsFragment fragment() {
		// Finds the news fragment in ll_bodyer by casting. This only works once openTab, or the
		// same tab click, has shown it.
		return (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.ll_bodyer);
	}

	/** 列表中信息的条数（不含头部） */
	private int rows() {
		// Example: with one header view and an adapter count of 11, this returns 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private MessageUnit row(int i) {
		// i counts from the first message, so row(0) is the adapter item at getHeaderViewsCount().
		return (MessageUnit) list.getAdapter().getItem(i + list.getHeaderViewsCount());
	}

	@Test
	public void tabShowsHotStripAndPagesTheList() {
		openTab();
		ViewGroup strip = (ViewGroup) main.findViewById(R.id.holist);
		// The strip holds three hot items. The first one's title is also the first list row's
		// title.
		assertEquals(3, strip.getChildCount());
		assertEquals("益农宝客户端新版上线", ((TextView) strip.getChildAt(0).findViewById(R.id.txt_admes)).getText().toString());
		assertEquals(10, rows());
		assertEquals("益农宝客户端新版上线", row(0).getTitle());
		PullToRefreshView pull = (PullToRefreshView) main.findViewById(R.id.pullview);
		// Calls the paging callback directly instead of simulating a pull. A first page of 10 plus
		// a second page of 3 gives 13.
		fragment().onFooterRefresh(pull);
		idle();
		assertEquals(13, rows());
		assertEquals("农业部发布春耕备耕技术指导意见", row(12).getTitle());
		// The third page is empty: the no-data toast shows and the 13 rows stay.
		fragment().onFooterRefresh(pull);
		idle();
		assertEquals("暂无数据", toast());
		assertEquals(13, rows());
		// A header refresh reloads only the first page, back to 10 rows.
		fragment().onHeaderRefresh(pull);
		idle();
		assertEquals(10, rows());
		// 翻页后切到首页再回来：重新从第一页显示
		fragment().onFooterRefresh(pull);
		idle();
		// Leaving the tab after paging and coming back must show the first page again, not 13
		// rows.
		main.findViewById(R.id.ll_main_home).performClick();
		idle();
		main.findViewById(R.id.ll_main_set).performClick();
		idle();
		list = (ListView) main.findViewById(R.id.list_exper);
		assertEquals(10, rows());
		assertEquals("益农宝客户端新版上线", row(0).getTitle());
	}

	@Test
	public void tappingAMessageOrAHotItemOpensItsDetail() {
		openTab();
		// The header count plus 1 is the second message, whose id is "12".
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent i = next(main);
		assertEquals(MessageDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("12", i.getStringExtra("id"));
		ViewGroup strip = (ViewGroup) main.findViewById(R.id.holist);
		// The third hot item carries id "10" and modelId "3". The detail screen is then started
		// with exactly those extras.
		strip.getChildAt(2).findViewById(R.id.iv_ad).performClick();
		i = next(main);
		assertEquals("10", i.getStringExtra("id"));
		assertEquals("3", i.getStringExtra("modelId"));

		MessageDetailActivity detail = start(MessageDetailActivity.class, i.getExtras());
		assertEquals("测土配方施肥知识问答", ((TextView) detail.findViewById(R.id.tv_detail_title)).getText().toString());
		assertEquals("2016-05-10 09:10", ((TextView) detail.findViewById(R.id.tv_detail_date)).getText().toString());
		// The body is loaded as HTML data rather than by URL, so the check reads the last
		// loadDataWithBaseURL content.
		String html = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("什么是测土配方施肥"));
	}

	@Test
	public void aMessageOfAnotherModelIsNotFound() {
		// Message 10 belongs to model 3. Asking for it under model 1 must give the not-found
		// toast.
		Bundle b = new Bundle();
		b.putString("id", "10");
		b.putString("modelId", "1");
		start(MessageDetailActivity.class, b);
		assertEquals("信息不存在", toast());
	}

	@Test
	public void aMessageWithoutItsBodyShowsTheFailure() {
		// Deletes introduce from message 10 in the StubServer's message table, so the reply comes
		// without a body. The page must then show the network toast and hide ll_bodyer.
		JSONObject m = StubServer.find(StubServer.ensureStarted().table("message"), "id", "10");
		m.remove("introduce");
		Bundle b = new Bundle();
		b.putString("id", "10");
		b.putString("modelId", "3");
		MessageDetailActivity detail = start(MessageDetailActivity.class, b);
		assertEquals(string(R.string.toast_net_link), toast());
		assertEquals(View.GONE, detail.findViewById(R.id.ll_bodyer).getVisibility());
	}

	@Test
	public void theHotStripRowAndRowsLeftByAFailedRefreshCanBeTapped() {
		openTab();
		// Drains the intents started so far so that the null check below sees only what the header
		// tap starts.
		while (next(main) != null)
			;// 登录时打开的页面
		// Position 0 is the header row holding the strip, and tapping it must start nothing.
		list.performItemClick(null, 0, 0);// 热门横条所在的头部行
		assertNull(next(main));
		// With the server stopped, the header refresh gets no reply. The rows loaded before must
		// stay in place and stay tappable.
		StubServer.ensureStarted().stop();// 服务器无回复
		fragment().onHeaderRefresh((PullToRefreshView) main.findViewById(R.id.pullview));
		idle();
		assertEquals(string(R.string.toast_net_link), toast());
		// After the failed refresh, header count plus 1 still maps to id "12", so the old rows
		// were kept.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		assertEquals("12", next(main).getStringExtra("id"));
	}

	@Test
	public void aPullWithoutNetworkOrWithoutReplyDoesNotSkipAPage() {
		openTab();
		PullToRefreshView pull = (PullToRefreshView) main.findViewById(R.id.pullview);
		StubServer.ensureStarted().stop();// 服务器无回复
		// A footer refresh that gets no reply must not advance the page. The retry after the
		// restart still loads page two, giving 13 rows.
		fragment().onFooterRefresh(pull);
		idle();
		assertEquals(string(R.string.toast_net_link), toast());
		StubServer.ensureStarted();
		fragment().onFooterRefresh(pull);
		idle();
		assertEquals(13, rows());

		fragment().onHeaderRefresh(pull);
		idle();
		// The network is off only for the first pull. The next online pull must still fetch page
		// two, not page three, which the 13 rows confirm.
		offline(true);
		fragment().onFooterRefresh(pull);
		offline(false);
		fragment().onFooterRefresh(pull);
		idle();
		assertEquals(13, rows());
	}

	/** 请求还没有回复时离开（如旋转屏幕）：不崩溃，进度框随页面关闭 */
	@Test
	public void leavingWhileTheNewsLoads() {
		// First case: the tab is shown and the activity destroyed at once. The idle that follows
		// delivers any late reply to the destroyed page, and that must not crash.
		ActivityController<MainPageActivity> c = Robolectric.buildActivity(MainPageActivity.class).setup();
		idle();
		c.get().findViewById(R.id.ll_main_set).performClick();
		c.get().getSupportFragmentManager().executePendingTransactions();
		c.pause().stop().destroy();
		idle();

		c = Robolectric.buildActivity(MainPageActivity.class).setup();
		idle();
		main = c.get();
		main.findViewById(R.id.ll_main_set).performClick();
		idle();
		// Second case: a page-two request shows a progress dialog, and destroying the page must
		// dismiss it.
		fragment().onFooterRefresh((PullToRefreshView) main.findViewById(R.id.pullview));
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd instanceof ProgressDialog && pd.isShowing());
		c.pause().stop().destroy();
		assertFalse(pd.isShowing());
		idle();

		Bundle b = new Bundle();
		b.putString("id", "10");
		b.putString("modelId", "3");
		// Third case: create alone is expected to start the detail request and show its dialog,
		// and destroy right after must close it.
		ActivityController<MessageDetailActivity> d = Robolectric
				.buildActivity(MessageDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtras(b)).create();
		pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		d.destroy();
		assertFalse(pd.isShowing());
		idle();
	}

	private static String string(int id) {
		// Resolves a string resource so that toasts are compared with the app's own text.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
