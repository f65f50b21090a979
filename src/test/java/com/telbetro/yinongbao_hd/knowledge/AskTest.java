/*
 * Covers asking a question from start to end: signing experts on their pages, choosing one in the
 * expert chooser, attaching album and camera photos, and the length and login rules. The posted
 * question is then found in the knowledge list and in the expert's question list. Screens started
 * for a result are built by hand from the next started intent, and their result is handed back
 * with receiveResult, so each round trip is driven step by step. The camera helper runs against
 * three screens that share an add-image strip, under native graphics so that decoding behaves as
 * on a device.
 */
package com.telbetro.yinongbao_hd.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.ask.AskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeAskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeListActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.AnswerDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.pri_exp.PriExpActivity;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** Ask a question with a photo, addressed to a signed private expert; the camera on the ask and answer screens. */
public class AskTest extends KnowledgeTestBase {
	@Test
	public void asksWithAPhotoAndASignedExpertAndTheQuestionIsListed() throws Exception {
		loggedIn(FARMER);
		// Signing experts 2 and 6 makes exactly these two appear in the chooser below.
		for (String id : new String[] { "2", "6" }) {// 在专家页签约两位私人专家
			start(ExperLandscapeDetailActivity.class, bundle("id", id)).findViewById(R.id.btn_exper_pri_exp).performClick();
			idle();
		}
		AskActivity ask = start(AskActivity.class, null);
		ViewGroup images = ask.findViewById(R.id.ll_ask_addimage);
		// One album photo adds a thumbnail beside the add tile, giving 2 children.
		images.getChildAt(0).performClick();
		pickPhoto(ask);
		assertEquals(2, images.getChildCount());

		ask.findViewById(R.id.lin_choose_exp).performClick();
		// The chooser is started for a result, so it is built from the ask screen's outgoing
		// intent, and its choice returns only through receiveResult.
		Intent choose = shadowOf(ask).getNextStartedActivityForResult().intent;
		PriExpActivity experts = Robolectric.buildActivity(PriExpActivity.class, choose).setup().get();
		idle();
		assertEquals(2, count(experts, R.id.gridview_exper));
		// The keyword narrows the two signed experts to one. Tapping that tile and then
		// tv_landscape_view leaves a result, which the ask screen shows prefixed with @.
		search(experts, "小麦");
		assertEquals(1, count(experts, R.id.gridview_exper));
		assertEquals("孙丽娟", cell(experts, R.id.gridview_exper, 0, R.id.text_list_ho_team_name));
		row(experts, R.id.gridview_exper, 0).findViewById(R.id.rela_list_ho_team).performClick();
		experts.findViewById(R.id.tv_landscape_view).performClick();
		shadowOf(ask).receiveResult(choose, shadowOf(experts).getResultCode(), shadowOf(experts).getResultIntent());
		assertEquals("@孙丽娟", text(ask, R.id.text_ask_exp));

		String content = "我家小麦叶片发黄还有褐色条斑，请问是什么病？";
		type(ask, R.id.edt_ask_context, content);
		ask.findViewById(R.id.btn_submit).performClick();
		idle();
		assertEquals("提问成功", toast());
		assertTrue(ask.isFinishing());

		// 知识库最新的一行就是它（作物、分类由内容得出，带图片），它也在这位专家的问题里
		KnowledgeLandscapeActivity list = start(KnowledgeLandscapeActivity.class, null);
		assertEquals(content, cell(list, R.id.listview, 0, R.id.tv_context));
		assertEquals("作物：小麦　分类：病害", cell(list, R.id.listview, 0, R.id.tv_type));
		assertEquals(View.VISIBLE, row(list, R.id.listview, 0).findViewById(R.id.iv_image).getVisibility());
		// Expert 6 is the one chosen above, so the first entry in its question list is the new
		// question.
		ExperLandscapeDetailActivity page = start(ExperLandscapeDetailActivity.class, bundle("id", "6"));
		page.findViewById(R.id.label_exper_question).performClick();
		assertEquals(content, cell(startNext(page, ExperLandscapeListActivity.class), R.id.list, 0, R.id.tv_title));
	}

	@Test
	public void aCameraPhotoIsKeptItsTempFileRemovedAndItIsDeletedInCheckImage() throws Exception {
		loggedIn(FARMER);
		AskActivity ask = start(AskActivity.class, null);
		ViewGroup images = ask.findViewById(R.id.ll_ask_addimage);
		images.getChildAt(0).performClick();
		popup().getContentView().findViewById(R.id.tv_photo).performClick();
		// The camera intent names its output file in EXTRA_OUTPUT. The test writes the photo
		// there, as a camera would, then returns RESULT_OK with no data.
		Intent camera = shadowOf(ask).getNextStartedActivityForResult().intent;
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();// 相机把照片写到 EXTRA_OUTPUT
		Files.copy(Paths.get("stubs/server/data/files/photo1.png"), shot.toPath());
		shadowOf(ask).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(2, images.getChildCount());
		// The screen has taken the photo in and the file at the output path is gone.
		assertFalse(shot.exists());

		// With a photo present, child 0 is the thumbnail, not the add tile, and tapping it opens
		// the viewer with type 1 and a one-of-one title.
		images.getChildAt(0).performClick();
		Intent check = shadowOf(ask).getNextStartedActivityForResult().intent;
		assertEquals(1, check.getIntExtra("type", 0));
		CheckImageActivity viewer = Robolectric.buildActivity(CheckImageActivity.class, check).setup().get();
		assertEquals("查看图片（1/1）", text(viewer, R.id.tv_header_title));
		// Delete asks for confirmation. The positive button finishes the viewer, and handing back
		// its result leaves only the add tile.
		viewer.findViewById(R.id.tv_del).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(viewer.isFinishing());
		shadowOf(ask).receiveResult(check, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(1, images.getChildCount());// 只剩“添加图片”
	}

	@Test
	public void tooShortTooLongOrLoggedOutIsRefused() {
		AskActivity ask = start(AskActivity.class, null);
		// Logged out, submitting sends the user to the login screen before any length check.
		type(ask, R.id.edt_ask_context, "番茄叶子上有黑色斑点怎么办");
		ask.findViewById(R.id.btn_submit).performClick();
		assertEquals(LoginActivity.class.getName(), next(ask).getComponent().getClassName());

		loggedIn(FARMER);
		ask = start(AskActivity.class, null);
		// Empty text gives the content toast; a five-character text gives the too-short toast.
		ask.findViewById(R.id.btn_submit).performClick();
		assertEquals(ask.getString(R.string.toast_ask_context), toast());
		type(ask, R.id.edt_ask_context, "番茄有黑斑");
		ask.findViewById(R.id.btn_submit).performClick();
		assertEquals(ask.getString(R.string.toast_ask_context_length), toast());
		// 251 copies of one character exceed the upper limit, so the max-length toast shows and
		// the screen stays open.
		type(ask, R.id.edt_ask_context, new String(new char[251]).replace('\0', '瓜'));
		ask.findViewById(R.id.btn_submit).performClick();
		idle();
		assertEquals(ask.getString(R.string.toast_ask_context_length_max), toast());
		assertFalse(ask.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void askSkipsAnUnreadableShotAndKeepsAShotReturnedWithoutData() throws Exception {
		// These three tests run the same camera helper on different screens, each holding an
		// add-image strip.
		camera(start(AskActivity.class, null), R.id.ll_ask_addimage);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void askThisExpertSkipsAnUnreadableShotAndKeepsAShotReturnedWithoutData() throws Exception {
		// The expert ask screen gets its expert as a serialized ExperUnit under data, with only
		// the id set.
		ExperUnit expert = new ExperUnit();
		expert.setId("2");
		Bundle b = new Bundle();
		b.putSerializable("data", expert);
		camera(start(ExperLandscapeAskActivity.class, b), R.id.ll_ask_addimage);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFollowUpSkipsAnUnreadableShotAndKeepsAShotReturnedWithoutData() throws Exception {
		Bundle b = bundle("tid", "1");
		b.putString("pid", "1");
		camera(start(AnswerDetailActivity.class, b), R.id.ll_ans_addimage);
	}

	/** Under NATIVE graphics, as on a device, an empty file decodes to no bitmap. */
	private static void camera(Activity a, int imagesId) throws Exception {
		ViewGroup images = a.findViewById(imagesId);
		images.getChildAt(0).performClick();
		shoot(a, new byte[0], null);// 相机留下一个读不出的空文件
		// The unreadable shot adds nothing, leaving only the add tile.
		assertEquals(1, images.getChildCount());
		images.getChildAt(0).performClick();
		shoot(a, photo(), new Intent());// 相机只写了 EXTRA_OUTPUT，返回的 intent 不带 data
		// The photo is found at the output path even though the result carries no data, so a
		// thumbnail is added, giving 2 children.
		assertEquals(2, images.getChildCount());
	}

	@Test
	public void theSignedExpertsListSkipsNoPageAfterAPullWithoutNetwork() throws Exception {
		loggedIn(FARMER);
		// Every expert in the server's expert table is signed for user 1, so the chooser must
		// page: 10 on the first load.
		JSONArray experts = StubServer.ensureStarted().table("expert");
		for (int i = 0; i < experts.length(); i++)// 这位农民签约了全部 12 位专家
			StubServer.ensureStarted().table("expert_sign").put(new JSONObject().put("userId", "1").put("idtype", "sid")
					.put("expertid", experts.getJSONObject(i).getString("id")));
		PriExpActivity list = start(PriExpActivity.class, bundle("expertId", ""));
		assertEquals(10, count(list, R.id.gridview_exper));
		// A failed offline pull must not move the page. The online pull then loads the last 2 for
		// 12; had the page advanced, it would ask past them and the count would stay at 10.
		offline(true);
		pullUp(list);
		offline(false);
		pullUp(list);
		assertEquals(12, count(list, R.id.gridview_exper));
	}
}
