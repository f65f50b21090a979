/*
 * Wraps one AdapterView or ScrollView child in a vertical layout, with a refresh header above it
 * (added in the constructor) and a load-more footer below it (added after inflation). The header's
 * top margin holds the drag position: at rest it equals minus the header height, which hides the
 * header, and dragging moves it by 30% of the finger travel. onInterceptTouchEvent records the
 * down point and claims a move only when isRefreshViewScroll finds the content at its top or
 * bottom; it also sets mPullState, which onTouchEvent then reads. On release, a pull past its
 * threshold starts a refresh and calls the listener, and the host must then call the matching
 * complete method.
 */
package com.telbetro.yinongbao_hd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、上拉加载更多的容器：内容为其中的 AdapterView 或 ScrollView
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * mPullState starts at 0, which equals PULL_UP, until isRefreshViewScroll assigns it.
	 */
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 0;
	private View mHeaderView, mFooterView;
	private ImageView mHeaderImageView, mFooterImageView;
	private ProgressBar mHeaderProgressBar, mFooterProgressBar;
	private TextView mHeaderTextView, mFooterTextView, mHeaderUpdateTextView;
	/**
	 * Measured once, when each view is created, and never below 1.
	 */
	private int mHeaderViewHeight, mFooterViewHeight;
	private View mContentView;
	/**
	 * Raw screen Y of the last handled event: set on down in onInterceptTouchEvent and on each
	 * move in onTouchEvent.
	 */
	private int mLastMotionY;
	private int mPullState;
	/**
	 * Set from the start of either refresh until its complete method runs; while it is set,
	 * touches are consumed and drags are not intercepted.
	 */
	private boolean mRefreshing = false;
	/**
	 * Pulling up to load more stays off until setHasMore(true) is called.
	 */
	private boolean hasMore = false;
	private boolean hasRefresh = true;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// Inflated against this parent for its layout params but not attached, then added at index
		// 0 so it sits above every XML child.
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.widget_refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderViewHeight = measureHeight(mHeaderView);
		addView(mHeaderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight));
		// A negative margin equal to the header height pushes the header just above the top edge.
		setHeaderTopMargin(-mHeaderViewHeight);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added here rather than in the constructor so that it lands after the XML children.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.widget_refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterViewHeight = measureHeight(mFooterView);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		mFooterView.setVisibility(View.GONE);
		// The last matching child wins; with none, mContentView stays null and no drag is ever
		// intercepted.
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof AdapterView<?> || view instanceof ScrollView)
				mContentView = view;
		}
	}

	private int measureHeight(View view) {
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		// The value is kept at least 1, so a view that measures to zero still gives a positive
		// height for the margin thresholds.
		return Math.max(view.getMeasuredHeight(), 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is taken from the down point; returning true takes the rest of the gesture
			// away from the child and sends it to onTouchEvent.
			return !mRefreshing && isRefreshViewScroll(y - mLastMotionY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing)
			return true;
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A 20px finger move changes the margin by 6px, because changingHeaderViewTopMargin
			// damps it by 0.3.
			int deltaY = y - mLastMotionY;
			mLastMotionY = y;
			if (mPullState == PULL_DOWN) {
				int top = changingHeaderViewTopMargin(deltaY);
				// top >= 0 means the header is fully in view.
				setLabel(mHeaderTextView, top >= 0 ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			} else if (mPullState == PULL_UP) {
				// Pulling up drives the header margin further negative; with a 60px header and a
				// 50px footer it must fall from -60 to -110 before release loads more.
				int top = changingHeaderViewTopMargin(deltaY);
				setLabel(mFooterTextView, Math.abs(top) >= mHeaderViewHeight + mFooterViewHeight
						? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int top = getHeaderTopMargin();
			if (mPullState == PULL_DOWN && top >= 0)
				headerRefreshing();
			else if (mPullState == PULL_UP && Math.abs(top) >= mHeaderViewHeight + mFooterViewHeight)
				footerRefreshing();
			else
				setHeaderTopMargin(-mHeaderViewHeight);
			break;
		}
		return true;
	}

	/**
	 * 内容已在顶部且向下拉，或已在底部且向上拉
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// Moves under 5px are treated as jitter.
		if (mContentView == null || Math.abs(deltaY) < 5)
			return false;
		if (mContentView instanceof AdapterView<?>) {
			AdapterView<?> list = (AdapterView<?>) mContentView;
			View first = list.getChildAt(0);
			View last = list.getChildAt(list.getChildCount() - 1);
			// An empty list counts as being at the top; otherwise the first row must be position 0
			// and unscrolled past the top padding.
			if (deltaY > 0 && hasRefresh && (first == null
					|| (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop()))) {
				mPullState = PULL_DOWN;
				return true;
			}
			// Needs the last adapter item visible with its bottom inside the list; an empty list
			// also qualifies.
			if (deltaY < 0 && hasMore && (last == null
					|| (list.getLastVisiblePosition() == list.getCount() - 1 && last.getBottom() <= list.getHeight()))) {
				mPullState = PULL_UP;
				return true;
			}
		} else {
			ScrollView scroll = (ScrollView) mContentView;
			View child = scroll.getChildAt(0);
			if (deltaY > 0 && hasRefresh && scroll.getScrollY() == 0) {
				mPullState = PULL_DOWN;
				return true;
			}
			// The child's height is compared with this layout's height plus the scroll offset, so
			// a child no taller than the view is always at its bottom.
			if (deltaY < 0 && hasMore && (child == null || child.getMeasuredHeight() <= getHeight() + scroll.getScrollY())) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// The 0.3 factor damps the drag so that the header moves slower than the finger.
		float newTopMargin = params.topMargin + deltaY * 0.3f;
		// During a pull up, a downward move is ignored until the margin has gone below minus the
		// header height, so the header never shows while loading more.
		if (deltaY > 0 && mPullState == PULL_UP && Math.abs(params.topMargin) <= mHeaderViewHeight)
			return params.topMargin;
		// During a pull down, an upward move stops once the header is fully hidden again.
		if (deltaY < 0 && mPullState == PULL_DOWN && Math.abs(params.topMargin) >= mHeaderViewHeight)
			return params.topMargin;
		setHeaderTopMargin((int) newTopMargin);
		// params is the same object that setHeaderTopMargin changed, so this returns the new
		// margin.
		return params.topMargin;
	}

	private void setLabel(TextView view, int resId) {
		if (view != null)
			view.setText(resId);
	}

	/**
	 * 显示头部并开始刷新
	 */
	public void headerRefreshing() {
		// Set first, so that touches arriving during the listener call are already consumed.
		mRefreshing = true;
		setHeaderTopMargin(0);
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		setLabel(mHeaderTextView, R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null)
			mOnHeaderRefreshListener.onHeaderRefresh(this);
	}

	private void footerRefreshing() {
		mRefreshing = true;
		// Shows the footer and returns the header margin to rest, so the content springs back with
		// the footer visible below it.
		mFooterView.setVisibility(View.VISIBLE);
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		setLabel(mFooterTextView, R.string.pull_to_refresh_footer_refreshing_label);
		setHeaderTopMargin(-mHeaderViewHeight);
		if (mOnFooterRefreshListener != null)
			mOnFooterRefreshListener.onFooterRefresh(this);
	}

	/**
	 * The host calls this when its header refresh work is done; it also stamps the update label
	 * with the current time.
	 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setVisibility(View.GONE);
		setLabel(mHeaderTextView, R.string.pull_to_refresh_pull_label);
		if (mHeaderUpdateTextView != null)
			mHeaderUpdateTextView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		// Resets the margin, although footerRefreshing has already set it to rest.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterView.setVisibility(View.GONE);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.GONE);
		setLabel(mFooterTextView, R.string.pull_to_refresh_footer_pull_label);
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again makes the layout apply the new margin.
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public void setHasRefresh(boolean hasRefresh) {
		this.hasRefresh = hasRefresh;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
