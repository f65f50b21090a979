/*
 * Exercises the question detail screen as the asking farmer, as the expert and while logged out.
 * It covers fields and counts, the photo grid and related list, collecting, answering with a
 * photo, commenting, liking and accepting. Each change is checked on the screen that made it and
 * again on a freshly started screen, which reloads from the server. One test polls the image
 * viewer until its bitmap arrives. The last removes a field from the server's question table to
 * reach the failure path.
 */
package com.telbetro.yinongbao_hd.knowledge;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** A question's detail, collecting it, answering, commenting, liking and accepting. */
public class QuestionTest extends KnowledgeTestBase {
	@Test
	public void detailShowsTextPhotosAnswersCommentsAndOpensRelatedQuestions() {
		loggedIn(FARMER);
		KnowledgeLandscapeDetailActivity d = question("1");
		assertEquals("大棚黄瓜叶片出现黄色斑点怎么办？", text(d, R.id.tv_detail_title));
		assertEquals("作物：黄瓜　分类：病害", text(d, R.id.tv_detail_type));
		assertEquals("张大山", text(d, R.id.tv_detail_name));
		assertEquals("浏览 157", text(d, R.id.tv_look));
		assertEquals("评论 4", text(d, R.id.tv_comment));
		// The detail draws 2 answers and 2 comments, while its comment counter reads 4.
		assertEquals(2, count(d, R.id.list_question));
		assertEquals("陈晓峰", cell(d, R.id.list_question, 0, R.id.tv_name));
		assertEquals(2, count(d, R.id.list_comment));
		assertEquals(View.GONE, d.findViewById(R.id.lin_comment_bottom).getVisibility());// 提问者不能评论自己的问题

		((AdapterView<?>) d.findViewById(R.id.gv_knowledge)).performItemClick(null, 0, 0);
		Intent photo = next(d);
		assertEquals(CheckImageActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(2, photo.getIntExtra("type", 0));
		assertEquals("http://127.0.0.1:18086/files/photo1.png", photo.getStringArrayListExtra("image").get(0));
		((AdapterView<?>) d.findViewById(R.id.list_relate)).performItemClick(null, 0, 0);
		assertEquals("12", next(d).getStringExtra("id"));
	}

	/** Under GraphicsMode NATIVE, the start command's, the viewer draws the question's photo. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theViewerDrawsTheQuestionsPhoto() throws Exception {
		KnowledgeLandscapeDetailActivity d = question("1");
		((AdapterView<?>) d.findViewById(R.id.gv_knowledge)).performItemClick(null, 0, 0);
		ViewPager pager = startNext(d, CheckImageActivity.class).findViewById(R.id.vp_bigimage);
		ImageView photo = (ImageView) pager.getChildAt(0);
		// The bitmap arrives later, so the loop sleeps and idles up to 100 times, at most about 5
		// seconds, until a drawable appears.
		for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(4, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());// photo1.png is 4 x 4
	}

	@Test
	public void collectAndUncollectNeedALogin() {
		KnowledgeLandscapeDetailActivity d = question("3");
		// Logged out, the collect tap leads to the login screen.
		d.findViewById(R.id.rl_collect).performClick();
		assertEquals(LoginActivity.class.getName(), next(d).getComponent().getClassName());

		loggedIn(FARMER);
		d = question("3");
		// Collected shows orange and uncollected shows gray, both on this screen and on a fresh
		// one.
		int orange = d.getResources().getColor(R.color.color_orange);
		d.findViewById(R.id.rl_collect).performClick();
		idle();
		assertEquals("收藏成功", toast());
		assertEquals(orange, ((TextView) d.findViewById(R.id.tv_collect)).getCurrentTextColor());
		d = question("3");
		assertEquals(orange, ((TextView) d.findViewById(R.id.tv_collect)).getCurrentTextColor());
		d.findViewById(R.id.rl_collect).performClick();
		idle();
		assertEquals("已取消收藏", toast());
		assertEquals(d.getResources().getColor(R.color.gray), ((TextView) question("3").findViewById(R.id.tv_collect)).getCurrentTextColor());
	}

	@Test
	public void anExpertAnswersWithAPhoto() throws Exception {
		loggedIn(EXPERT);
		KnowledgeLandscapeDetailActivity d = question("5");
		// Question 5 has no answers yet; for the expert the answers header is hidden and an empty
		// send is refused.
		assertEquals(View.GONE, d.findViewById(R.id.rl_question).getVisibility());
		d.findViewById(R.id.btn_question).performClick();
		assertEquals(d.getString(R.string.toast_knowledge_content_null), toast());

		AdapterView<?> photos = d.findViewById(R.id.gv_photo);
		photos.performItemClick(null, 0, 0);// 唯一一格是“添加图片”
		pickPhoto(d);
		assertEquals(2, photos.getAdapter().getCount());
		type(d, R.id.edt_comment_question, "可用烯酰吗啉或霜脲·锰锌喷雾，雨前雨后各喷一次。");
		d.findViewById(R.id.btn_question).performClick();
		idle();
		assertEquals("回答成功", toast());
		// On success the grid falls back to the add tile alone, the answer count reads 1, and the
		// new answer with one photo is row 0. A fresh screen confirms the text was stored.
		assertEquals(1, photos.getAdapter().getCount());
		assertEquals("1", text(d, R.id.tv_question_number));
		assertEquals("李明华", cell(d, R.id.list_question, 0, R.id.tv_name));
		View answer = row(d, R.id.list_question, 0);
		assertEquals(1, ((AdapterView<?>) answer.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("可用烯酰吗啉或霜脲·锰锌喷雾，雨前雨后各喷一次。", cell(question("5"), R.id.list_question, 0, R.id.tv_content));
	}

	@Test
	public void aFarmerComments() {
		loggedIn(FARMER);
		KnowledgeLandscapeDetailActivity d = question("3");
		// For a farmer on someone else's question the photo grid is hidden, so a comment carries
		// text only.
		assertEquals(View.GONE, d.findViewById(R.id.gv_photo).getVisibility());
		type(d, R.id.edt_comment_question, "我家的苹果树也卷叶了，准备试试吡虫啉。");
		d.findViewById(R.id.btn_question).performClick();
		idle();
		assertEquals("评论成功", toast());
		// The counter goes to 13 and the new comment is drawn first.
		assertEquals("13", text(d, R.id.tv_comment_number));
		assertEquals("我家的苹果树也卷叶了，准备试试吡虫啉。", cell(d, R.id.list_comment, 0, R.id.tv_content));
		assertEquals("张大山", cell(d, R.id.list_comment, 0, R.id.tv_name));
	}

	@Test
	public void anAnswerIsLikedOnceAndTheAskerAcceptsOne() {
		loggedIn(FARMER);
		KnowledgeLandscapeDetailActivity d = question("1");
		assertEquals("赞：5", cell(d, R.id.list_question, 1, R.id.btn_lise_zan));
		// Liking row 1 raises 5 to 6; a second like is refused with a toast.
		row(d, R.id.list_question, 1).findViewById(R.id.btn_lise_zan).performClick();
		idle();
		assertEquals("赞：6", cell(d, R.id.list_question, 1, R.id.btn_lise_zan));
		row(d, R.id.list_question, 1).findViewById(R.id.btn_lise_zan).performClick();
		idle();
		assertEquals("您已经赞过这个回答了", toast());

		assertEquals("采纳", cell(d, R.id.list_question, 1, R.id.btn_lise_acc));
		// Accepting relabels row 1 and hides the accept button on the other answer; the reload
		// below puts it first with its 6 likes.
		row(d, R.id.list_question, 1).findViewById(R.id.btn_lise_acc).performClick();
		idle();
		assertEquals("已采纳", cell(d, R.id.list_question, 1, R.id.btn_lise_acc));
		assertEquals(View.GONE, row(d, R.id.list_question, 0).findViewById(R.id.btn_lise_acc).getVisibility());
		d = question("1");// 采纳的回答排在最前
		assertEquals("李明华", cell(d, R.id.list_question, 0, R.id.tv_name));
		assertEquals("已采纳", cell(d, R.id.list_question, 0, R.id.btn_lise_acc));
		assertEquals("赞：6", cell(d, R.id.list_question, 0, R.id.btn_lise_zan));
	}

	@Test
	public void anExpertsShotReturnedWithoutDataIsKept() throws Exception {
		loggedIn(EXPERT);
		KnowledgeLandscapeDetailActivity d = question("5");
		AdapterView<?> photos = d.findViewById(R.id.gv_photo);
		// The expert's grid keeps a camera shot even when the result has no data, going from the
		// add tile alone to 2.
		photos.performItemClick(null, 0, 0);
		shoot(d, photo(), new Intent());// 相机只写了 EXTRA_OUTPUT，返回的 intent 不带 data
		assertEquals(2, photos.getAdapter().getCount());
	}

	@Test
	public void aDetailReplyLackingAFieldShowsTheFailureToast() {
		StubServer.find(StubServer.ensureStarted().table("question"), "tid", "3").remove("urls");// 服务器回复里没有 urls
		// Without urls the detail load fails: the network toast shows and the body stays hidden.
		KnowledgeLandscapeDetailActivity d = question("3");
		assertEquals(d.getString(R.string.toast_net_link), toast());
		assertEquals(View.GONE, d.findViewById(R.id.ll_bodyer).getVisibility());
	}
}
