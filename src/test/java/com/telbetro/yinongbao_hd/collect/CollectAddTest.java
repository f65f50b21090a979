/*
 * Drives the collect tab of the main page and the screens for adding favourites, all under a
 * farmer login. It checks that each tile and each choice in the add dialog starts the expected
 * activity. It also checks that collecting a row in the crop, shop or product catalogue marks that
 * row and makes it appear in the matching favourites list. Row reading, searching and the
 * first-row open check come from CollectListTest. openAddDialog and every next(main) call read the
 * main field, so openCollectTab must run first in any test that uses them.
 */
package com.telbetro.yinongbao_hd.collect;

import static com.telbetro.yinongbao_hd.collect.CollectListTest.assertOpens;
import static com.telbetro.yinongbao_hd.collect.CollectListTest.rows;
import static com.telbetro.yinongbao_hd.collect.CollectListTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectCropActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectExpertActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectHosiActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectKnowledgeActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectMesActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectPicActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectProductActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectShopActivity;
import com.telbetro.yinongbao_hd.activity.collect.MyCollectVideoActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.AddProductActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.AddShopActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExpertLandscapeMainActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.AddCropActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoLandscapeActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 收藏页的格子、添加收藏对话框，以及添加作物、企业、产品 */
public class CollectAddTest extends AppTestBase {
	/**
	 * Set only by openCollectTab; the tab and dialog tests read their started intents from this
	 * activity.
	 */
	private MainPageActivity main;

	/**
	 * Runs before each test, so every screen here is opened as the FARMER user.
	 */
	@Before
	public void loginFarmer() {
		login(FARMER);
	}

	@Test
	public void collectTabTilesOpenTheNineLists() {
		openCollectTab();
		// tiles and lists are parallel arrays: tiles[i] must start lists[i], so a new tile needs
		// its activity at the same index.
		int[] tiles = { R.id.rl_collect_exper, R.id.rl_collect_crop, R.id.rl_collect_shop, R.id.rl_collect_product,
				R.id.rl_collect_knowledge, R.id.rl_collect_video, R.id.rl_collect_pic, R.id.rl_collect_mes,
				R.id.rl_collect_hosi };
		Class<?>[] lists = { MyCollectExpertActivity.class, MyCollectCropActivity.class, MyCollectShopActivity.class,
				MyCollectProductActivity.class, MyCollectKnowledgeActivity.class, MyCollectVideoActivity.class,
				MyCollectPicActivity.class, MyCollectMesActivity.class, MyCollectHosiActivity.class };
		// Each click queues one started intent, and next(main) takes them in order, so each
		// assertion sees the activity started by its own tile.
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(tiles[i]).performClick();
			assertEquals(lists[i].getName(), next(main).getComponent().getClassName());
		}
	}

	@Test
	public void addDialogChoicesOpenTheirScreensAndCancelCloses() {
		openCollectTab();
		int[] choices = { R.id.tv_expert, R.id.tv_crop, R.id.tv_shop, R.id.tv_product, R.id.tv_knowledge, R.id.tv_video,
				R.id.tv_pic };
		Class<?>[] screens = { ExpertLandscapeMainActivity.class, AddCropActivity.class, AddShopActivity.class,
				AddProductActivity.class, KnowledgeLandscapeActivity.class, VideoLandscapeActivity.class,
				PestLandscapeActivity.class };
		// A new dialog is opened each round because a choice click is expected to dismiss the
		// dialog it came from.
		for (int i = 0; i < choices.length; i++) {
			Dialog dialog = openAddDialog();
			dialog.findViewById(choices[i]).performClick();
			assertFalse(dialog.isShowing());
			assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
		}
		// Drains any intents still queued, so the cancel check below starts from an empty queue; a
		// leftover intent would make the final null assertion fail.
		while (next(main) != null)
			;
		Dialog dialog = openAddDialog();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel must dismiss the dialog without starting any activity.
		assertEquals(null, next(main));
	}

	@Test
	public void addCropCollectsTheRowAndItShowsInCrops() {
		AddCropActivity add = start(AddCropActivity.class, null);
		int row = collectRow(add, "黄瓜");
		assertEquals("已收藏", focusText(add, row));
		// A second, newly started AddCropActivity still shows 已收藏, so the collected state survives
		// a reload and does not live only in the first screen's views.
		assertEquals("已收藏", focusText(start(AddCropActivity.class, null), row));
		MyCollectCropActivity list = start(MyCollectCropActivity.class, null);
		// The crop favourites list reuses the list_exper id and labels its rows through tv_name,
		// not tv_title.
		assertEquals(Arrays.asList("黄瓜"), rows(list, R.id.list_exper, R.id.tv_name));
		assertOpens(list, R.id.list_exper, KnowledgeLandscapeActivity.class, "type", "5");
	}

	@Test
	public void addShopCollectsTheRowAndItShowsInShops() {
		AddShopActivity add = start(AddShopActivity.class, null);
		int row = collectRow(add, "寿光市绿源种业有限公司");
		assertEquals("已收藏", focusText(add, row));
		MyCollectShopActivity list = start(MyCollectShopActivity.class, null);
		assertEquals(Arrays.asList("寿光市绿源种业有限公司"), rows(list, R.id.list_exper, R.id.tv_title));
		assertOpens(list, R.id.list_exper, ExhibitionLandscapeCompanyActivity.class, "id", "1");
	}

	@Test
	public void addProductCollectsTheRowAndItShowsInProducts() {
		AddProductActivity add = start(AddProductActivity.class, null);
		// Narrows the product catalogue first because collectRow finds the row only among the rows
		// already loaded; indexOf gives -1 for a title that is absent.
		search(add, "津优");
		int row = collectRow(add, "黄瓜种子 津优35");
		assertEquals("已收藏", focusText(add, row));
		MyCollectProductActivity list = start(MyCollectProductActivity.class, null);
		// Product favourites sit in a grid whose label view is tv_company.
		assertEquals(Arrays.asList("黄瓜种子 津优35"), rows(list, R.id.gridview, R.id.tv_company));
		assertOpens(list, R.id.gridview, ExhibitionLandscapeDetailActivity.class, "id", "1");
	}

	private void openCollectTab() {
		main = start(MainPageActivity.class, null);
		// The collect tab must be shown before its tiles and the add button are clicked.
		main.findViewById(R.id.ll_main_collect).performClick();
		// Lets pending work settle before the tiles are touched.
		idle();
	}

	private Dialog openAddDialog() {
		main.findViewById(R.id.rl_collect_add).performClick();
		// Under Robolectric, ShadowDialog.getLatestDialog returns the most recently created
		// dialog, which here is the one the add tile just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** 目录中标题为 title 的一行：它显示"收藏"，点它的收藏按钮 */
	private static int collectRow(Activity add, String title) {
		// The row index comes from the title text, so the catalogue order is not hard-coded; a
		// missing title gives -1 and the lookups below then fail.
		int row = rows(add, R.id.list_exper, R.id.tv_title).indexOf(title);
		assertEquals("收藏", focusText(add, row));
		AdapterView<?> list = add.findViewById(R.id.list_exper);
		// The click goes to a newly built view from getView, not to an on-screen child, so this
		// relies on the row's click handler being set inside getView.
		list.getAdapter().getView(row, null, list).findViewById(R.id.tv_focus).performClick();
		// Lets the collect request be processed before returning, so callers read the label after
		// the change.
		idle();
		return row;
	}

	private static String focusText(Activity add, int row) {
		AdapterView<?> list = add.findViewById(R.id.list_exper);
		// Builds the row view again on each call, so the text reflects the adapter's data at the
		// moment of the call.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_focus)).getText().toString();
	}
}
