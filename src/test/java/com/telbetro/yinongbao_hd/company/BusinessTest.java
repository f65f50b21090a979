/*
 * Checks the company directory screen: paging by pull-up and pull-down, keyword search, the
 * three-condition filter popup and opening a company's page. It also checks where the filter
 * popups are placed on a second launch and which row a tap opens while a search is pending. Paging
 * is driven by calling the activity's footer and header refresh callbacks directly rather than by
 * gestures. pullOffline, opened and latestPopup come from ExhibitionTest, and filter and
 * tapTheLastRowWhileSearching are package-visible for reuse.
 */
package com.telbetro.yinongbao_hd.company;

import static com.telbetro.yinongbao_hd.company.ExhibitionTest.latestPopup;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.pullOffline;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.busi.Busi;
import com.telbetro.yinongbao_hd.activity.busi.BusinessActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import org.junit.Test;

/** 找企业：列表、搜索、刷新、分页、按地区/行业/类型筛选 */
public class BusinessTest extends AppTestBase {

	@Test
	public void directoryPagesSearchesFiltersAndOpensACompany() {
		BusinessActivity busi = start(BusinessActivity.class, null);
		ListView list = busi.findViewById(R.id.gridview_busi);
		PullToRefreshView pull = busi.findViewById(R.id.pullview);
		// The first page holds ten companies.
		assertEquals(10, list.getAdapter().getCount());
		// The offline pull must not advance the page, so the online pull that follows loads page
		// two and the count reaches 12 (10 plus 2).
		pullOffline(busi); // 断网上拉没有取数据：不跳过一页
		busi.onFooterRefresh(pull);
		idle();
		assertEquals(12, list.getAdapter().getCount());
		// A header refresh reloads from page one, so the list drops back to ten rows.
		busi.onHeaderRefresh(pull);
		idle();
		assertEquals(10, list.getAdapter().getCount());

		search(busi, "合作社");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("合作社", ((EditText) busi.findViewById(R.id.edt_landscape_search)).getText().toString());
		// Refreshing while a keyword is set keeps the search: three rows, not the unfiltered ten.
		busi.onHeaderRefresh(pull);
		idle();
		assertEquals(3, list.getAdapter().getCount());
		// The three matches fit on one page, so pulling up gives the no-data toast and adds
		// nothing.
		busi.onFooterRefresh(pull);
		idle();
		assertEquals("暂无数据", toast());
		assertEquals(3, list.getAdapter().getCount());
		search(busi, "没有这家");
		assertEquals(0, list.getAdapter().getCount());
		// Clears the keyword so the filters below start from the whole directory.
		search(busi, "");

		// Filters stack: region 河北省 gives 4 rows, adding industry 农机 gives 2, adding type 生产企业
		// leaves 1.
		filter(busi, 0, "河北省");
		assertEquals(4, list.getAdapter().getCount());
		filter(busi, 1, "农机");
		assertEquals(2, list.getAdapter().getCount());
		filter(busi, 2, "生产企业");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("邯郸农业机械厂", ((Busi) list.getAdapter().getItem(0)).getName());
		list.performItemClick(null, 0, 0);
		android.content.Intent page = opened(busi, ExhibitionLandscapeCompanyActivity.class);
		assertEquals("12", page.getStringExtra("id"));
		assertEquals("邯郸农业机械厂", page.getStringExtra("company"));
		// Choosing 全部 for the type condition lifts only that filter, back to the 2 rows left by
		// region and industry.
		filter(busi, 2, "全部");
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void filterPopsDropBesideTheirConditionOnASecondLaunchToo() {
		// A first instance is started and finished, so the placement checks run on a second launch
		// of the screen.
		start(BusinessActivity.class, null).finish();
		BusinessActivity busi = start(BusinessActivity.class, null);
		busi.findViewById(R.id.tv_landscape_view).performClick();
		ViewGroup conditions = (ViewGroup) latestPopup().getContentView().findViewById(R.id.ll_body);
		conditions.getChildAt(0).performClick();
		// y is read from the popup window's layout parameters; the third condition sits below the
		// first, so its popup must drop lower.
		int areaY = y(latestPopup().getContentView());
		conditions.getChildAt(0).performClick();
		conditions.getChildAt(2).performClick();
		int typeY = y(latestPopup().getContentView());
		assertTrue(typeY - areaY > 0);
	}

	@Test
	public void aTapWhileASearchRunsOpensTheShownRow() {
		BusinessActivity busi = start(BusinessActivity.class, null);
		// The row captured before the search is the one expected to open, even though the search
		// reply has not been processed yet.
		Busi last = (Busi) tapTheLastRowWhileSearching(busi, busi.findViewById(R.id.gridview_busi), "合作社");
		assertEquals(last.getCid(), opened(busi, ExhibitionLandscapeCompanyActivity.class).getStringExtra("id"));
	}

	/** 上拉到 12 行，再搜 keyword，回复到达前点仍显示着的最后一行；返回这一行 */
	static Object tapTheLastRowWhileSearching(Activity screen, ListView list, String keyword) {
		((PullToRefreshView.OnFooterRefreshListener) screen).onFooterRefresh(null);
		// Settles the pull-up so the list holds 12 rows and position 11 exists.
		idle();
		Object last = list.getAdapter().getItem(11);
		EditText edt = screen.findViewById(R.id.edt_landscape_search);
		edt.setText(keyword);
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No idle() runs after the search action, so this click lands while the search is pending
		// and position 11 still refers to the twelfth row of the paged list.
		list.performItemClick(null, 11, 11);
		return last;
	}

	private static int y(android.view.View popupContent) {
		// Reads the y offset that the window placement gave the popup's root view.
		return ((WindowManager.LayoutParams) popupContent.getRootView().getLayoutParams()).y;
	}

	private static void search(BusinessActivity busi, String keyword) {
		EditText edt = busi.findViewById(R.id.edt_landscape_search);
		edt.setText(keyword);
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/** 打开筛选框，点第 condition 个条件，再点名为 option 的选项 */
	static void filter(Activity screen, int condition, String option) {
		screen.findViewById(R.id.tv_landscape_view).performClick();
		// The conditions popup is fetched again after the click because choosing a condition can
		// replace the latest popup with its options.
		ViewGroup conditions = (ViewGroup) latestPopup().getContentView().findViewById(R.id.ll_body);
		conditions.getChildAt(condition).performClick();
		ViewGroup options = (ViewGroup) latestPopup().getContentView().findViewById(R.id.ll_pop_filtrate);
		// Options are matched by exact text; when none match, the AssertionError names the missing
		// option.
		for (int i = 0; i < options.getChildCount(); i++)
			if (((TextView) options.getChildAt(i)).getText().toString().equals(option)) {
				options.getChildAt(i).performClick();
				idle();
				return;
			}
		throw new AssertionError("no option " + option);
	}
}
