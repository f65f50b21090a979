/*
 * Covers the farm-supplies hall: the home rows with their picture grids and more links, the
 * category list with paging, the sub-category popup and the in-category search, and the hall
 * search. It also covers the product detail with collecting, the company page with contacts,
 * experts, products and collecting, and the company's news and technology articles. Screens are
 * started with bundles built by extras, and each navigation is checked by reading the next started
 * intent through opened. text, opened, pullOffline and latestPopup are public statics that
 * BusinessTest also uses.
 */
package com.telbetro.yinongbao_hd.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.AddProductActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.AddShopActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeTypeActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeWebDetailActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionNewsListActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeAskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** 农资展厅：首页、分类/搜索列表、展品详情、企业页、企业新闻与技术 */
public class ExhibitionTest extends AppTestBase {

	@Test
	public void hallRowsOpenTheCategoryWithItsPopAndTheSearchAndTheListPages() {
		ExhibitionLandscapeActivity hall = start(ExhibitionLandscapeActivity.class, null);
		ListView rows = hall.findViewById(R.id.listview);
		// Three category rows; row 1 is the pesticide category.
		assertEquals(3, rows.getAdapter().getCount());
		// The row view is built from the adapter, and clicks go to its own grid and more button.
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("农药", text(row, R.id.tv_title));
		AdapterView<?> pics = row.findViewById(R.id.gridview);
		pics.performItemClick(null, 0, 0);
		assertEquals("16", opened(hall, ExhibitionLandscapeDetailActivity.class).getStringExtra("id"));
		row.findViewById(R.id.rl_more).performClick();
		Intent more = opened(hall, ExhibitionLandscapeTypeActivity.class);
		assertEquals("2", more.getStringExtra("id"));

		ExhibitionLandscapeTypeActivity type = start(ExhibitionLandscapeTypeActivity.class, more.getExtras());
		assertEquals("农药", text(type, R.id.tv_landscape_headertitle));
		AdapterView<?> grid = type.findViewById(R.id.gridview_exper);
		assertEquals(10, grid.getAdapter().getCount());
		// After the offline pull, the online one must still load page two, taking ten items to
		// eleven.
		pullOffline(type); // 断网上拉没有取数据：不跳过一页
		type.onFooterRefresh(type.findViewById(R.id.pullview));
		idle();
		assertEquals(11, grid.getAdapter().getCount());
		// Item 0 is still the first item of page one, so paging appends to the list.
		assertEquals("联苯菊酯乳油", ((ExhibitionUnit) grid.getAdapter().getItem(0)).getTitle());
		type.findViewById(R.id.img_landscape_menu).performClick();
		// The second entry in the popup's body is the fungicide sub-category; choosing it narrows
		// the grid to four items.
		ViewGroup pop = (ViewGroup) ((ViewGroup) latestPopup().getContentView()).findViewById(R.id.ll_body);
		assertEquals("杀菌剂", ((TextView) pop.getChildAt(1)).getText().toString());
		pop.getChildAt(1).performClick();
		idle();
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 3, 3);
		assertEquals("10", opened(type, ExhibitionLandscapeDetailActivity.class).getStringExtra("id"));
		// grid.getChildCount is compared here and after the empty search: the search with no
		// result must clear the laid-out children, 4 to 0, not only show the toast.
		assertEquals(4, grid.getChildCount());
		EditText inCategory = type.findViewById(R.id.edt_landscape_search);
		inCategory.setText("没有这种药");
		inCategory.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("暂无数据", toast());
		assertEquals(0, grid.getChildCount());

		// The hall search does not filter in place; it opens the category list with the keyword
		// under the extra search.
		EditText search = hall.findViewById(R.id.edt_landscape_search);
		search.setText("阿维");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent found = opened(hall, ExhibitionLandscapeTypeActivity.class);
		assertEquals("阿维", found.getStringExtra("search"));
		type = start(ExhibitionLandscapeTypeActivity.class, found.getExtras());
		grid = type.findViewById(R.id.gridview_exper);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("阿维菌素乳油", ((ExhibitionUnit) grid.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void productDetailShowsItsOfferAndCollectsAndEntersTheShop() {
		// Collecting needs a login; the next test covers the logged-out case.
		login(FARMER);
		ExhibitionLandscapeDetailActivity detail = start(ExhibitionLandscapeDetailActivity.class, extras("id", "5"));
		assertEquals("阿维菌素乳油", text(detail, R.id.tv_name));
		assertEquals("报价：40元", text(detail, R.id.tv_offer));
		assertEquals("市场价：45元", text(detail, R.id.tv_offerm));
		assertTrue(text(detail, R.id.tv_case).contains("增产"));
		assertTrue(html(detail, R.id.web_context).contains("质量可靠"));
		assertEquals(2, ((AdapterView<?>) detail.findViewById(R.id.gv_photo)).getAdapter().getCount());
		assertEquals("收藏", text(detail, R.id.tv_collect));
		detail.findViewById(R.id.tv_collect).performClick();
		idle();
		assertEquals("收藏成功", toast());
		// A newly started detail screen shows the collected state is read back when the screen
		// loads.
		detail = start(ExhibitionLandscapeDetailActivity.class, extras("id", "5"));
		assertEquals("已收藏", text(detail, R.id.tv_collect));
		detail.findViewById(R.id.tv_collect).performClick();
		idle();
		assertEquals("已取消收藏", toast());
		// Another new screen shows the cancel took effect; the earlier detail screen is then used
		// to open the shop.
		assertEquals("收藏", text(start(ExhibitionLandscapeDetailActivity.class, extras("id", "5")), R.id.tv_collect));
		detail.findViewById(R.id.tv_shop).performClick();
		Intent shop = opened(detail, ExhibitionLandscapeCompanyActivity.class);
		assertEquals("2", shop.getStringExtra("id"));
		assertEquals("郑州丰收农药有限公司", shop.getStringExtra("company"));
	}

	@Test
	public void productCollectNeedsLoginAndAMissingProductSaysSo() {
		ExhibitionLandscapeDetailActivity detail = start(ExhibitionLandscapeDetailActivity.class, extras("id", "5"));
		// Without a login, the collect click opens the login screen instead of collecting.
		detail.findViewById(R.id.tv_collect).performClick();
		opened(detail, LoginActivity.class);
		// Unknown id 999 brings up the not-exists toast.
		start(ExhibitionLandscapeDetailActivity.class, extras("id", "999"));
		assertEquals("该产品不存在", toast());
	}

	@Test
	public void companyPageShowsContactsListsExpertsAndCollects() {
		login(FARMER);
		ExhibitionLandscapeCompanyActivity page = start(ExhibitionLandscapeCompanyActivity.class, extras("id", "3"));
		assertEquals("河北沃土肥业集团", text(page, R.id.tv_company));
		assertEquals("联系人：刘经理", text(page, R.id.tv_linkman));
		assertEquals("手机：13900000003", text(page, R.id.tv_bile));
		assertTrue(html(page, R.id.web_content).contains("成立于2005年"));
		assertEquals(1, ((AdapterView<?>) page.findViewById(R.id.gridview)).getAdapter().getCount());
		ListView experts = page.findViewById(R.id.list_exper);
		assertEquals(2, experts.getAdapter().getCount());
		// Second expert card: its phone button starts a dial intent with a tel: URI, and its
		// online button passes the whole ExperUnit as the serializable extra data.
		View card = experts.getAdapter().getView(1, null, experts);
		assertEquals("陈晓峰", text(card, R.id.tv_name));
		card.findViewById(R.id.btn_phone).performClick();
		assertEquals("tel:13800000004", next(page).getData().toString());
		card.findViewById(R.id.btn_online).performClick();
		assertEquals("4", ((ExperUnit) opened(page, ExperLandscapeAskActivity.class).getSerializableExtra("data")).getId());
		experts.performItemClick(null, 0, 0);
		assertEquals("2", opened(page, ExperLandscapeDetailActivity.class).getStringExtra("id"));
		((AdapterView<?>) page.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		assertEquals("14", opened(page, ExhibitionLandscapeDetailActivity.class).getStringExtra("id"));

		// Collecting toggles: the first click collects and the second cancels, and each result is
		// checked on a newly started page.
		page.findViewById(R.id.tv_collect).performClick();
		idle();
		assertEquals("收藏成功", toast());
		assertEquals("已收藏", text(start(ExhibitionLandscapeCompanyActivity.class, extras("id", "3")), R.id.tv_collect));
		page.findViewById(R.id.tv_collect).performClick();
		idle();
		assertEquals("收藏", text(start(ExhibitionLandscapeCompanyActivity.class, extras("id", "3")), R.id.tv_collect));
		start(ExhibitionLandscapeCompanyActivity.class, extras("id", "999"));
		assertEquals("该企业不存在", toast());
	}

	@Test
	public void companyNewsAndTechnologiesOpenTheirText() {
		ExhibitionLandscapeCompanyActivity page = start(ExhibitionLandscapeCompanyActivity.class, extras("id", "3"));
		ListView techs = page.findViewById(R.id.list_technology);
		assertEquals(1, techs.getAdapter().getCount());
		techs.performItemClick(null, 0, 0);
		Intent tech = opened(page, ExhibitionLandscapeWebDetailActivity.class);
		// type 0 marks a technology article and type 1 a news article; both open the same web
		// detail screen.
		assertEquals(0, tech.getIntExtra("type", -1));
		ExhibitionLandscapeWebDetailActivity web = start(ExhibitionLandscapeWebDetailActivity.class, tech.getExtras());
		assertEquals("河北沃土的大棚病虫害防治技术", text(web, R.id.tv_title));
		assertEquals("技术详情", text(web, R.id.tv_header_title));

		page.findViewById(R.id.tv_news).performClick();
		Intent news = opened(page, ExhibitionNewsListActivity.class);
		assertEquals("3", news.getStringExtra("id"));
		ExhibitionNewsListActivity list = start(ExhibitionNewsListActivity.class, news.getExtras());
		ListView rows = list.findViewById(R.id.listview);
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(null, 0, 0);
		Intent one = opened(list, ExhibitionLandscapeWebDetailActivity.class);
		assertEquals(1, one.getIntExtra("type", -1));
		web = start(ExhibitionLandscapeWebDetailActivity.class, one.getExtras());
		assertEquals("河北沃土参加农资博览会（2）", text(web, R.id.tv_title));
		assertEquals("2016-05-08", text(web, R.id.tv_date));
		// 技术的 id 不能当作新闻打开
		start(ExhibitionLandscapeWebDetailActivity.class, extras("id", tech.getStringExtra("id"), "type", 1));
		// A technology id opened with type 1 is looked up as news and is not found.
		assertEquals("该文章不存在", toast());
	}

	@Test
	public void productsAndShopsToCollectPulledOfflineSkipNoPage() {
		// Offline then online pull-ups must not skip a page: products reach 16 and shops 12 after
		// one online pull.
		AddProductActivity products = start(AddProductActivity.class, null);
		pullOffline(products);
		products.onFooterRefresh(null);
		idle();
		assertEquals(16, ((ListView) products.findViewById(R.id.list_exper)).getAdapter().getCount());
		AddShopActivity shops = start(AddShopActivity.class, null);
		pullOffline(shops);
		shops.onFooterRefresh(null);
		idle();
		assertEquals(12, ((ListView) shops.findViewById(R.id.list_exper)).getAdapter().getCount());
	}

	static android.os.Bundle extras(Object... kv) {
		android.os.Bundle b = new android.os.Bundle();
		// Integer values go in with putInt and everything else is cast to String, so any other
		// type throws ClassCastException; the type extra needs putInt because it is read with
		// getIntExtra.
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof Integer)
				b.putInt((String) kv[i], (Integer) kv[i + 1]);
			else
				b.putString((String) kv[i], (String) kv[i + 1]);
		return b;
	}

	public static String text(Object in, int id) {
		// Accepts an Activity or a View, so rows built from an adapter are read the same way as
		// whole screens.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static String html(Activity screen, int id) {
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call, and its data
		// field is the HTML the screen loaded.
		return org.robolectric.Shadows.shadowOf((android.webkit.WebView) screen.findViewById(id))
				.getLastLoadDataWithBaseURL().data;
	}

	public static Intent opened(Activity from, Class<?> cls) {
		// If no intent was started, getComponent on the null result throws and the test fails.
		Intent i = next(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** 断网时上拉加载更多 */
	public static void pullOffline(com.telbetro.yinongbao_hd.view.PullToRefreshView.OnFooterRefreshListener screen) {
		// The network is restored right after the call, so later steps run online; callers then
		// check that the page counter did not move.
		offline(true);
		screen.onFooterRefresh(null);
		offline(false);
	}

	public static PopupWindow latestPopup() {
		// Robolectric's application shadow keeps the most recently shown PopupWindow, which is how
		// the filter and category popups are reached.
		return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
