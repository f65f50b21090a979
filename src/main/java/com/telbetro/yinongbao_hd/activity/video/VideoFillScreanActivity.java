/*
 * Plays one video full screen in landscape, taking its address from the url extra or, if that is
 * blank, from the vid extra. For type 0 it starts from the position stored under mPosition and
 * writes the current position back there on pause; other types start at 0 and store nothing.
 * Closing the video, switching page type or reaching the end of playback all finish the activity.
 */
package com.telbetro.yinongbao_hd.activity.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

/**
 * 全屏播放视频
 * type=0 从播放页进入（接着播放页的位置播放，返回时播放页从这里的位置续播）；type=1 本地下载的视频；type=3 医院介绍视频
 */
public class VideoFillScreanActivity extends Activity {
	private SuperVideoPlayer mSuperVideoPlayer;
	private sPreferences iSPreferences;
	private String url;
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_video_fillscrean);
		iSPreferences = new sPreferences(this);

		type = getIntent().getIntExtra("type", 0);
		url = getIntent().getStringExtra("url");
		// Uses vid when url is missing or blank.
		if (comFunction.isNullorSpace(url))
			url = getIntent().getStringExtra("vid");

		mSuperVideoPlayer = (SuperVideoPlayer) findViewById(R.id.video_player_item_1);
		mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
		if (comFunction.isNullorSpace(url)) {
			comFunction.toastMsg(getString(R.string.toast_video_null), this);
		} else {
			int position = 0;
			if (type == 0)
				position = (int) getPosition();
			mSuperVideoPlayer.loadAndPlay(Uri.parse(url), position);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 从播放页进入时，记下位置交给播放页续播
		if (type == 0 && !comFunction.isNullorSpace(url)) {
			iSPreferences.updateSp("mPosition", (long) mSuperVideoPlayer.getCurrentPosition());
		}
	}

	private long getPosition() {
		// Gives 0 when no position is stored, so playback starts at the beginning.
		return iSPreferences.getSp().getLong("mPosition", 0);
	}

	private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {
		@Override
		public void onCloseVideo() {
			mSuperVideoPlayer.close();
			finish();
		}

		@Override
		public void onSwitchPageType() {
			finish();
		}

		@Override
		public void onPlayFinish() {
			finish();
		}
	};
}
