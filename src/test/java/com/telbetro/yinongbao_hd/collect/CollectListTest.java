/*
 * Exercises the nine favourites lists reached from the collect tab. Items are collected either by
 * clicking the collect control on their own detail page (collect) or by writing favourites for
 * user "1" straight into the StubServer (fav). Each list is then started and checked for its rows,
 * for the intent its first row opens, and for keyword search, pull-up paging and cancelling
 * favourites in edit mode. Row text is read by building each row's view through the adapter, so
 * the checks see adapter data rather than the on-screen layout. rows, search and assertOpens are
 * package-visible and reused by CollectAddTest.
 */
package com.telbetro.yinongbao_hd.collect;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MessageDetailActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectCropActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectExpertActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectHosiActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectKnowledgeActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectMesActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectPicActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectProductActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectShopActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectVideoActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupBioDetailActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestDetailLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoDesLandscapeActivity;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** 收藏页的九个列表：从条目自己的页面收藏后出现在列表里，搜索、翻页、编辑取消收藏 */
public class CollectListTest extends AppTestBase {
	@Before
	public void loginFarmer() {
		login(FARMER);
	}

	@Test
	public void expertFollowedOnHisPageShowsInExperts() {
		// Clicking tv_exper_tab_left on the expert's own detail page is what follows him; the list
		// then holds only that expert.
		collect(ExperLandscapeDetailActivity.class, R.id.tv_exper_tab_left, "id", "2");
		MyCollectExpertActivity list = start(MyCollectExpertActivity.class, null);
		assertEquals(Arrays.asList("李明华"), rows(list, R.id.list_exper, R.id.tv_title));
		assertOpens(list, R.id.list_exper, ExperLandscapeDetailActivity.class, "id", "2");
	}

	@Test
	public void questionOrGroupPostCollectedOnItsPageShowsInKnowledge() {
		collect(KnowledgeLandscapeDetailActivity.class, R.id.rl_collect, "id", "1");
		// Two screens feed one list: a knowledge question with id 1 and a group post with id 9012.
		collect(GroupBioDetailActivity.class, R.id.rl_collect, "id", "9012");
		MyCollectKnowledgeActivity list = start(MyCollectKnowledgeActivity.class, null);
		// The group post, collected second, is the first row, as the open to id 9012 below shows,
		// so this list puts the latest collect on top.
		assertEquals(Arrays.asList("黄瓜追肥用什么肥好", "大棚黄瓜叶片出现黄色斑点怎么办？"), rows(list, R.id.list_exper, R.id.tv_title));
		Intent post = assertOpens(list, R.id.list_exper, KnowledgeLandscapeDetailActivity.class, "id", "9012");
		// The group post opens in the knowledge detail screen, and starting that screen with the
		// same extras must show the post's body.
		KnowledgeLandscapeDetailActivity d = start(KnowledgeLandscapeDetailActivity.class, post.getExtras());
		assertEquals("结瓜期以高钾水溶肥为主，少量多次。", ((TextView) d.findViewById(R.id.tv_detail_content)).getText().toString());
	}

	@Test
	public void videoCollectedOnItsPageShowsInVideos() {
		collect(VideoDesLandscapeActivity.class, R.id.rl_video_collect, "id", VIDEO[0]);
		MyCollectVideoActivity list = start(MyCollectVideoActivity.class, null);
		// Video rows label themselves through a view with id title, not tv_title.
		assertEquals(Arrays.asList(VIDEO[1]), rows(list, R.id.list_exper, R.id.title));
		assertOpens(list, R.id.list_exper, VideoDesLandscapeActivity.class, "id", VIDEO[0]);
	}

	@Test
	public void pestCollectedOnItsPageShowsInPictures() {
		collect(PestDetailLandscapeActivity.class, R.id.tv_collect, "id", PEST[0]);
		MyCollectPicActivity list = start(MyCollectPicActivity.class, null);
		// A pest collected on its detail page lands in the pictures grid, labelled through
		// tv_company.
		assertEquals(Arrays.asList(PEST[1]), rows(list, R.id.gridview, R.id.tv_company));
		assertOpens(list, R.id.gridview, PestDetailLandscapeActivity.class, "id", PEST[0]);
	}

	@Test
	public void productCollectedOnItsPageShowsInProducts() {
		collect(ExhibitionLandscapeDetailActivity.class, R.id.tv_collect, "id", "1");
		MyCollectProductActivity list = start(MyCollectProductActivity.class, null);
		assertEquals(Arrays.asList("黄瓜种子 津优35"), rows(list, R.id.gridview, R.id.tv_company));
		assertOpens(list, R.id.gridview, ExhibitionLandscapeDetailActivity.class, "id", "1");
	}

	@Test
	public void companyCollectedOnItsPageShowsInShopsWithItsLevel() {
		// The company page is given the company name as an extra beside its id, and the list must
		// pass the same name back when it opens the page.
		collect(ExhibitionLandscapeCompanyActivity.class, R.id.tv_collect, "id", "1", "company", "寿光市绿源种业有限公司");
		MyCollectShopActivity list = start(MyCollectShopActivity.class, null);
		assertEquals(Arrays.asList("寿光市绿源种业有限公司"), rows(list, R.id.list_exper, R.id.tv_title));
		// A second column read from the same rows holds the member level text.
		assertEquals(Arrays.asList("金牌会员"), rows(list, R.id.list_exper, R.id.tv_position));
		Intent open = assertOpens(list, R.id.list_exper, ExhibitionLandscapeCompanyActivity.class, "id", "1");
		assertEquals("寿光市绿源种业有限公司", open.getStringExtra("company"));
	}

	@Test
	public void hospitalStarredOnItsPageShowsInHospitals() {
		// Hospitals are keyed by mid, not id, and the opening intent must also carry the name.
		collect(HospitalDetailActivity.class, R.id.image_hos_coll, "mid", "1", "name", "寿光蔬菜微医院1");
		MyCollectHosiActivity list = start(MyCollectHosiActivity.class, null);
		assertEquals(Arrays.asList("寿光蔬菜微医院1"), rows(list, R.id.list_exper, R.id.title));
		Intent open = assertOpens(list, R.id.list_exper, HospitalDetailActivity.class, "mid", "1");
		assertEquals("寿光蔬菜微医院1", open.getStringExtra("name"));
	}

	@Test
	public void newsListSearchesAndOpensTheMessage() {
		// News has no collect control on a page, so its favourites are written straight to the
		// server.
		fav("news", NEWS[0], NEWS[2]);
		MyCollectMesActivity list = start(MyCollectMesActivity.class, null);
		// Seeded ids 1 then 2 come back as NEWS[3] (id 2) before NEWS[1] (id 1): newest first.
		assertEquals(Arrays.asList(NEWS[3], NEWS[1]), rows(list, R.id.list_exper, R.id.tv_title));
		// Searching the first four characters of the id-1 title leaves only that row.
		search(list, NEWS[1].substring(0, 4));
		assertEquals(Arrays.asList(NEWS[1]), rows(list, R.id.list_exper, R.id.tv_title));
		Intent open = assertOpens(list, R.id.list_exper, MessageDetailActivity.class, "id", NEWS[0]);
		// modelId must come from the fifth seed field, NEWS[4].
		assertEquals(NEWS[4], open.getStringExtra("modelId"));
		search(list, "没有这个词");
		assertEquals(0, rows(list, R.id.list_exper, R.id.tv_title).size());
		// A search with no match clears the rows and shows the server's no-data message.
		assertEquals("暂无数据", toast());
	}

	/** 每个列表：勾一行取消收藏，再全选（两行）取消；退出编辑再进入后"全选"仍是全选 */
	@Test
	public void editTicksRowsAndCancelsTheirFavouritesInEveryList() {
		// Each entry is {list activity, adapter view id, favourite kind, three ids}; experts are
		// seeded with ids 2, 4 and 5 instead of 1 to 3.
		Object[][] lists = { { MyCollectCropActivity.class, R.id.list_exper, "type", "1", "2", "3" },
				{ MyCollectShopActivity.class, R.id.list_exper, "shop", "1", "2", "3" },
				{ MyCollectProductActivity.class, R.id.gridview, "product", "1", "2", "3" },
				{ MyCollectKnowledgeActivity.class, R.id.list_exper, "thread", "1", "2", "3" },
				{ MyCollectMesActivity.class, R.id.list_exper, "news", "1", "2", "3" },
				{ MyCollectHosiActivity.class, R.id.list_exper, "mpublic", "1", "2", "3" },
				{ MyCollectExpertActivity.class, R.id.list_exper, "expert", "2", "4", "5" },
				{ MyCollectVideoActivity.class, R.id.list_exper, "video", "1", "2", "3" },
				{ MyCollectPicActivity.class, R.id.gridview, "gallery", "1", "2", "3" } };
		for (Object[] l : lists) {
			String kind = (String) l[2];
			fav(kind, (String) l[3], (String) l[4], (String) l[5]);
			@SuppressWarnings("unchecked")
			Activity a = start((Class<? extends Activity>) l[0], null);
			AdapterView<?> list = a.findViewById((Integer) l[1]);
			// The kind is passed as the assertion message, so a failure names the list that broke.
			assertEquals(kind, 3, list.getAdapter().getCount());
			// tv_landscape_view switches edit mode, and in edit mode the item click at position 0
			// ticks the first row instead of opening it.
			a.findViewById(R.id.tv_landscape_view).performClick();
			list.performItemClick(null, 0, 0);
			a.findViewById(R.id.btn_cancel).performClick();
			idle();
			assertEquals(kind, 2, list.getAdapter().getCount());
			// With ids 1, 2, 3 seeded, row 0 is the newest, id 3; after it is cancelled the server
			// keeps l[4] then l[3], e.g. [2, 1].
			assertEquals(kind, Arrays.asList((String) l[4], (String) l[3]), server().favIds("1", kind));
			// Selects all, then leaves and re-enters edit mode; the second btn_all press must
			// still mean select all, so the cancel that follows removes both remaining rows.
			a.findViewById(R.id.btn_all).performClick();
			a.findViewById(R.id.tv_landscape_view).performClick();
			a.findViewById(R.id.tv_landscape_view).performClick();
			a.findViewById(R.id.btn_all).performClick();
			a.findViewById(R.id.btn_cancel).performClick();
			idle();
			assertEquals(kind, 0, list.getAdapter().getCount());
			// Both remaining favourites must also be gone on the server, not just from the
			// adapter.
			assertEquals(kind, 0, server().favIds("1", kind).size());
		}
	}

	/** 上拉加载下一页（footer 复位），到底回复"暂无数据"；从详情返回时不重复追加一页 */
	@Test
	public void pullUpLoadsTheNextPageAndReturningDoesNotRepeatIt() {
		// Twelve hospital favourites give one full page of ten and a second page of two.
		for (int i = 1; i <= 12; i++)
			fav("mpublic", String.valueOf(i));
		// Built with an ActivityController instead of start, so the test can drive the lifecycle
		// step by step later.
		ActivityController<MyCollectHosiActivity> c = Robolectric.buildActivity(MyCollectHosiActivity.class).setup();
		idle();
		MyCollectHosiActivity list = c.get();
		assertEquals(10, rows(list, R.id.list_exper, R.id.title).size());
		pullUp(list);
		List<String> all = rows(list, R.id.list_exper, R.id.title);
		assertEquals(12, all.size());
		// Row 12 is the hospital with id 1, the first one seeded, which matches newest-first
		// ordering across pages.
		assertEquals("寿光蔬菜微医院1", all.get(11));
		pullUp(list);
		// A third page returns nothing: the no-data toast appears and the row count stays at 12.
		assertEquals("暂无数据", toast());
		assertEquals(12, rows(list, R.id.list_exper, R.id.title).size());
		// Leaving through stop and coming back through restart must reload the first page rather
		// than append page two again, so the list ends with the same first ten rows.
		c.pause().stop().restart().start().resume();
		idle();
		assertEquals(all.subList(0, 10), rows(list, R.id.list_exper, R.id.title));
	}

	/** 断网时上拉不发请求，页数不变：联网后再上拉加载的仍是第二页 */
	@Test
	public void pullUpWithoutNetworkDoesNotSkipTheNextPage() {
		// Ids are given as a leading string that is padded to eleven ids below; the expert list
		// starts from 2,12,13 instead of 1,2,3.
		Object[][] lists = { { MyCollectMesActivity.class, R.id.list_exper, "news", "1,2,3" },
				{ MyCollectPicActivity.class, R.id.gridview, "gallery", "1,2,3" },
				{ MyCollectCropActivity.class, R.id.list_exper, "type", "1,2,3" },
				{ MyCollectExpertActivity.class, R.id.list_exper, "expert", "2,12,13" },
				{ MyCollectShopActivity.class, R.id.list_exper, "shop", "1,2,3" },
				{ MyCollectProductActivity.class, R.id.gridview, "product", "1,2,3" },
				{ MyCollectKnowledgeActivity.class, R.id.list_exper, "thread", "1,2,3" },
				{ MyCollectHosiActivity.class, R.id.list_exper, "mpublic", "1,2,3" },
				{ MyCollectVideoActivity.class, R.id.list_exper, "video", "1,2,3" } };
		for (Object[] l : lists) {
			String kind = (String) l[2];
			// 3 ids from the table plus 8 added here make 11: ten on page one, one on page two.
			fav(kind, l[3] + ",4,5,6,7,8,9,10,11");// 11 项：两页
			@SuppressWarnings("unchecked")
			Activity a = start((Class<? extends Activity>) l[0], null);
			AdapterView<?> list = a.findViewById((Integer) l[1]);
			assertEquals(kind, 10, list.getAdapter().getCount());
			// Offline, a pull-up must show the network toast and leave the page counter alone; if
			// the counter advanced, the next pull would ask for page three and the count would
			// stay at 10 instead of reaching 11.
			offline(true);
			pullUp(a);
			assertEquals(a.getString(R.string.toast_net_link), toast());
			offline(false);
			pullUp(a);
			assertEquals(kind, 11, list.getAdapter().getCount());
		}
	}

	/** 服务器拒绝取消（这项收藏已在别处取消）：行留在列表里，提示服务器的消息 */
	@Test
	public void shopCancelRejectedByTheServerKeepsTheRow() {
		fav("shop", "1", "2");
		// With shops 1 and 2 seeded, row 0 is shop 2 under newest-first ordering.
		MyCollectShopActivity a = start(MyCollectShopActivity.class, null);
		a.findViewById(R.id.tv_landscape_view).performClick();
		((AdapterView<?>) a.findViewById(R.id.list_exper)).performItemClick(null, 0, 0);
		// Removes shop 2's favourite on the server behind the list's back after it was ticked, so
		// the cancel below is refused and both rows must remain.
		server().setFav("1", "shop", "2", false);
		a.findViewById(R.id.btn_cancel).performClick();
		idle();
		assertEquals("没有这项收藏", toast());
		assertEquals(2, rows(a, R.id.list_exper, R.id.tv_title).size());
	}

	@Test
	public void noFavouritesShowsAnEmptyListAndTheServerMessage() {
		// With nothing seeded, loading shows the server's no-data message and an empty list.
		MyCollectShopActivity list = start(MyCollectShopActivity.class, null);
		assertEquals("暂无数据", toast());
		assertEquals(0, rows(list, R.id.list_exper, R.id.tv_title).size());
		list.findViewById(R.id.tv_landscape_view).performClick();
		// Edit mode still shows the bottom bar even when there is nothing to tick.
		assertEquals(View.VISIBLE, list.findViewById(R.id.rl_bottom).getVisibility());
	}

	// 种子数据：视频、病虫害图片 {id, 标题}；资讯 {id, 标题, 另一个 id, 另一个标题, modelid}
	private static final String[] VIDEO = { "1", "大棚黄瓜高产栽培" }, PEST = { "1", "桃蚜" }, NEWS = { "1", "农业部发布春耕备耕技术指导意见", "2",
			"小麦条锈病进入高发期 专家提醒及时防治", "1" };

	/**
	 * Every server access goes through StubServer.ensureStarted instead of a stored field.
	 */
	private static StubServer server() {
		return StubServer.ensureStarted();
	}

	/** 没有收藏入口的种类（资讯）和批量操作的准备：直接记下农民的收藏 */
	private static void fav(String kind, String... ids) {
		// All favourites are written for user id "1", the same id that favIds is queried with
		// above.
		for (String id : ids)
			server().setFav("1", kind, id, true);
	}

	/** 在条目自己的页面点收藏 */
	private static void collect(Class<? extends Activity> detail, int button, String... extras) {
		Bundle b = new Bundle();
		// Extras arrive as key, value pairs and are all stored as strings; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2)
			b.putString(extras[i], extras[i + 1]);
		Activity a = start(detail, b);
		a.findViewById(button).performClick();
		idle();
	}

	/** 上拉：PullToRefreshView 松手时的 footerRefreshing()，之后 footer 应已收起 */
	private static void pullUp(Activity a) {
		PullToRefreshView pull = a.findViewById(R.id.pullview);
		try {
			// footerRefreshing is not public, so reflection calls it directly to act out the
			// release after a pull-up without faking touch events.
			Method m = PullToRefreshView.class.getDeclaredMethod("footerRefreshing");
			m.setAccessible(true);
			m.invoke(pull);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed method becomes a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
		idle();
		// The footer is the pull view's last child; it must be GONE after the load, which catches
		// a footer left showing.
		assertEquals(View.GONE, pull.getChildAt(pull.getChildCount() - 1).getVisibility());
	}

	static void search(Activity a, String keyword) {
		EditText edt = a.findViewById(R.id.edt_landscape_search);
		edt.setText(keyword);
		// Fires the editor action the search field reacts to, the same path the keyboard's search
		// key takes.
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	static List<String> rows(Activity a, int listId, int textId) {
		AdapterView<?> list = a.findViewById(listId);
		Adapter ad = list.getAdapter();
		List<String> out = new ArrayList<String>();
		// A null adapter yields an empty list instead of throwing, so a list that never loaded
		// reads as zero rows.
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, list).findViewById(textId)).getText().toString());
		return out;
	}

	/** 点第一行：打开的页面和它的 id */
	static Intent assertOpens(Activity a, int listId, Class<?> screen, String key, String id) {
		((AdapterView<?>) a.findViewById(listId)).performItemClick(null, 0, 0);
		// next(a) gives the intent this click started.
		Intent open = next(a);
		assertEquals(screen.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getStringExtra(key));
		return open;
	}
}
