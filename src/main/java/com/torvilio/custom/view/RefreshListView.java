package com.torvilio.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a pull-down-to-refresh header. Pulling the list down while its first row is at
 * the top uncovers the header; letting go past the header's full height calls the refresh
 * listener, and onRefreshComplete hides the header again. The pull is followed through touch
 * events, so callers keep their own OnScrollListener.
 */
public class RefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// The header moves by a third of the finger's travel.
	private static final int RATIO = 3;

	private LinearLayout headerView;
	private TextView tipsTextView;
	private ProgressBar progressBar;
	private int headerHeight;
	private int state = DONE;
	private boolean isRecording = false;
	private boolean isPulling = false;
	private float startY;
	private OnRefreshListener refreshListener;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.HORIZONTAL);
		headerView.setGravity(Gravity.CENTER);
		int pad = (int) (12 * density);
		headerView.setPadding(0, pad, 0, pad);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		headerView.addView(progressBar);
		tipsTextView = new TextView(context);
		tipsTextView.setPadding(pad, 0, 0, 0);
		tipsTextView.setText("下拉刷新");
		headerView.addView(tipsTextView);
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		showHeader(-headerHeight);
		addHeaderView(headerView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		changeState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				isRecording = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRecording && getFirstVisiblePosition() == 0) {
				isRecording = true;
				startY = ev.getY();
			}
			if (isRecording && state != REFRESHING) {
				int pull = (int) ((ev.getY() - startY) / RATIO);
				if (pull > 0) {
					showHeader(pull - headerHeight);
					changeState(pull >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					// The list stays at its top while the header is pulled.
					isPulling = true;
					setSelection(0);
					return true;
				} else if (state != DONE) {
					changeState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isRecording = false;
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				changeState(DONE);
			}
			if (isPulling) {
				// A pull is not a tap: the list is told the gesture was cancelled, so no row is
				// clicked.
				isPulling = false;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void changeState(int newState) {
		state = newState;
		switch (state) {
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			showHeader(0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
		default:
			showHeader(-headerHeight);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	// A negative top padding hides that much of the header above the list.
	private void showHeader(int topPadding) {
		headerView.setPadding(headerView.getPaddingLeft(), topPadding + headerView.getPaddingBottom(),
				headerView.getPaddingRight(), headerView.getPaddingBottom());
	}
}
