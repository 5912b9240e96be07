/*
 * Lets the user drag a registered left or right child view sideways by changing its margins, then
 * reports on release whether the gesture was a tap or a finish swipe. setLeftTouchView and
 * setRightTouchView make this layout the touch listener of those views. onTouch then follows raw
 * coordinates from down through move to up, shifting the view's left or right margin through
 * setMargins. On up it resets the margins and calls the listener. viewWidth comes from onLayout,
 * so the half-width and third-width thresholds are 0 until the first layout.
 */
package com.torvilio.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * 拖动结束Activity，关闭Activity的自定义RelativeLayout
 */
public class SlidingFinishLayout extends RelativeLayout implements View.OnTouchListener {
	/**
	 * Layout width recorded in onLayout; move limits use half of it and the finish test uses a
	 * third.
	 */
	private int viewWidth;
	/**
	 * Raw X of the previous event, updated on every move.
	 */
	private int tempX;
	/**
	 * Horizontal distance from downX last applied as a margin; reset to 0 on down, it decides tap
	 * versus finish on up.
	 */
	private int marginX;
	private int downX;
	private int downY;
	/**
	 * Platform slop distance in pixels that a finger must pass before a move counts as a drag.
	 */
	private int mTouchSlop;

	private View touchView;	//当前触摸的View
	private View leftTouchView;	//左边View
	private View rightTouchView;	//右边View

	private Scroller mScroller;
	private OnSildingFinishListener onSildingFinishListener;

	/**
	 * Set once a move passes the horizontal slop while staying within the vertical slop; cleared
	 * only on up.
	 */
	private boolean isSilding;
	/**
	 * Outcome flags written on up and read by computeScroll when a Scroller animation ends.
	 */
	private boolean isFinish;
	private boolean isClick;

	public SlidingFinishLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		//获得能识别的最小移动距离
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			viewWidth = this.getWidth();
		}
	}

	public void setOnSildingFinishListener(OnSildingFinishListener onSildingFinishListener) {
		this.onSildingFinishListener = onSildingFinishListener;
	}

	public void setLeftTouchView(View leftTouchView) {
		this.leftTouchView = leftTouchView;
		leftTouchView.setOnTouchListener(this);
	}

	public void setRightTouchView(View rightTouchView) {
		this.rightTouchView = rightTouchView;
		rightTouchView.setOnTouchListener(this);
	}

	public View getTouchView() {
		return touchView;
	}

	public View getLeftTouchView() {
		return leftTouchView;
	}

	public View getRightTouchView() {
		return rightTouchView;
	}

	// 向右滑动的处理
	private void scrollRight() {
		// Distance to push the view off to the right. Example: width 1080 and scrollX 0 give delta
		// 1080, a scroll of -1079 pixels lasting 1080 ms, and a margin of -1079 on the touched
		// view's side.
		final int delta = (int) (viewWidth + touchView.getScrollX());
		// 调用startScroll方法来设置一些滚动的参数，我们在computeScroll()方法中调用scrollTo来滚动item
		mScroller.startScroll(touchView.getScrollX(), 0, -delta + 1, 0, Math.abs(delta));
		if (touchView == leftTouchView) {
			setMargins(touchView, -delta + 1, 0, 0, 0);
		} else {
			setMargins(touchView, 0, 0, -delta + 1, 0);
		}
		postInvalidate(); // 刷新itemView
	}

	// 向左滑动的处理
	private void scrollOrigin() {
		// Scrolls back to x 0, taking one millisecond per pixel of the current offset.
		int delta = touchView.getScrollX();
		mScroller.startScroll(touchView.getScrollX(), 0, -delta, 0, Math.abs(delta));
		setMargins(touchView, 0, 0, 0, 0);
		postInvalidate(); // 刷新itemView
	}

	private boolean isTouchOnListView(){
		if(touchView instanceof AbsListView){
			return true;
		}
		return false;
	}

	private boolean isTouchOnScrollView(){
		if(touchView instanceof ScrollView){
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Views that are neither lists nor scroll views always report the event as consumed.
		boolean isOnListView = true;
		// Remembered so setMargins and computeScroll act on the view that is being dragged.
		touchView = v;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				isClick = false;
				marginX = 0;
				System.out.println("-----------------ACTION_DOWN");
				// Screen-relative raw coordinates are used, so moving the view through its margins
				// does not shift the reference point.
				downX = tempX = (int) event.getRawX();
				downY = (int) event.getRawY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int moveX = (int) event.getRawX();
				int deltaX = tempX - moveX;
				tempX = moveX;
				// Example: with slop 16, a move of dx 20 and dy 5 starts a slide, while dx 20 and
				// dy 30 does not.
				if (Math.abs(moveX - downX) > mTouchSlop && Math.abs((int) event.getRawY() - downY) < mTouchSlop) {
					isSilding = true;
					if(isTouchOnListView()){
						// A copy of the move, turned into ACTION_CANCEL with the pointer index,
						// makes the list drop its own press and scroll handling once the slide
						// begins.
						MotionEvent cancelEvent = MotionEvent.obtain(event);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
								(event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
						v.onTouchEvent(cancelEvent);
					}
				}
				// Margins follow the finger only while marginX is at most half the width; with
				// width 1080, moves stop having an effect once marginX passes 540, until up.
				if (marginX <= viewWidth/2) {
					if (v == leftTouchView) {
						// The left view follows only rightward drags, through its left margin.
						if (moveX - downX >= 0 && isSilding) {
							marginX = Math.abs(moveX - downX);
							setMargins(touchView, marginX, 0, 0, 0);
							if(isTouchOnScrollView() || isTouchOnListView()){
								// Returning here keeps the move from reaching the list or scroll
								// view, so it does not scroll while it is being dragged.
								return true;
							}
						}
					} else if (v == rightTouchView) {
						// The right view follows only leftward drags, through its right margin.
						if (downX - moveX >= 0 && isSilding) {
							marginX = Math.abs(moveX - downX);
							setMargins(touchView, 0, 0, marginX, 0);
							if(isTouchOnScrollView() || isTouchOnListView()){
								return true;
							}
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				isSilding = false;
				System.out.println("-----------------marginX:"+marginX);
				// No accepted drag counts as a tap. Example with width 1080: a drag of 360 or more
				// finishes, and a drag of 100 only snaps back.
				if (marginX == 0) {
					isClick = true;
					if (null != onSildingFinishListener) {
						onSildingFinishListener.onSildingClick();
					}
				} else if (marginX >= viewWidth/3) {
					isFinish = true;
					if (null != onSildingFinishListener) {
						onSildingFinishListener.onSildingFinish();
					}
				} else {
					isFinish = false;
				}
				// The view always snaps back to zero margins, whatever the outcome.
				setMargins(touchView, 0, 0, 0, 0);
				break;
			}
		}
		// Lists and scroll views still get every event that was not returned early, and their own
		// result is passed back.
		if(isTouchOnScrollView() || isTouchOnListView()){
			isOnListView = v.onTouchEvent(event);
		}
		return isOnListView;
	}

	/**
	 * Acts only when the view's layout params support margins; otherwise the call does nothing.
	 * requestLayout makes the new margins take effect.
	 */
	public static void setMargins (View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	// 重写computeScroll方法
	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame scrolls touchView and requests another frame. When
		// it finishes, the callbacks fire according to isFinish and isClick.
		if (mScroller.computeScrollOffset()) {
			touchView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			//当滚动结束的时候调用回调接口
			if (mScroller.isFinished() && null != onSildingFinishListener) {
				if (isFinish) {
					onSildingFinishListener.onSildingFinish();
				}
				if (isClick) {
					onSildingFinishListener.onSildingClick();
				}
			}
		}
	}

	/**
	 * Listener for the two outcomes of a gesture: a release after a long enough drag, or a release
	 * with no drag.
	 */
	public interface OnSildingFinishListener {
		void onSildingFinish();
		void onSildingClick();
	}

}
