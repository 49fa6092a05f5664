/*
 * Stand-in for the Salvage library (no registry serves it): a PagerAdapter that recycles page views.
 * A page removed by destroyItem is kept and handed back to getView as convertView for the next page
 * that is made. Nothing is kept per position, so getCount() may be Integer.MAX_VALUE.
 */
package com.jakewharton.salvage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final ArrayDeque<View> scrap = new ArrayDeque<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(position, scrap.poll(), container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		scrap.push(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
