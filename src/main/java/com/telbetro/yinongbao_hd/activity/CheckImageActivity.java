/*
 * Full-screen image viewer. The intent supplies a list of image paths under "image", a start index
 * "curPosition" and a "type". Each ViewPager page shows one image through the shared ImageLoader,
 * and the header reads number and total for the current page. With type 1 a delete button removes
 * the current image, and each delete sets result code 1 with the remaining list so the caller can
 * update its copy. Any other type is view-only.
 */
package com.telbetro.yinongbao_hd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;

import java.util.ArrayList;

/**
 * 查看大图。type 1：本地图片，可删除，返回结果1和剩下的"image"；type 2：网络图片，只能查看
 */
public class CheckImageActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView tv_del;
	private ViewPager mViewPager;
	private ImagePagerAdapter adapter;
	private ImageLoader loader;

	/**
	 * A value of 1 enables deleting; any other value hides the delete button.
	 */
	private int type;
	/**
	 * Zero-based index of the page on screen. It follows the pager and is used both for the title
	 * and for choosing which image delete removes.
	 */
	private int curPosition;
	private ArrayList<String> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_check);
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type");
		curPosition = bundle.getInt("curPosition");
		// Copied into a new list, so removals here do not change the list inside the bundle.
		list = new ArrayList<String>(bundle.getStringArrayList("image"));
		loader = new ImageLoader(this);
		loader.setType(ImageView.ScaleType.FIT_CENTER);
		initHeader();
		initBodyer();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_del = (TextView) findViewById(R.id.tv_del);
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		if (type == 1) {
			tv_del.setVisibility(View.VISIBLE);
			tv_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDelDialog();
				}
			});
		} else {
			tv_del.setVisibility(View.GONE);
		}
	}

	private void initBodyer() {
		mViewPager = (ViewPager) findViewById(R.id.vp_bigimage);
		adapter = new ImagePagerAdapter();
		mViewPager.setAdapter(adapter);
		// The start page is set before the listener is attached, so setTitle is called once by
		// hand below to match it.
		mViewPager.setCurrentItem(curPosition);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				setTitle();
			}
		});
		setTitle();
	}

	private void setTitle() {
		// Fills the $number$ and $total$ placeholders of the string resource. For example, index 2
		// of 5 images gives number 3 and total 5.
		tv_title.setText(getString(R.string.tv_header_image_number)
				.replace("$number$", (curPosition + 1) + "")
				.replace("$total$", list.size() + ""));
	}

	private void showDelDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_del_photo_title))
				.setMessage(getString(R.string.dialog_del_photo_message))
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delImage();
					}
				})
				.setNegativeButton(getString(R.string.dialog_btn_cancle), null)
				.show();
	}

	// 删除当前图片，把剩下的图片返回给上一页
	private void delImage() {
		list.remove(curPosition);
		Intent intent = new Intent();
		intent.putStringArrayListExtra("image", list);
		// The result is set on every delete, not only at exit, so backing out after deleting still
		// returns the shortened list.
		setResult(1, intent);
		// Deleting the only remaining image closes the viewer, and the result set above carries
		// the empty list.
		if (list.size() == 0) {
			finish();
			return;
		}
		// Clamps the index when the removed page was the last one. Deleting index 4 of 5 leaves 4
		// items, so the pager moves to index 3.
		if (curPosition >= list.size()) {
			curPosition = list.size() - 1;
		}
		// Because getItemPosition returns POSITION_NONE, this drops every page and rebuilds each
		// one from the shortened list.
		adapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(curPosition);
		setTitle();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(CheckImageActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loader.DisplayImage(list.get(position), imageView, false);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		// 删除后重新生成每一页
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
