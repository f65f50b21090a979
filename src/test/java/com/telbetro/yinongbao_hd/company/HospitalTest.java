/*
 * Robolectric tests for the hospital list, the hospital detail screen with its info, team and Q&A
 * tabs, the accepted-answers list, starring a hospital and an expert's application to join one.
 * Each test starts a screen, performs a tap, search, filter or pull, calls idle() so the queued
 * work can finish, and then checks adapter counts, view text, toasts or the intent the tap opened.
 * Detail screens come from open(mid). star() tells the two star states apart by drawable resource
 * id. refreshing() and pullUp() reach into PullToRefreshView's private mRefreshing field and
 * footerRefreshing method by reflection.
 */
package com.telbetro.yinongbao_hd.company;

import static com.telbetro.yinongbao_hd.company.BusinessTest.filter;
import static com.telbetro.yinongbao_hd.company.BusinessTest.tapTheLastRowWhileSearching;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.extras;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.pullOffline;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.opened;
import static com.telbetro.yinongbao_hd.company.ExhibitionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeAskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HosiClickActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.Hospital;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoFillScreanActivity;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** 微医院：列表、详情的信息/团队/问答三页、收藏、被采纳与被点赞的问答 */
public class HospitalTest extends AppTestBase {

	@Test
	public void hospitalListPagesSearchesFiltersAndOpensAHospital() {
		// The first page holds 10 rows; after one more page the list holds 12, so page two carries
		// 2 rows.
		HospitalActivity hos = start(HospitalActivity.class, null);
		ListView list = hos.findViewById(R.id.gridview_hosi);
		PullToRefreshView pull = hos.findViewById(R.id.pullview);
		assertEquals(10, list.getAdapter().getCount());
		pullOffline(hos); // 断网上拉没有取数据：不跳过一页
		hos.onFooterRefresh(pull);
		idle();
		// The count is 12, 10 plus page two's 2, so the failed offline pull did not move the page
		// counter.
		assertEquals(12, list.getAdapter().getCount());

		EditText edt = hos.findViewById(R.id.edt_landscape_search);
		edt.setText("寿光");
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(4, list.getAdapter().getCount());
		// A header refresh while a keyword is active keeps the 4 search results instead of falling
		// back to the full list.
		hos.onHeaderRefresh(pull);
		idle();
		assertEquals(4, list.getAdapter().getCount());
		// Clears the keyword so the counts below come from the region and crop filters alone.
		edt.setText("");
		// Region 河南省 in the first filter column gives 6 hospitals; adding crop 小麦 in the second
		// column narrows them to 2.
		filter(hos, 0, "河南省");
		assertEquals(6, list.getAdapter().getCount());
		filter(hos, 1, "小麦");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("郑州小麦微医院2", ((Hospital) list.getAdapter().getItem(0)).getName());
		// Tapping row 0 must hand the detail screen that row's mid and name as extras.
		list.performItemClick(null, 0, 0);
		Intent detail = opened(hos, HospitalDetailActivity.class);
		assertEquals("2", detail.getStringExtra("mid"));
		assertEquals("郑州小麦微医院2", detail.getStringExtra("name"));
		// A keyword with no match shows a toast and empties the list rather than keeping the
		// previous rows.
		edt.setText("没有这家");
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("暂无数据", toast());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void infoTabShowsCountsVideoAndCollectsTheHospital() {
		login(FARMER);
		HospitalDetailActivity detail = open("1");
		assertEquals("被采纳(11)", text(detail, R.id.text_fra_ho_mes_runk_01));
		assertEquals("被收藏(0)", text(detail, R.id.text_fra_ho_mes_runk_02));
		assertEquals("被点赞(78)", text(detail, R.id.text_fra_ho_mes_runk_03));
		assertEquals("专家团队在线解答蔬菜种植中的病虫害问题，提供科学用药指导。", text(detail, R.id.text_fra_ho_mes_detail));
		// The join-application button is hidden for a farmer; the next test shows it for an
		// expert.
		assertEquals(View.GONE, detail.findViewById(R.id.btnfra_ho_mes).getVisibility());
		detail.findViewById(R.id.img_play).performClick();
		Intent play = opened(detail, VideoFillScreanActivity.class);
		assertEquals(3, play.getIntExtra("type", 0));
		assertEquals("http://127.0.0.1:18086/files/video1.mp4", play.getStringExtra("url"));

		// star_1 is the unstarred drawable and star_2 the starred one; star() compares the
		// resource id the drawable was created from.
		assertEquals(R.drawable.star_1, star(detail));
		detail.findViewById(R.id.image_hos_coll).performClick();
		idle();
		assertEquals("收藏成功", toast());
		assertEquals(R.drawable.star_2, star(detail));
		// A freshly opened screen shows star_2 and a count that went from 0 to 1, so the star is
		// stored by the backend and not only in the old view.
		detail = open("1");
		assertEquals(R.drawable.star_2, star(detail));
		assertEquals("被收藏(1)", text(detail, R.id.text_fra_ho_mes_runk_02));
		// A second tap removes the star, and a fresh screen shows star_1 again.
		detail.findViewById(R.id.image_hos_coll).performClick();
		idle();
		assertEquals(R.drawable.star_1, star(open("1")));
	}

	@Test
	public void starNeedsLoginAndApplyIsForExpertsOnce() {
		// Logged out, a star tap only toasts and leaves the drawable at star_1.
		HospitalDetailActivity detail = open("2");
		detail.findViewById(R.id.image_hos_coll).performClick();
		idle();
		assertEquals("请先登录", toast());
		assertEquals(R.drawable.star_1, star(detail));

		// Logged in as an expert, hospital 2 shows the apply button and hides the video block.
		login(EXPERT);
		detail = open("2");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnfra_ho_mes).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.rela_video).getVisibility());
		detail.findViewById(R.id.btnfra_ho_mes).performClick();
		idle();
		assertEquals("申请已提交，请等待医院审核", toast());
		// Applying twice to the same hospital is refused with a second message.
		detail.findViewById(R.id.btnfra_ho_mes).performClick();
		idle();
		assertEquals("您已提交过申请，请等待医院审核", toast());
		// Hospital 1 already lists this expert, so applying there is refused.
		open("1").findViewById(R.id.btnfra_ho_mes).performClick();
		idle();
		assertEquals("您已是该医院的专家", toast());
	}

	@Test
	public void teamTabCardsOpenTheExpertAskAndDial() {
		HospitalDetailActivity detail = open("1");
		// text_ho_de_02 switches to the team tab, which loads 4 expert cards.
		detail.findViewById(R.id.text_ho_de_02).performClick();
		idle();
		ListView team = detail.findViewById(R.id.list_hospital_team);
		assertEquals(4, team.getAdapter().getCount());
		// Builds the card at position 1 through the adapter with no convertView, so the click
		// handlers the adapter wires can be tapped directly.
		View card = team.getAdapter().getView(1, null, team);
		assertEquals("陈晓峰", text(card, R.id.text_list_ho_team_name));
		assertEquals("一级专家", text(card, R.id.text_list_ho_mes_part));
		card.findViewById(R.id.rela_list_ho_team).performClick();
		assertEquals("4", opened(detail, ExperLandscapeDetailActivity.class).getStringExtra("id"));
		card.findViewById(R.id.btn_list_ho_ask_online).performClick();
		ExperUnit ask = (ExperUnit) opened(detail, ExperLandscapeAskActivity.class).getSerializableExtra("data");
		assertEquals("4", ask.getId());
		assertEquals("陈晓峰", ask.getName());
		card.findViewById(R.id.btn_list_ho_ask_phone).performClick();
		assertEquals("tel:13800000004", next(detail).getData().toString());
	}

	@Test
	public void qaTabPagesAndOpensTheQuestion() {
		HospitalDetailActivity detail = open("1");
		// text_ho_de_03 switches to the Q&A tab, which loads a first page of 10.
		detail.findViewById(R.id.text_ho_de_03).performClick();
		idle();
		ListView qa = detail.findViewById(R.id.list_hospital_act);
		assertEquals(10, qa.getAdapter().getCount());
		assertEquals("作物：番茄　分类：虫害", text(qa.getAdapter().getView(0, null, qa), R.id.tv_type));
		View pull = detail.findViewById(R.id.pullview_02);
		// After the offline pull, refreshing() must be false so the footer does not stay stuck.
		// The online pull then adds page two's 4 rows, giving 14.
		offline(true);
		pullUp(pull);
		offline(false);
		assertFalse(refreshing(pull));
		pullUp(pull);
		assertEquals(14, qa.getAdapter().getCount());
		// A third pull finds no more questions, so it toasts and the count stays 14.
		pullUp(detail.findViewById(R.id.pullview_02));
		assertEquals("暂无问答", toast());
		assertEquals(14, qa.getAdapter().getCount());
		qa.performItemClick(null, 0, 0);
		assertEquals("14", opened(detail, KnowledgeLandscapeDetailActivity.class).getStringExtra("id"));
	}

	@Test
	public void acceptedQuestionsPageAndOpen() {
		HospitalDetailActivity detail = open("1");
		// Tapping the adopted count opens HosiClickActivity; the test starts it with the extras
		// copied from that intent.
		detail.findViewById(R.id.text_fra_ho_mes_runk_01).performClick();
		HosiClickActivity acc = start(HosiClickActivity.class, opened(detail, HosiClickActivity.class).getExtras());
		assertEquals("被采纳的回答", text(acc, R.id.tv_header_title));
		ListView rows = acc.findViewById(R.id.list_exper);
		// The first page holds 10 rows; the successful pull below adds 1, giving 11.
		assertEquals(10, rows.getAdapter().getCount());
		assertEquals("已采纳", text(rows.getAdapter().getView(0, null, rows), R.id.tv_satau));
		PullToRefreshView pull = acc.findViewById(R.id.pullview);
		offline(true);
		pullUp(pull);
		offline(false);
		assertFalse(refreshing(pull));
		pullUp(pull);
		assertEquals(11, rows.getAdapter().getCount());
		pullUp(acc.findViewById(R.id.pullview));
		assertEquals("暂无数据", toast());
		assertEquals(11, rows.getAdapter().getCount());
		// Position 10 is the last of the 11 rows, and it maps to question id "1".
		rows.performItemClick(null, 10, 10);
		assertEquals("1", opened(acc, KnowledgeLandscapeDetailActivity.class).getStringExtra("id"));
		// headerRefreshing starts a reload without idle(), so the refresh reply has not been
		// handled when the row is tapped again.
		pull.headerRefreshing();
		rows.performItemClick(null, 10, 10); // 刷新的回复到达前再点它
		assertEquals("1", opened(acc, KnowledgeLandscapeDetailActivity.class).getStringExtra("id"));
	}

	@Test
	public void aTapWhileASearchRunsOpensTheShownRow() {
		HospitalActivity hos = start(HospitalActivity.class, null);
		// The detail opened must carry the mid of the row that was on screen when it was tapped.
		Hospital last = (Hospital) tapTheLastRowWhileSearching(hos, hos.findViewById(R.id.gridview_hosi), "寿光");
		assertEquals(last.getMid(), opened(hos, HospitalDetailActivity.class).getStringExtra("mid"));
	}

	@Test
	public void leavingTheHospitalBeforeItsDetailArrives() {
		// AsyncTask work is collected in this list instead of being executed, so the test controls
		// when the request runs.
		java.util.List<Runnable> requests = new java.util.ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<HospitalDetailActivity> c = Robolectric.buildActivity(HospitalDetailActivity.class,
				new Intent().putExtras(extras("mid", "1", "name", "医院1"))).setup();
		requests.forEach(Runnable::run); // 请求已发出，回复还没到
		// The activity is destroyed before idle() delivers the reply; the test has no assertion
		// and passes only if that late delivery throws nothing.
		c.pause().stop().destroy();
		idle();
	}

	private static HospitalDetailActivity open(String mid) {
		// The name extra is "医院" followed by the mid, e.g. "医院1" for mid "1".
		return start(HospitalDetailActivity.class, extras("mid", mid, "name", "医院" + mid));
	}

	private static int star(HospitalDetailActivity detail) {
		// Returns the drawable's source resource id, to be compared with R.drawable.star_1 or
		// star_2.
		return shadowOf(((ImageView) detail.findViewById(R.id.image_hos_coll)).getDrawable()).getCreatedFromResId();
	}

	private static boolean refreshing(View pullview) {
		// Reads PullToRefreshView's private flag by name, so renaming that field breaks this
		// helper.
		return ReflectionHelpers.getField(pullview, "mRefreshing");
	}

	/** 上拉到底：像 PullToRefreshView 松手时那样开始加载更多 */
	private static void pullUp(View pullview) {
		// Calls the private footer-load method directly instead of simulating a drag gesture;
		// idle() then lets the load finish.
		ReflectionHelpers.callInstanceMethod(pullview, "footerRefreshing");
		idle();
	}
}
