/*
 * Shows an adapter's rows side by side in one line and scrolls them sideways by drag and fling.
 * The observer and setAdapter only set dataChanged; the next onMeasure rebuilds every child from
 * the adapter, and onLayout places them left to right and derives maxScrollX, which clamp, drags
 * and flings all respect. onInterceptTouchEvent takes the gesture only after startDragIfNeeded
 * sees a mostly horizontal move past the touch slop. onTouchEvent then scrolls and starts flings,
 * and computeScroll copies the Scroller's position into scrollX each frame.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表。Lays every adapter view out in one row and scrolls it by drag or fling. Rows keep
 * their own click listeners, since a tap is never intercepted.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private boolean dataChanged;
	/**
	 * Largest allowed scrollX: content width plus right padding minus view width, never below 0;
	 * recomputed on every layout.
	 */
	private int maxScrollX;
	private final Scroller scroller;
	private final int touchSlop;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	/**
	 * downX and downY anchor the slop test for the current gesture; lastX is the x at which the
	 * last drag step was applied.
	 */
	private float downX, downY, lastX;
	private boolean dragging;

	/**
	 * Any data change, invalidation included, only marks the rows stale; the rebuild waits for the
	 * next measure pass.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontialListView(Context context) {
		this(context, null);
	}

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Drops the old rows and goes back to the start, so a recycled chat row can be bound again.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Stops a running fling and rewinds before the old children go, so the new rows start at
		// scroll 0.
		scroller.forceFinished(true);
		scrollTo(0, 0);
		removeAllViewsInLayout();
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each position gets a newly created view, since no convertView is passed to getView.
		if (dataChanged) {
			dataChanged = false;
			removeAllViewsInLayout();
			int count = adapter == null ? 0 : adapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				addViewInLayout(child, -1, lp, true);
			}
		}
		int vertical = getPaddingTop() + getPaddingBottom();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A fixed width is measured exactly; wrap or match_parent widths are measured
			// unbounded, so rows take their natural width. Example: lp.width 120 gives EXACTLY
			// 120, WRAP_CONTENT gives UNSPECIFIED 0.
			int childWidth = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidth, getChildMeasureSpec(heightMeasureSpec, vertical, lp.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// wrap_content takes the height of the tallest row
		int height = resolveSize(maxHeight + vertical, heightMeasureSpec);
		// Width follows the parent's spec, not the content; content wider than this is what
		// scrolling reaches.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Example: rows 100, 150 and 200 wide with no padding in a 300-wide view end at x 450, so
		// maxScrollX is 150.
		maxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Re-clamps the current scroll in case the rows shrank or the view grew.
		scrollTo(clamp(getScrollX()), 0);
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, maxScrollX));
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(clamp(scroller.getCurrX()), 0);
			// Keeps frames coming until the Scroller reports that it has finished.
			postInvalidate();
		}
	}

	/**
	 * Takes the events over only once a sideways drag starts, and stops the vertical parent from
	 * taking them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfNeeded(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true steals the rest of the gesture from the children; on ACTION_DOWN dragging
		// is false, so taps still reach the rows.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfNeeded(ev);
			if (dragging) {
				// A finger moving left lowers x and raises scrollX, so the content follows the
				// finger.
				scrollTo(clamp(getScrollX() + (int) (lastX - ev.getX())), 0);
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Units of 1000 give pixels per second; the velocity is negated because a leftward
				// swipe is negative but must scroll toward a larger scrollX.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				scroller.fling(getScrollX(), 0, -(int) velocityTracker.getXVelocity(), 0, 0,
						maxScrollX, 0, 0);
				postInvalidate();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Reached by ACTION_UP as well, so the tracker is released once per gesture.
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	private void startDragIfNeeded(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// A drag starts only when the sideways distance passes the slop and beats the vertical
		// distance; dx 20 with dy 25 does not start one.
		if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
			dragging = true;
			// Resets lastX so the first drag step does not jump by the slop distance.
			lastX = ev.getX();
			if (getParent() != null) {
				// Stops a vertical parent from intercepting the rest of this gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}
}
