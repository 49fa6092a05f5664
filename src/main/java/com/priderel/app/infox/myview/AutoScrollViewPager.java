/*
 * Drives page turns with one Runnable on a main-thread Handler that re-posts itself. Every other
 * post is preceded by removeCallbacks, so repeated startAutoScroll calls, touches and reattachment
 * never leave more than one turn pending.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that turns to the next page every interval ms once startAutoScroll is called. It
 * pauses while touched and while detached from the window.
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval = 4000;
	private boolean autoScroll;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable scrollNext = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			if (count > 1) {
				int next = getCurrentItem() + 1;
				// Wraps after the last page. With 3 pages, current item 2 gives next 3, which is
				// not below the count, so the pager returns to page 0.
				setCurrentItem(next >= count ? 0 : next, true);
			}
			// Re-posts even with zero or one page, so pages added later start turning without
			// another startAutoScroll call.
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		// A new interval applies from the next post; a turn that is already pending keeps its old
		// delay.
		this.interval = interval;
	}

	public void startAutoScroll() {
		autoScroll = true;
		handler.removeCallbacks(scrollNext);
		handler.postDelayed(scrollNext, interval);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (autoScroll) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				handler.removeCallbacks(scrollNext);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				handler.removeCallbacks(scrollNext);
				handler.postDelayed(scrollNext, interval);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoScroll) {
			handler.removeCallbacks(scrollNext);
			handler.postDelayed(scrollNext, interval);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(scrollNext);
		super.onDetachedFromWindow();
	}
}
