/*
 * Shows a menu of collection categories plus a dialog for adding entries, and opens a different
 * activity for each choice through IntentToOther. The host Activity is kept from onAttach to
 * onDetach and serves both to build the DialogCollectAdd in onCreate and as the context for every
 * launch, so onAttach must run before onCreate, as the fragment lifecycle ensures. onCreateView
 * inflates the layout and makes the fragment the click listener of every category row. onClick
 * switches on the view id, starting one activity per row, except for the add row, which shows the
 * dialog, whose options each dismiss it before starting their own activity.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telbetro.yinongbao_hd.R;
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
import com.telbetro.yinongbao_hd.activity.expert.ExpertLandscapeMainActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.AddCropActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoLandscapeActivity;
import com.telbetro.yinongbao_hd.view.DialogCollectAdd;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

@SuppressLint("NewApi")
public class CollectFragment extends Fragment implements View.OnClickListener {
	/**
	 * Host activity, set in onAttach and cleared in onDetach; it is the context for the dialog and
	 * for each IntentToOther launch.
	 */
	private Activity context;
	private RelativeLayout rl_exper, rl_crop, rl_shop, rl_product, rl_knowledge,
			rl_video, rl_pic, rl_add, rl_collect_mes, rl_collect_hosi;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the fragment from holding the Activity once it is detached.
		context = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is built once per fragment instance, before any view exists, using the
		// Activity stored by onAttach, which runs earlier in the lifecycle.
		initDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("collect onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("collect onPause");
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View collectView = inflater.inflate(R.layout.fragment_collect, container, false);
		initBodyer(collectView);
		return collectView;
	}

	/**
	 * Looks up all ten rows and registers this fragment as their single click listener, so one
	 * handler dispatches by id.
	 */
	private void initBodyer(View collectView) {
		rl_exper = (RelativeLayout) collectView
				.findViewById(R.id.rl_collect_exper);
		rl_crop = (RelativeLayout) collectView.findViewById(R.id.rl_collect_crop);
		rl_shop = (RelativeLayout) collectView.findViewById(R.id.rl_collect_shop);
		rl_product = (RelativeLayout) collectView
				.findViewById(R.id.rl_collect_product);
		rl_knowledge = (RelativeLayout) collectView
				.findViewById(R.id.rl_collect_knowledge);
		rl_video = (RelativeLayout) collectView
				.findViewById(R.id.rl_collect_video);
		rl_pic = (RelativeLayout) collectView.findViewById(R.id.rl_collect_pic);
		rl_add = (RelativeLayout) collectView.findViewById(R.id.rl_collect_add);
		rl_collect_mes = (RelativeLayout) collectView.findViewById(R.id.rl_collect_mes);
        rl_collect_hosi = (RelativeLayout) collectView.findViewById(R.id.rl_collect_hosi);
        rl_collect_hosi.setOnClickListener(this);
		rl_collect_mes.setOnClickListener(this);
		rl_exper.setOnClickListener(this);
		rl_crop.setOnClickListener(this);
		rl_shop.setOnClickListener(this);
		rl_product.setOnClickListener(this);
		rl_knowledge.setOnClickListener(this);
		rl_video.setOnClickListener(this);
		rl_pic.setOnClickListener(this);
		rl_add.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each row id maps to exactly one activity started with no extras; ids not listed fall to
		// the default case and are ignored.
		switch (v.getId()) {
		case R.id.rl_collect_exper:
			new IntentToOther(context, MyCollectExpertActivity.class, null);
			break;
		case R.id.rl_collect_crop:
			new IntentToOther(context, MyCollectCropActivity.class, null);
			break;
		case R.id.rl_collect_shop:
			new IntentToOther(context, MyCollectShopActivity.class, null);
			break;
		case R.id.rl_collect_product:
			new IntentToOther(context, MyCollectProductActivity.class, null);
			break;
		case R.id.rl_collect_knowledge:
			new IntentToOther(context, MyCollectKnowledgeActivity.class, null);
			break;
		case R.id.rl_collect_video:
			new IntentToOther(context, MyCollectVideoActivity.class, null);
			break;
		case R.id.rl_collect_pic:
			new IntentToOther(context, MyCollectPicActivity.class, null);
			break;
		case R.id.rl_collect_mes:
			new IntentToOther(context, MyCollectMesActivity.class, null);
			break;
		case R.id.rl_collect_hosi:
			new IntentToOther(context, MyCollectHosiActivity.class, null);
			break;
		case R.id.rl_collect_add:
			// The dialog was built in onCreate, so it already exists once the view can be clicked.
			dialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Built in initDialog and shared by the add row and all dialog callbacks.
	 */
	private DialogCollectAdd dialog;

	/**
	 * Every option listener dismisses the dialog first and then starts its target activity, while
	 * cancel only dismisses, so the dialog is closed whichever choice is made.
	 */
	private void initDialog() {
		dialog = new DialogCollectAdd(context, R.style.dialog);
		dialog.setOnMyCancelClickListener(new DialogCollectAdd.OnMyCancelClickListener() {

			@Override
			public void onMyCancelClick() {
				dialog.dismiss();
			}
		});
		dialog.setOnExpertClickListener(new DialogCollectAdd.OnExpertClickListener() {

			@Override
			public void onExpertClick() {
				dialog.dismiss();
				new IntentToOther(context,
						ExpertLandscapeMainActivity.class, null);
			}
		});
		dialog.setOnCropClickListener(new DialogCollectAdd.OnCropClickListener() {

			@Override
			public void onCropClick() {
				dialog.dismiss();
				new IntentToOther(context, AddCropActivity.class, null);
			}
		});
		dialog.setOnShopClickListener(new DialogCollectAdd.OnShopClickListener() {

			@Override
			public void onShopClick() {
				dialog.dismiss();
				new IntentToOther(context, AddShopActivity.class, null);
			}
		});
		dialog.setOnProductClickListener(new DialogCollectAdd.OnProductClickListener() {

			@Override
			public void onProductClick() {
				dialog.dismiss();
				new IntentToOther(context, AddProductActivity.class, null);
			}
		});
		dialog.setOnKnowledgeClickListener(new DialogCollectAdd.OnKnowledgeClickListener() {

			@Override
			public void onKnowledgeClick() {
				dialog.dismiss();
				new IntentToOther(context, KnowledgeLandscapeActivity.class,
						null);
			}
		});
		dialog.setOnVideoClickListener(new DialogCollectAdd.OnVideoClickListener() {

			@Override
			public void onVideoClick() {
				dialog.dismiss();
				new IntentToOther(context, VideoLandscapeActivity.class, null);
			}
		});
		dialog.setOnPicClickListener(new DialogCollectAdd.OnPicClickListener() {

			@Override
			public void onPicClick() {
				dialog.dismiss();
				new IntentToOther(context, PestLandscapeActivity.class, null);
			}
		});
	}
}
