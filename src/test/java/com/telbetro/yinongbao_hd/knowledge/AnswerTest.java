/*
 * Drives the answer detail screen and the full answers and comments lists through their views.
 * Each screen is started from the intent the previous one launched, using startNext. Rows are read
 * as the adapters draw them. A follow-up is posted as the farmer, then checked on a freshly opened
 * answer screen, which loads again from the server. Paging is driven with pullUp, and going
 * offline between pulls shows that a failed pull does not advance the page.
 */
package com.telbetro.yinongbao_hd.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.AnswerDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowLedgeLandscapeQuestionActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowLedgeLandscapeQuestionDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;

import org.junit.Test;

/** An answer with its follow-ups; the full answers and comments lists and one item. */
public class AnswerTest extends KnowledgeTestBase {
	@Test
	public void theAskerAddsAFollowUpWithAPhoto() throws Exception {
		loggedIn(FARMER);
		KnowledgeLandscapeDetailActivity d = question("1");
		// Row 1 of question 1's answers is the one opened, so the asserts below check that
		// answer's author, text, single photo and two existing follow-ups.
		row(d, R.id.list_question, 1).findViewById(R.id.rela_list_knowledge).performClick();
		AnswerDetailActivity a = startNext(d, AnswerDetailActivity.class);
		assertEquals("李明华", text(a, R.id.text_ans_nick));
		assertTrue(text(a, R.id.tv_content_ans).startsWith("这是黄瓜霜霉病。"));
		assertEquals(1, count(a, R.id.mGridView_ans));
		assertEquals(2, count(a, R.id.list_ans));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lin_ans_boom).getVisibility());
		// An empty box must be refused with the content-null toast before any photo is added.
		a.findViewById(R.id.btn_question).performClick();
		assertEquals(a.getString(R.string.toast_knowledge_content_null), toast());

		// The strip starts with just the add tile at index 0, so picking one photo takes the child
		// count from 1 to 2.
		ViewGroup images = a.findViewById(R.id.ll_ans_addimage);
		images.getChildAt(0).performClick();
		pickPhoto(a);
		assertEquals(2, images.getChildCount());
		type(a, R.id.edt_ans_question, "按您说的喷了两次，新叶还有少量病斑，要不要换药？");
		a.findViewById(R.id.btn_question).performClick();
		// idle lets the send finish, after which the screen shows the success toast and finishes
		// itself.
		idle();
		assertEquals("追问成功", toast());
		assertTrue(a.isFinishing());
		// A fresh screen on the same answer reads the server again: the two earlier follow-ups
		// plus the new one make 3, and the new one sits last at position 2 with the asker's name
		// and one photo in its grid.
		a = answer("1", "1");
		assertEquals(3, count(a, R.id.list_ans));
		assertEquals("按您说的喷了两次，新叶还有少量病斑，要不要换药？", cell(a, R.id.list_ans, 2, R.id.tv_content));
		assertEquals("张大山", cell(a, R.id.list_ans, 2, R.id.tv_name));
		assertEquals(1, ((AdapterView<?>) row(a, R.id.list_ans, 2).findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void othersGetNoFollowUpBoxAndAMissingAnswerIsReported() {
		loggedIn(EXPERT);
		// As the expert, who did not ask question 1, the follow-up box is hidden.
		assertEquals(View.GONE, answer("1", "1").findViewById(R.id.lin_ans_boom).getVisibility());
		// Answer 99 has no row, so opening it yields only the missing-answer toast.
		answer("1", "99");
		assertEquals("回答不存在", toast());
	}

	@Test
	public void theCommentsListPagesAndOpensOneComment() {
		// Question 3 has 12 comments: the first load shows 10, one pull adds the last 2, and a
		// further pull finds none, keeps 12 and shows the no-data toast.
		KnowledgeLandscapeDetailActivity d = question("3");
		d.findViewById(R.id.rl_comment).performClick();
		KnowLedgeLandscapeQuestionActivity list = startNext(d, KnowLedgeLandscapeQuestionActivity.class);
		assertEquals(d.getString(R.string.label_knowledge_comment), text(list, R.id.tv_header_title));
		assertEquals(10, count(list, R.id.list));
		pullUp(list);
		assertEquals(12, count(list, R.id.list));
		pullUp(list);
		assertEquals("暂无数据", toast());
		assertEquals(12, count(list, R.id.list));

		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		KnowLedgeLandscapeQuestionDetailActivity one = startNext(list, KnowLedgeLandscapeQuestionDetailActivity.class);
		assertEquals("网友评论", text(one, R.id.tv_header_title));
		assertEquals("张大山", text(one, R.id.tv_name));
		assertEquals("学到了。", text(one, R.id.tv_content));
	}

	@Test
	public void theAnswersHeaderOpensAllAnswersAndOneWithItsFollowUps() {
		KnowledgeLandscapeDetailActivity d = question("1");
		d.findViewById(R.id.rl_question).performClick();
		KnowLedgeLandscapeQuestionActivity list = startNext(d, KnowLedgeLandscapeQuestionActivity.class);
		assertEquals(d.getString(R.string.label_knowledge_question), text(list, R.id.tv_header_title));
		assertEquals(2, count(list, R.id.list));
		// Row 1 carries a follow-up pair, and its label is the first child of lin_list_ask.
		assertEquals("追问：", text(((ViewGroup) row(list, R.id.list, 1).findViewById(R.id.lin_list_ask)).getChildAt(0)));
		assertEquals("用药后多久能见效？", cell(list, R.id.list, 1, R.id.text_list_ask));
		assertEquals("一般3到5天病斑就不再扩展，新叶不再发病。", cell(list, R.id.list, 1, R.id.text_list_answer));

		((ListView) list.findViewById(R.id.list)).performItemClick(null, 1, 1);
		KnowLedgeLandscapeQuestionDetailActivity one = startNext(list, KnowLedgeLandscapeQuestionDetailActivity.class);
		assertEquals("李明华", text(one, R.id.tv_name));
		assertEquals("农业专家", text(one, R.id.tv_level));
		assertEquals("追问：用药后多久能见效？\n追答：一般3到5天病斑就不再扩展，新叶不再发病。", text(one, R.id.tv_reply));
		// Tapping the author's photo leads to the expert detail screen.
		one.findViewById(R.id.iv_photo).performClick();
		assertEquals(ExperLandscapeDetailActivity.class.getName(), next(one).getComponent().getClassName());
	}

	@Test
	public void aSecondTapWhileTheFollowUpIsSentSendsItOnce() {
		loggedIn(FARMER);
		AnswerDetailActivity a = answer("1", "1");
		type(a, R.id.edt_ans_question, "换药以后隔几天再喷一次？");
		a.findViewById(R.id.btn_question).performClick();
		// Both taps come before idle, so the first send is still running; the count of 3 (two
		// earlier follow-ups plus one) shows that only one post reached the server.
		a.findViewById(R.id.btn_question).performClick();// 上传还没完成
		idle();
		assertEquals(3, count(answer("1", "1"), R.id.list_ans));
	}

	@Test
	public void aPullWithoutNetworkSkipsNoComments() {
		// The comments list is started directly with id 3 and type 1; the 12 asserted at the end
		// match question 3's total from the paging test above.
		Bundle b = bundle("id", "3");
		b.putInt("type", 1);
		KnowLedgeLandscapeQuestionActivity list = start(KnowLedgeLandscapeQuestionActivity.class, b);
		// The offline pull fails; had it advanced the page anyway, the online pull would ask past
		// the last 2 comments and the count would stay at 10.
		offline(true);
		pullUp(list);
		offline(false);
		pullUp(list);
		assertEquals(12, count(list, R.id.list));
	}

	/**
	 * Opens the answer screen with both the question id and the answer id as string extras.
	 */
	private static AnswerDetailActivity answer(String tid, String pid) {
		Bundle b = bundle("tid", tid);
		b.putString("pid", pid);
		return start(AnswerDetailActivity.class, b);
	}
}
