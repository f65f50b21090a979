/*
 * Drives the share popup of the question detail screen and checks where each share ends up. The
 * first test taps each of the four external targets in turn and inspects the send intent that each
 * tap starts. The second test picks a group from the list the popup opens, confirms in a dialog,
 * and then opens that group's post list to find the question there. Both tests start from question
 * "1", whose title and detail link are held in the two constants.
 */
package com.telbetro.yinongbao_hd.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.group.GroupActiveTieziLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.ShareToGroupLandscapeActivity;
import com.telbetro.yinongbao_hd.unit.person.MyGroupUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a question to QQ, Qzone, WeChat and to one of my groups. */
public class ShareTest extends KnowledgeTestBase {
	/**
	 * Title of question "1". The share extra, the confirm dialog and the group's post list are all
	 * checked against it.
	 */
	private static final String TITLE = "大棚黄瓜叶片出现黄色斑点怎么办？";
	/**
	 * Detail link of question "1". The share text only has to end with it, so any text placed
	 * before the link passes.
	 */
	private static final String LINK = "http://127.0.0.1:18086/api/get_wen_question_detail?tId=1";

	@Test
	public void sharesToQqQzoneWechatFriendsAndMoments() {
		KnowledgeLandscapeDetailActivity d = question("1");
		d.findViewById(R.id.rl_share).performClick();
		View pop = popup().getContentView();
		// Each pair holds a view id name from the popup and a substring that the started intent's
		// component must contain. The ids are resolved by name at run time, so a renamed view only
		// shows up when the test runs.
		String[][] targets = { { "tv_qq_f", "com.tencent.mobileqq" }, { "tv_qq_q", "com.qzone" },
				{ "tv_wechat_f", "com.tencent.mm.ui.tools.ShareImgUI" }, { "tv_wechat_q", "com.tencent.mm.ui.tools.ShareToTimeLineUI" } };
		for (String[] t : targets) {
			// The popup view is kept from the first click and reused, so the popup must still hold
			// these views after each earlier share.
			pop.findViewById(d.getResources().getIdentifier(t[0], "id", d.getPackageName())).performClick();
			// Each click is expected to start exactly one intent. Reading it before the next click
			// keeps every pair matched with its own intent.
			Intent share = next(d);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(t[0], share.getComponent().flattenToString().contains(t[1]));
			assertEquals(TITLE, share.getStringExtra("title"));
			assertTrue(t[0], share.getStringExtra(Intent.EXTRA_TEXT).endsWith(LINK));
		}
	}

	@Test
	public void sharesToOneOfMyGroupsWhereItThenShowsAmongThePosts() {
		// The share-to-group path runs as a logged-in farmer, and the group list below is loaded
		// after this login.
		loggedIn(FARMER);
		KnowledgeLandscapeDetailActivity d = question("1");
		d.findViewById(R.id.rl_share).performClick();
		popup().getContentView().findViewById(R.id.tv_group).performClick();
		ShareToGroupLandscapeActivity groups = startNext(d, ShareToGroupLandscapeActivity.class);
		ListView list = groups.findViewById(R.id.list);
		assertTrue(list.getAdapter().getCount() > 0);
		// The first group is kept so that its id can open its post list once the share is done.
		MyGroupUnit group = (MyGroupUnit) list.getAdapter().getItem(0);
		// The name drawn in row 0 must equal the adapter item's name, so the row view and the data
		// agree.
		assertEquals(group.name, cell(groups, R.id.list, 0, R.id.txt_group_groupname));
		list.performItemClick(null, 0, 0);
		// Tapping the row is expected to open the confirm dialog, which shows the question title
		// before sharing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(TITLE, text(dialog.findViewById(R.id.tv_title)));
		dialog.findViewById(R.id.btn_share).performClick();
		// idle lets the share request complete before the toast and the finishing state are
		// checked.
		idle();
		assertEquals("分享成功", toast());
		assertTrue(groups.isFinishing());

		// Opens the group's posts by its id under "fid". The shared question is expected as the
		// first post.
		GroupActiveTieziLandscapeActivity posts = start(GroupActiveTieziLandscapeActivity.class, bundle("fid", group.id));
		assertEquals(TITLE, cell(posts, R.id.list_exper, 0, R.id.title));
	}
}
