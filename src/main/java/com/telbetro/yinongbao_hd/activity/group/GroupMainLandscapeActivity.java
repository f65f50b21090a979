/*
 * Shows three group lists as tabs (hot, recommended and news), each a fragment added to
 * R.id.ll_group_bodyer under a fixed tag. Tab clicks call setTabSelection, which hides every
 * existing fragment and then shows the chosen one, creating it on first use. onCreate looks up the
 * tagged fragments before initBodyer runs, because initBodyer clicks the hot tab and
 * setTabSelection adds a fragment only when its field is null. The header also offers a search box
 * and a create-group button.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.fragment.GroupLandscapeHotFragment;
import com.telbetro.yinongbao_hd.fragment.GroupLandscapeNewsFragment;
import com.telbetro.yinongbao_hd.fragment.GroupLandscapeRecomFragment;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

public class GroupMainLandscapeActivity extends FragmentActivity implements View.OnClickListener {

	private TextView mHotGroupTextView, mRecommendTextView, mGroupNewsTextView, tv_title, tv_creategroup, tv_back;
	private EditText editText;
	
	private FragmentManager fragmentManager;
	/**
	 * Each tab fragment stays null until it is first selected or found by tag when the activity is
	 * recreated.
	 */
	private GroupLandscapeHotFragment groupHotFragment;
	private GroupLandscapeRecomFragment groupRecomFragment;
	private GroupLandscapeNewsFragment groupNewsFragment;
	private ImageView img_search;
	private sPreferences iSPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getSupportFragmentManager();
		// 重建时取回系统已恢复的标签页，不再另加一份
		groupHotFragment = (GroupLandscapeHotFragment) fragmentManager.findFragmentByTag("hot");
		groupRecomFragment = (GroupLandscapeRecomFragment) fragmentManager.findFragmentByTag("recom");
		groupNewsFragment = (GroupLandscapeNewsFragment) fragmentManager.findFragmentByTag("news");
		setContentView(R.layout.activity_group_landscape_list);
		iSPreferences = new sPreferences(this);
		initHeader();
		initBodyer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		tv_title.setSingleLine(true);
		tv_creategroup = (TextView) findViewById(R.id.tv_landscape_view);
		// A stored identity of "1" shows the create-group button with its icon and label; any
		// other or missing value hides it.
		if (iSPreferences.getSp().getString("identity", "").equals("1")) {
			tv_creategroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_create, 0, 0, 0);
			tv_creategroup.setText("创建群");
			tv_creategroup.setVisibility(View.VISIBLE);
		}else {
			tv_creategroup.setVisibility(View.GONE);
		}
		img_search = (ImageView) findViewById(R.id.img_landscape_menu);
		img_search.setImageResource(R.drawable.group_search);
		img_search.setVisibility(View.VISIBLE);
		editText = (EditText) findViewById(R.id.edt_landscape_search);
		editText.setHint("查找群\t\t\t\t");
		tv_title.setText(getString(R.string.tv_header_group));
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tv_creategroup.setOnClickListener(this);

		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				// Non-blank text opens the search screen with the text under "search" and then
				// empties the box; blank text does nothing. Returning false leaves the event
				// unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!comFunction.isNullorSpace(editText.getText().toString())) {
						Bundle search = new Bundle();
						search.putString("search", editText.getText().toString());
						new IntentToOther(GroupMainLandscapeActivity.this, SearchGroupLandscapeActivity.class, search);
						editText.setText("");
					}
				}
				return false;
			}
		});

	}

	private void initBodyer() {
		mHotGroupTextView = (TextView) findViewById(R.id.txt_group_hotgroup);
		mRecommendTextView = (TextView) findViewById(R.id.txt_group_recommend);
		mGroupNewsTextView = (TextView) findViewById(R.id.txt_group_dynamic);

		mHotGroupTextView.setClickable(true);
		mRecommendTextView.setClickable(true);
		mGroupNewsTextView.setClickable(true);

		mHotGroupTextView.setOnClickListener(this);
		mRecommendTextView.setOnClickListener(this);
		mGroupNewsTextView.setOnClickListener(this);

		// Selects the hot tab at startup through onClick and setTabSelection(0). After recreation,
		// the restored hot fragment is shown rather than added again.
		mHotGroupTextView.performClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_group_hotgroup:
			setTabSelection(0);
			break;
		case R.id.txt_group_recommend:
			setTabSelection(1);
			break;
		case R.id.txt_group_dynamic:
			// The news tab needs a logged-in user: with a blank memberId, login opens and the
			// current tab stays selected.
			if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))) {
				new IntentToOther(this, LoginActivity.class, null);
			} else {
				setTabSelection(2);
			}
			break;
		case R.id.tv_landscape_view:
			new IntentToOther(this, CreateLandscapeGroupActivity.class, null);
			break;
		}
	}

	/**
	 * For example, the first call with 1 hides the hot fragment, colours "recommend" blue, creates
	 * the recommend fragment and adds it with tag "recom".
	 */
	private void setTabSelection(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		checked(index);
		switch (index) {
		case 0:
			tv_title.setText(getString(R.string.txt_group_hotgroup));
			if (groupHotFragment == null) {
				groupHotFragment = new GroupLandscapeHotFragment();
				// The tag must match the one onCreate looks up, or a recreated activity would add
				// a duplicate fragment.
				transaction.add(R.id.ll_group_bodyer, groupHotFragment, "hot");
				Log.v("ms", "groupHotFragment== null");
			} else {
				transaction.show(groupHotFragment);
				Log.v("ms", "groupHotFragment!= null");
			}
			break;
		case 1:
			tv_title.setText(getString(R.string.txt_group_groupsrecommend));
			if (groupRecomFragment == null) {
				groupRecomFragment = new GroupLandscapeRecomFragment();
				transaction.add(R.id.ll_group_bodyer, groupRecomFragment, "recom");
				Log.v("ms", "groupRecomFragment== null");
			} else {
				transaction.show(groupRecomFragment);
				Log.v("ms", "groupRecomFragment!= null");
			}
			break;
		case 2:
			tv_title.setText(getString(R.string.txt_group_dynamic));
			if (groupNewsFragment == null) {
				groupNewsFragment = new GroupLandscapeNewsFragment();
				transaction.add(R.id.ll_group_bodyer, groupNewsFragment, "news");
			} else {
				transaction.show(groupNewsFragment);
			}
			break;
		}
		// commit schedules the transaction, so the fragment changes apply after this method
		// returns.
		transaction.commit();
	}

	/**
	 * The selected tab's text turns blue and the others black; an index outside 0–2 turns all
	 * three black.
	 */
	private void checked(int id) {
		if (id == 0) {
			mHotGroupTextView.setTextColor(getResources().getColor(R.color.bgblue));
		} else {
			mHotGroupTextView.setTextColor(Color.BLACK);
		}
		if (id == 1) {
			mRecommendTextView.setTextColor(getResources().getColor(R.color.bgblue));
		} else {
			mRecommendTextView.setTextColor(Color.BLACK);
		}
		if (id == 2) {
			mGroupNewsTextView.setTextColor(getResources().getColor(R.color.bgblue));
		} else {
			mGroupNewsTextView.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Only fragments already created or restored are hidden, so this is a no-op before the first
	 * tab is shown.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (groupHotFragment != null) {
			transaction.hide(groupHotFragment);
		}
		if (groupRecomFragment != null) {
			transaction.hide(groupRecomFragment);
		}
		if (groupNewsFragment != null) {
			transaction.hide(groupNewsFragment);
		}
	}

}
