package com.priderel.app.infox.myview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * 竖向翻页：shows one page of a PagerAdapter at a time and slides the next one in from below.
 * Paging is driven by setCurrentItem (see VerticalViewPagerScheduler), not by swiping.
 */
public class VerticalViewPager extends FrameLayout {

	private static final long ANIMATION_MS = 300;

	private PagerAdapter adapter;
	private int current;
	private Object currentItem;

	public VerticalViewPager(Context context) {
		super(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the first page of the new adapter. The page set is built here, so the later
	 * notifyDataSetChanged of the callers has nothing left to do.
	 */
	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null && currentItem != null) {
			destroyPage(this.adapter, current, currentItem);
		}
		removeAllViews();
		this.adapter = adapter;
		current = 0;
		currentItem = null;
		if (adapter != null && adapter.getCount() > 0) {
			currentItem = addPage(0);
		}
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return current;
	}

	/**
	 * Moves to item (taken modulo the page count): the old page slides up and out while the new
	 * one slides in. Without a size yet, the pages are swapped at once.
	 */
	public void setCurrentItem(int item) {
		final PagerAdapter pagerAdapter = adapter;
		int count = pagerAdapter == null ? 0 : pagerAdapter.getCount();
		if (count <= 0) {
			return;
		}
		item = ((item % count) + count) % count;
		if (item == current && currentItem != null) {
			return;
		}
		final int oldPosition = current;
		final Object oldItem = currentItem;
		View oldView = pageView(oldItem);
		currentItem = addPage(item);
		current = item;
		View newView = pageView(currentItem);
		int height = getHeight();
		if (oldItem == null) {
			return;
		}
		if (height == 0 || oldView == null || newView == null) {
			destroyPage(pagerAdapter, oldPosition, oldItem);
			return;
		}
		newView.setTranslationY(height);
		newView.animate().translationY(0).setDuration(ANIMATION_MS);
		oldView.animate().translationY(-height).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				destroyPage(pagerAdapter, oldPosition, oldItem);
			}
		});
	}

	private Object addPage(int position) {
		adapter.startUpdate(this);
		Object item = adapter.instantiateItem(this, position);
		adapter.finishUpdate(this);
		return item;
	}

	private void destroyPage(PagerAdapter pagerAdapter, int position, Object item) {
		pagerAdapter.startUpdate(this);
		pagerAdapter.destroyItem(this, position, item);
		pagerAdapter.finishUpdate(this);
	}

	private View pageView(Object item) {
		if (item == null || adapter == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			if (adapter.isViewFromObject(getChildAt(i), item)) {
				return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Turns the pager to the next page every delay ms, wrapping after count pages. It holds the
	 * pager weakly and idles while there is no adapter or no count, so a pager that was dropped
	 * without stop() costs nothing.
	 */
	public static class VerticalViewPagerScheduler {
		private final WeakReference<VerticalViewPager> pagerRef;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private int count;
		private long delay;

		private final Runnable next = new Runnable() {
			@Override
			public void run() {
				VerticalViewPager pager = pagerRef.get();
				if (pager == null) {
					return;
				}
				if (count > 0 && pager.getAdapter() != null) {
					pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
				}
				handler.postDelayed(this, delay);
			}
		};

		public VerticalViewPagerScheduler(VerticalViewPager pager) {
			this.pagerRef = new WeakReference<VerticalViewPager>(pager);
		}

		public void updateCount(int count) {
			this.count = count;
		}

		public void restart(long delayMs) {
			stop();
			this.delay = delayMs;
			handler.postDelayed(next, delayMs);
		}

		public void stop() {
			handler.removeCallbacks(next);
		}
	}
}
