/*
 * Checks the knowledge base list: its first page of 10 rows, filtering through the crop pop,
 * reordering through the sort pop, keyword search, paging by pulls, and the intent a tapped row
 * starts. Pop choices are made through the latest popup window, and rows are read through the
 * list's adapter. One case opens the list from the collected-crop screen after a crop is
 * collected. Another posts a question between starting a refresh and letting it finish.
 */
package com.telbetro.yinongbao_hd.knowledge;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.ask.AskActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectCropActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.AddCropActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeTypeUnit;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import org.junit.Test;

/** The knowledge base list, its crop and sort pops, search and paging. */
public class KnowledgeTest extends KnowledgeTestBase {
	@Test
	public void cropPopAndSortPopChangeTheRows() {
		KnowledgeLandscapeActivity list = start(KnowledgeLandscapeActivity.class, null);
		assertEquals(10, count(list, R.id.listview));
		assertEquals("番茄白粉虱如何防治？", title(list, 0));

		list.findViewById(R.id.img_landscape_menu).performClick();
		// The crop pop lists 13 types, and the tomato entry is found by name so its position does
		// not matter.
		ListView types = popup().getContentView().findViewById(R.id.lv_knowledge_type);
		assertEquals(13, types.getAdapter().getCount());
		int tomato = 0;
		while (!"番茄".equals(((KnowledgeTypeUnit) types.getAdapter().getItem(tomato)).getName()))
			tomato++;
		// Filtering by tomato leaves 2 rows.
		types.performItemClick(null, tomato, tomato);
		idle();
		assertEquals(2, count(list, R.id.listview));
		assertEquals("番茄白粉虱如何防治？", title(list, 0));
		assertEquals("番茄果实开裂是什么原因？", title(list, 1));

		// Sorting by replies puts the cracked-fruit question first, choosing all restores 10 rows,
		// and sorting by views puts the one with 230 views first.
		list.findViewById(R.id.tv_landscape_view).performClick();
		tap(popup(), "回复");
		assertEquals("番茄果实开裂是什么原因？", title(list, 0));
		list.findViewById(R.id.tv_landscape_view).performClick();
		tap(popup(), "全部");
		assertEquals(10, count(list, R.id.listview));
		list.findViewById(R.id.tv_landscape_view).performClick();
		tap(popup(), "游览量");
		assertEquals("苹果树叶子卷曲发红，叶背有小虫子", title(list, 0));
		assertEquals("浏览 230", cell(list, R.id.listview, 0, R.id.tv_look));
	}

	@Test
	public void searchAndPagingKeepTheKeywordAndARowOpensItsQuestion() {
		KnowledgeLandscapeActivity list = start(KnowledgeLandscapeActivity.class, null);
		// The whole list holds 14 rows: 10 plus 4 from the first pull. The next pull adds none and
		// shows the no-more toast.
		pullUp(list);
		assertEquals(14, count(list, R.id.listview));
		pullUp(list);
		assertEquals("没有更多问题了", toast());
		assertEquals(14, count(list, R.id.listview));

		// The keyword stays in the box and carries into paging: a pull after the search still
		// gives 2 rows, not the unfiltered 14.
		search(list, "黄瓜");
		assertEquals("黄瓜", text(list, R.id.edt_landscape_search));
		assertEquals(2, count(list, R.id.listview));
		pullUp(list);
		assertEquals("没有更多问题了", toast());
		assertEquals(2, count(list, R.id.listview));
		assertEquals("大棚黄瓜叶片出现黄色斑点怎么办？", title(list, 1));
		((ListView) list.findViewById(R.id.listview)).performItemClick(null, 1, 1);
		Intent detail = next(list);
		assertEquals(KnowledgeLandscapeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("id"));

		// A keyword with no match empties the list and shows the not-found toast.
		search(list, "水稻");
		assertEquals("没有找到相关问题", toast());
		assertEquals(0, count(list, R.id.listview));
	}

	@Test
	public void openedFromTheCollectedCropListItStartsFilteredByThatCrop() {
		loggedIn(FARMER);
		AddCropActivity add = start(AddCropActivity.class, null);// 先在“添加作物”里收藏苹果
		int apple = 0;
		// The apple row is found by its title, and its focus button collects it.
		while (!"苹果".equals(cell(add, R.id.list_exper, apple, R.id.tv_title)))
			apple++;
		row(add, R.id.list_exper, apple).findViewById(R.id.tv_focus).performClick();
		idle();
		MyCollectCropActivity crops = start(MyCollectCropActivity.class, null);
		((AdapterView<?>) crops.findViewById(R.id.list_exper)).performItemClick(null, 0, 0);
		KnowledgeLandscapeActivity list = startNext(crops, KnowledgeLandscapeActivity.class);
		assertEquals(1, count(list, R.id.listview));
		assertEquals("作物：苹果　分类：虫害", cell(list, R.id.listview, 0, R.id.tv_type));
	}

	@Test
	public void aPullWithoutNetworkSkipsNoPageAndARowTappedDuringARefreshOpensTheRowShown() {
		KnowledgeLandscapeActivity list = start(KnowledgeLandscapeActivity.class, null);
		// The offline pull shows the network toast. Because the page was not advanced, the online
		// pull reaches 14, the 10 plus the last 4.
		offline(true);
		pullUp(list);
		assertEquals(list.getString(R.string.toast_net_link), toast());
		offline(false);
		pullUp(list);
		assertEquals(14, count(list, R.id.listview));

		loggedIn(FARMER);// 这时有人提了一个新问题
		AskActivity ask = start(AskActivity.class, null);
		type(ask, R.id.edt_ask_context, "黄瓜叶片边缘发黄干枯是怎么回事？");
		ask.findViewById(R.id.btn_submit).performClick();
		idle();
		// The header refresh is started but not run to completion. A tap on row 0 before idle must
		// open the row still shown, id 14, not the new question that replaces it afterward.
		list.onHeaderRefresh((PullToRefreshView) list.findViewById(R.id.pullview));
		((ListView) list.findViewById(R.id.listview)).performItemClick(null, 0, 0);// 刷新完成之前点第一行
		assertEquals("14", next(list).getStringExtra("id"));
		// After idle the refreshed list shows the new question first.
		idle();
		assertEquals("黄瓜叶片边缘发黄干枯是怎么回事？", title(list, 0));
	}

	private static String title(KnowledgeLandscapeActivity list, int row) {
		return cell(list, R.id.listview, row, R.id.tv_context);
	}
}
