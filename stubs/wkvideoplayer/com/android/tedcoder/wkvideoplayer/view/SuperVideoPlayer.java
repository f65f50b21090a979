// Stand-in for the open-source SuperVideoPlayer view (com.android.tedcoder.wkvideoplayer), which can't be had from a registry: only the members the app calls, playing through Android's own VideoView.
package com.android.tedcoder.wkvideoplayer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telbetro.yinongbao_hd.R;

import java.util.Locale;

public class SuperVideoPlayer extends RelativeLayout {
	private static final int HIDE_DELAY = 3000;

	private VideoView mVideoView;
	private View mController;
	private ImageView mPlayButton;
	private ImageView mExpandButton;
	private SeekBar mProgress;
	private TextView mTime;
	private ProgressBar mLoading;
	private VideoPlayCallbackImpl mVideoPlayCallback;
	private boolean mAutoHideController = true;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// 每秒刷新进度
	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (mVideoView.isPlaying())
				mHandler.postDelayed(this, 1000);
		}
	};

	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mController.setVisibility(View.GONE);
		}
	};

	public SuperVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.super_vodeo_player_layout, this);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mController = findViewById(R.id.controller);
		mPlayButton = (ImageView) findViewById(R.id.pause);
		mExpandButton = (ImageView) findViewById(R.id.expand);
		mProgress = (SeekBar) findViewById(R.id.media_controller_progress);
		mTime = (TextView) findViewById(R.id.time);
		mLoading = (ProgressBar) findViewById(R.id.progressbar);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mLoading.setVisibility(View.GONE);
				mProgress.setMax(mVideoView.getDuration());
				updateProgress();
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeCallbacks(mUpdateRunnable);
				mPlayButton.setImageResource(R.drawable.biz_video_play);
				if (mVideoPlayCallback != null)
					mVideoPlayCallback.onPlayFinish();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mLoading.setVisibility(View.GONE);
				mPlayButton.setImageResource(R.drawable.biz_video_play);
				return true;
			}
		});

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoView.isPlaying())
					pause();
				else
					goOnPlay();
				showController();
			}
		});
		mExpandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoPlayCallback != null)
					mVideoPlayCallback.onSwitchPageType();
			}
		});
		findViewById(R.id.video_close_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoPlayCallback != null)
					mVideoPlayCallback.onCloseVideo();
			}
		});
		findViewById(R.id.video_inner_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showController();
			}
		});
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mVideoView.seekTo(progress);
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setVideoPlayCallback(VideoPlayCallbackImpl videoPlayCallback) {
		mVideoPlayCallback = videoPlayCallback;
	}

	public void setAutoHideController(boolean autoHideController) {
		mAutoHideController = autoHideController;
		showController();
	}

	/**
	 * 加载并播放，seekTime 为开始位置（毫秒）
	 */
	public void loadAndPlay(Uri uri, int seekTime) {
		setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mVideoView.setVideoURI(uri);
		if (seekTime > 0)
			mVideoView.seekTo(seekTime);
		goOnPlay();
		showController();
	}

	public void goOnPlay() {
		mVideoView.start();
		mPlayButton.setImageResource(R.drawable.biz_video_pause);
		mHandler.removeCallbacks(mUpdateRunnable);
		mHandler.post(mUpdateRunnable);
	}

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}

	public void seekTo(int msec) {
		mVideoView.seekTo(msec);
		updateProgress();
	}

	public void close() {
		pause();
		mHandler.removeCallbacks(mHideRunnable);
		mVideoView.stopPlayback();
		mVideoView.setVisibility(View.GONE);
		mController.setVisibility(View.GONE);
		mLoading.setVisibility(View.GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacksAndMessages(null);
	}

	private void pause() {
		mVideoView.pause();
		mPlayButton.setImageResource(R.drawable.biz_video_play);
		mHandler.removeCallbacks(mUpdateRunnable);
	}

	private void showController() {
		mController.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mHideRunnable);
		if (mAutoHideController)
			mHandler.postDelayed(mHideRunnable, HIDE_DELAY);
	}

	private void updateProgress() {
		int position = mVideoView.getCurrentPosition();
		int duration = mVideoView.getDuration();
		if (duration > 0) {
			mProgress.setMax(duration);
			mProgress.setProgress(position);
		}
		mTime.setText(formatTime(position) + "/" + formatTime(Math.max(duration, 0)));
	}

	private String formatTime(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public interface VideoPlayCallbackImpl {
		void onCloseVideo();

		void onSwitchPageType();

		void onPlayFinish();
	}
}
