/*
 * Shows one answer, comment or group reply that arrives as a serialized KnowledgeAnswersUnit, with
 * the title and fields picked by the integer "type" extra. onCreate reads the display metrics and
 * both extras before initHeader and initBodyer look up the views. initData fills those views only
 * when a unit was passed, so without one only the header shows. The screen width sets the avatar
 * and thumbnail sizes. Tapping a photo opens CheckImageActivity, and for type 0 tapping the avatar
 * or name opens the expert page for the author id.
 */
package com.telbetro.yinongbao_hd.activity.knowledge;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.ArrayList;

/**
 * 一条问答(type 0)、评论(type 1)、圈子回复(type 2)的详情
 */
public class KnowLedgeLandscapeQuestionDetailActivity extends Activity {
	private TextView tv_back, tv_title;
	private ImageView iv_photo;
	private TextView tv_name, tv_level, tv_content, tv_date, tv_reply;
	private MyGridView mGridView;
	private KnowledgeAnswersUnit unit;
	/**
	 * An absent extra also gives 0; any value other than 0 or 1 takes the group-reply title and
	 * the name/groupname branch in initData.
	 */
	private int type = 0;
	/**
	 * Filled once in onCreate and read in initData to size the avatar and the thumbnails.
	 */
	private DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_landscape_question_detail);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Both extras must be read before initHeader runs, because the title is chosen from type.
		type = getIntent().getIntExtra("type", 0);
		unit = (KnowledgeAnswersUnit) getIntent().getSerializableExtra("unit");
		initHeader();
		initBodyer();
		if (unit != null) {
			initData();
		}
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		if (type == 0) {
			tv_title.setText(getString(R.string.tv_header_konwledge_detail_exper));
		} else if (type == 1) {
			tv_title.setText(getString(R.string.tv_header_konwledge_detail_friend));
		} else {
			tv_title.setText(getString(R.string.tv_header_group_bio_deatil_list_detail));
		}
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_level = (TextView) findViewById(R.id.tv_level);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_reply = (TextView) findViewById(R.id.tv_reply);
		mGridView = (MyGridView) findViewById(R.id.gridview);
	}

	private void initData() {
		// The avatar is a square one twelfth of the screen width; for example, a 1200 px wide
		// display gives 100 x 100.
		iv_photo.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels / 12, dm.widthPixels / 12));
		ImageLoader mImageLoader = new ImageLoader(this);
		mImageLoader.setIS_ROUND(true, 14);
		mImageLoader.DisplayImage(unit.getAvatar(), iv_photo, false);
		// Type 1 shows the author and hides the level line; types 0 and 2 show the name with the
		// group name as the level.
		if (type == 1) {// 评论显示作者
			tv_name.setText(unit.getAuthor());
			tv_level.setVisibility(View.GONE);
		} else {
			tv_name.setText(unit.getName());
			tv_level.setText(unit.getGroupname());
		}
		tv_content.setText(unit.getContent());
		tv_date.setText(unit.getAddtime());

		// 追问、追答
		StringBuilder reply = new StringBuilder();
		// Only type 0 builds these lines, joined by newlines. Each line starts with know_04 when
		// the entry at the same index in getChooList is "1", and with know_05 otherwise. The two
		// lists are read with the same index i.
		if (type == 0 && unit.getAdd_wenlist() != null) {
			for (int i = 0; i < unit.getAdd_wenlist().size(); i++) {
				if (reply.length() > 0) {
					reply.append("\n");
				}
				reply.append("1".equals(unit.getChooList().get(i)) ? getString(R.string.know_04)
						: getString(R.string.know_05));
				reply.append(unit.getAdd_wenlist().get(i));
			}
		}
		tv_reply.setText(reply.toString());
		// The view is hidden when no line was built, as for types 1 and 2 or an empty list.
		tv_reply.setVisibility(reply.length() > 0 ? View.VISIBLE : View.GONE);

		// 图片
		if (unit.getUrls() != null) {
			// Thumbnails are one eighth of the screen width, e.g. 150 px on a 1200 px display.
			mGridView.setAdapter(new GVPhotoAdapter<String>(this, unit.getUrls(), dm.widthPixels / 8));
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 2);
					bundle.putInt("curPosition", position);
					// The URLs go into a new ArrayList because the Bundle takes an ArrayList;
					// curPosition tells the viewer which image was tapped.
					bundle.putStringArrayList("image", new ArrayList<String>(unit.getUrls()));
					new IntentToOther(KnowLedgeLandscapeQuestionDetailActivity.this,
							CheckImageActivity.class, bundle);
				}
			});
		}

		// 专家回答：点击头像、姓名查看专家
		if (type == 0) {
			// One listener is shared by the avatar and the name, so both open the same expert.
			View.OnClickListener toExpert = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("id", unit.getAuthorid());
					new IntentToOther(KnowLedgeLandscapeQuestionDetailActivity.this,
							ExperLandscapeDetailActivity.class, bundle);
				}
			};
			iv_photo.setOnClickListener(toExpert);
			tv_name.setOnClickListener(toExpert);
		}
	}
}
