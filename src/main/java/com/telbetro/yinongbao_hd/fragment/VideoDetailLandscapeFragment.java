/*
 * Shows a video's details from a VideoUnit passed in the "video" argument. With no arguments, or a
 * null value, the layout is inflated but left unfilled. The title, duration and counters go into
 * TextViews, and the body goes into a WebView as HTML.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.video.VideoUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

/**
 * 视频详情（播放页的简介栏）
 */
public class VideoDetailLandscapeFragment extends Fragment {
	/**
	 * Taken from the arguments in onCreate; onCreateView fills the views only when this is
	 * non-null.
	 */
	private VideoUnit unit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			unit = (VideoUnit) getArguments().getSerializable("video");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_detail, container, false);
		if (unit != null)
			initBodyer(view);
		return view;
	}

	/**
	 * Each label is a prefix string joined to a field value. Because Java string concatenation is
	 * used, a null field shows the text "null", for example "<category prefix>null".
	 */
	private void initBodyer(View view) {
		TextView txt_title = (TextView) view.findViewById(R.id.txt_video_title);
		TextView txt_time = (TextView) view.findViewById(R.id.txt_video_time);
		WebView web_descp = (WebView) view.findViewById(R.id.web_video_descp);
		TextView txt_uploadtime = (TextView) view.findViewById(R.id.txt_video_uploadtime);
		TextView txt_category = (TextView) view.findViewById(R.id.txt_video_category);
		TextView txt_uploader = (TextView) view.findViewById(R.id.txt_video_uploader);
		TextView txt_playtimes = (TextView) view.findViewById(R.id.txt_video_playtimes);
		TextView txt_collect = (TextView) view.findViewById(R.id.txt_video_collect);

		txt_title.setText(unit.getTitle());
		txt_time.setText(unit.getDuration());
		txt_uploadtime.setText(getString(R.string.txt_video_uploadtime) + unit.getAddtime());
		txt_category.setText(getString(R.string.txt_video_category) + unit.getCatname());
		txt_uploader.setText(getString(R.string.txt_video_uploader) + unit.getUsername());
		txt_playtimes.setText(getString(R.string.txt_video_playtime) + unit.getViews());
		txt_collect.setText(getString(R.string.txt_video_collect) + unit.getFavtimes());
		// 有正文显示正文，否则显示简介
		String descp = comFunction.isNullorSpace(unit.getContent()) ? unit.getDescription() : unit.getContent();
		// Loads the text as UTF-8 HTML with no base URL, so relative links and images in it cannot
		// be resolved.
		web_descp.loadDataWithBaseURL(null, descp, "text/html", "utf-8", null);
	}
}
