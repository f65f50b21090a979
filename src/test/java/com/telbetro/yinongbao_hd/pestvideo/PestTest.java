/*
 * Drives the pest screens under Robolectric: the home list with its ad strip and category rows,
 * the category popup, the paged and searchable pest list, and the pest detail with its collect
 * toggle. Each test starts or opens an activity, acts on its views, and then checks either the
 * adapter contents or the extras of the Intent that `opened` returns for the expected target
 * screen. The `open` helpers build an activity from such an Intent and run `idle` before
 * returning, so its loads have finished before any assertion. `cell` renders a single adapter row
 * through `getView`, and `VideoTest` reuses it. Collect state set on one detail activity is still
 * there on a detail activity opened later.
 */
package com.telbetro.yinongbao_hd.pestvideo;

import static com.telbetro.yinongbao_hd.company.ExhibitionTest.latestPopup;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.opened;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.pullOffline;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalDetailActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestDetailLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestTypeLandscapeActivity;
import com.telbetro.yinongbao_hd.unit.pest.PestTypeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pests: the pest home (ads, rows, category pop), the pest lists and the pest detail. */
public class PestTest extends AppTestBase {
	@Test
	public void pestHomeShowsAdsRowsAndThePopAndOpensThem() {
		PestLandscapeActivity home = start(PestLandscapeActivity.class, null);
		ListView list = (ListView) home.findViewById(R.id.listview);
		// Row 0 is the ad strip and rows 1 and 2 are categories, so the count is three.
		assertEquals(3, list.getAdapter().getCount()); // 广告条 + 虫害、病害（草害无图片）
		// Position 1 is the first category row after the ad strip, which is why it is titled as
		// the insect category.
		View insects = cell(list, 1);
		assertEquals("虫害", text(insects, R.id.tv_title));
		AdapterView<?> pics = (AdapterView<?>) insects.findViewById(R.id.gridview);
		assertEquals(5, pics.getAdapter().getCount());
		assertEquals("二斑叶螨", text(cell(pics, 0), R.id.tv_name));
		assertEquals("病害", text(cell(list, 2), R.id.tv_title));

		// The view argument is null, so only the position (0) and id (0) reach the listener; the
		// picture at position 0 must carry pest id "12".
		pics.performItemClick(null, 0, 0);
		assertEquals("12", opened(home, PestDetailLandscapeActivity.class).getStringExtra("id"));

		// The ads are plain children of `holist` rather than adapter rows, so they are reached
		// through `getChildAt` and clicked directly.
		ViewGroup ads = (ViewGroup) home.findViewById(R.id.holist);
		assertEquals(3, ads.getChildCount());
		ads.getChildAt(0).findViewById(R.id.iv_ad).performClick();
		// The first ad leads to a hospital screen with `mid` and `name`, and the second to a
		// company screen with `id` and `company`, so the target depends on the kind of ad.
		Intent hospital = opened(home, HospitalDetailActivity.class);
		assertEquals("1", hospital.getStringExtra("mid"));
		assertEquals("寿光蔬菜微医院1", hospital.getStringExtra("name"));
		ads.getChildAt(1).findViewById(R.id.iv_ad).performClick();
		Intent company = opened(home, ExhibitionLandscapeCompanyActivity.class);
		assertEquals("2", company.getStringExtra("id"));
		assertEquals("郑州丰收农药有限公司", company.getStringExtra("company"));

		// 三级分类弹出框：第一级 草害/虫害/病害，选虫害，再点第三级「粉虱」
		home.findViewById(R.id.img_landscape_menu).performClick();
		// The popup's content view holds both levels of the category lists.
		View pop = latestPopup().getContentView();
		ListView parents = (ListView) pop.findViewById(R.id.list_type_parent);
		assertEquals("草害", ((TextView) cell(parents, 0)).getText().toString());
		// Clicking a parent entry refills the children list, so `children` is read only after that
		// click.
		cell(parents, 1).performClick();
		ListView children = (ListView) pop.findViewById(R.id.list_type_children);
		View vegetables = cell(children, 0);
		assertEquals("蔬菜害虫", text(vegetables, R.id.tv_title));
		((AdapterView<?>) vegetables.findViewById(R.id.gv_child)).performItemClick(null, 1, 1);
		Intent picked = opened(home, PestTypeLandscapeActivity.class);
		assertEquals("212", picked.getStringExtra("id"));
		// 没有第三级的第二级分类：点其名称
		cell(parents, 2).performClick();
		// This parent's second-level entries have no third level, so the click goes on the row's
		// title and opens id "32".
		cell(children, 1).findViewById(R.id.tv_title).performClick();
		assertEquals("32", opened(home, PestTypeLandscapeActivity.class).getStringExtra("id"));
	}

	@Test
	public void pestListOpensByMoreByPopPickAndBySearchAndPages() {
		PestLandscapeActivity home = start(PestLandscapeActivity.class, null);
		ListView list = (ListView) home.findViewById(R.id.listview);
		// The more button of row 1 opens the list for that category with id "2" and the serialized
		// `PestTypeUnit`; the header later shows its name.
		cell(list, 1).findViewById(R.id.rl_more).performClick();
		Intent more = opened(home, PestTypeLandscapeActivity.class);
		assertEquals("2", more.getStringExtra("id"));
		assertEquals("虫害", ((PestTypeUnit) more.getSerializableExtra("unit")).getCatname());

		PestTypeLandscapeActivity type = open(more);
		assertEquals("虫害", text(type, R.id.tv_landscape_headertitle));
		AdapterView<?> grid = (AdapterView<?>) type.findViewById(R.id.gridview_exper);
		// The first page holds 10 pests.
		assertEquals(10, grid.getAdapter().getCount());
		pullOffline(type); // 断网上拉没有取数据：不跳过一页
		type.onFooterRefresh(null);
		idle();
		// 12 is the 10 from page one plus 2 from page two, which shows the failed offline pull did
		// not move the page counter forward.
		assertEquals(12, grid.getAdapter().getCount());
		type.onFooterRefresh(null);
		idle();
		// One more pull finds an empty page, so the toast is shown and the 12 loaded items are
		// kept.
		assertEquals("暂无数据", toast());
		assertEquals(12, grid.getAdapter().getCount());
		// Position 11 is the last loaded item, from page two, and it opens pest id "1".
		grid.performItemClick(null, 11, 11);
		assertEquals("1", opened(type, PestDetailLandscapeActivity.class).getStringExtra("id"));

		// 列表页的分类弹出框：第二级 蔬菜害虫/果树害虫 及其第三级
		type.findViewById(R.id.img_landscape_menu).performClick();
		View pop = latestPopup().getContentView();
		cell((ListView) pop.findViewById(R.id.list_type_parent), 1).performClick();
		// Within the list screen's popup, this pick reloads the grid in place with that category's
		// pests.
		cell((ListView) pop.findViewById(R.id.list_type_children), 1).performClick(); // 果树害虫 > 红蜘蛛
		idle();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("二斑叶螨", text(cell(grid, 0), R.id.tv_name));

		// 首页分类弹出框选的分类
		more = new Intent().putExtra("id", "211").putExtra("type", 1).putExtra("search", "");
		assertEquals(4, ((AdapterView<?>) open(more).findViewById(R.id.gridview_exper)).getAdapter().getCount());

		// 首页搜索
		EditText search = (EditText) home.findViewById(R.id.edt_landscape_search);
		search.setText("霜霉");
		// `IME_ACTION_SEARCH` acts as the keyboard's search key, and the home screen answers by
		// opening the list with the typed text in `search`.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent found = opened(home, PestTypeLandscapeActivity.class);
		assertEquals("霜霉", found.getStringExtra("search"));
		grid = (AdapterView<?>) open(found).findViewById(R.id.gridview_exper);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("葡萄霜霉病", text(cell(grid, 0), R.id.tv_name));
	}

	@Test
	public void pestDetailShowsPicturesTextProductsAndCollects() {
		login(FARMER);
		PestDetailLandscapeActivity detail = detail("1");
		assertEquals("桃蚜", text(detail, R.id.tv_name));
		assertEquals("2016-05-01 09:00", text(detail, R.id.tv_date));
		// The shadow records the last `loadDataWithBaseURL` call, so the body text is checked by
		// substring within the HTML that was passed.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.web_context)).getLastLoadDataWithBaseURL().data.contains("刺吸叶片汁液"));
		assertEquals(2, ((AdapterView<?>) detail.findViewById(R.id.gv_photo)).getAdapter().getCount());
		AdapterView<?> products = (AdapterView<?>) detail.findViewById(R.id.gridview);
		assertEquals(2, products.getAdapter().getCount());
		assertEquals("吡虫啉可湿性粉剂", text(cell(products, 0), R.id.tv_name));
		products.performItemClick(null, 1, 1);
		assertEquals("5", opened(detail, ExhibitionLandscapeDetailActivity.class).getStringExtra("id"));

		// The collect label starts unset for a logged-in user who has not collected this pest.
		assertEquals("收藏", text(detail, R.id.tv_collect));
		detail.findViewById(R.id.tv_collect).performClick();
		idle();
		assertEquals("收藏成功", toast());
		assertEquals("已收藏", text(detail, R.id.tv_collect));
		// A newly built detail for the same id shows the collected label, so the state outlives
		// the activity that set it.
		detail = detail("1");
		assertEquals("已收藏", text(detail, R.id.tv_collect));
		detail.findViewById(R.id.tv_collect).performClick();
		idle();
		assertEquals("已取消收藏", toast());
		// After the cancel, a third fresh detail reads the unset label again.
		assertEquals("收藏", text(detail("1"), R.id.tv_collect));
	}

	@Test
	public void pestDetailNeedsAKnownPestAndALoginToCollect() {
		// Id "99" matches no pest, so the detail shows its toast and hides the body.
		PestDetailLandscapeActivity detail = detail("99");
		assertEquals("该病虫害不存在", toast());
		assertEquals(View.GONE, detail.findViewById(R.id.ll_bodyer).getVisibility());

		detail = detail("2");
		// Nobody is logged in here, so collecting opens the login screen and leaves the label
		// unchanged.
		detail.findViewById(R.id.tv_collect).performClick();
		opened(detail, LoginActivity.class);
		assertEquals("收藏", text(detail, R.id.tv_collect));
	}

	@Test
	public void aPestSearchWithoutResultsClearsTheGrid() {
		PestLandscapeActivity home = start(PestLandscapeActivity.class, null);
		cell((ListView) home.findViewById(R.id.listview), 1).findViewById(R.id.rl_more).performClick();
		PestTypeLandscapeActivity type = open(opened(home, PestTypeLandscapeActivity.class));
		AdapterView<?> grid = (AdapterView<?>) type.findViewById(R.id.gridview_exper);
		// `getChildCount` counts the views laid out by `setup`, unlike the adapter count, so this
		// checks that the grid is really showing rows.
		assertTrue(grid.getChildCount() > 0);
		EditText search = (EditText) type.findViewById(R.id.edt_landscape_search);
		search.setText("没有这种虫");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("暂无数据", toast());
		// A search with no results must remove the shown rows, not only show the toast.
		assertEquals(0, grid.getChildCount());
	}

	private static PestDetailLandscapeActivity detail(String id) {
		return open(new Intent().putExtra("id", id), PestDetailLandscapeActivity.class);
	}

	private static PestTypeLandscapeActivity open(Intent intent) {
		return open(intent, PestTypeLandscapeActivity.class);
	}

	/**
	 * `setClass` points any bare Intent at `cls`; `setup` takes the activity through create,
	 * start, resume and visible, and `idle` then runs the work it posted.
	 */
	private static <T extends Activity> T open(Intent intent, Class<T> cls) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * A null convertView makes the adapter inflate a new row, so any position can be checked
	 * whether or not it is on screen.
	 */
	static View cell(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, (ViewGroup) list);
	}

}
