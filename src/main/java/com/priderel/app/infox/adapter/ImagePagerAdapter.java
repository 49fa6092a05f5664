/*
 * Feeds a recycling pager either drawable resource ids or image URLs, depending on which
 * constructor was used; getView uses the id list whenever it is non-null and the URL array
 * otherwise. size is fixed at construction, and getPosition uses it to map pager positions back
 * into the data when infinite looping is on. setInfiniteLoop returns this so it can be chained
 * after the constructor.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priderel.app.common.kit.AppKit;
import com.jakewharton.salvage.RecyclingPagerAdapter;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

	Context context;
	List<Integer> imageIdList;
	String[] imageUrls;
	int size;
	boolean isInfiniteLoop;

	public ImagePagerAdapter(Context context, List<Integer> imageIdList) {
		this.context = context;
		this.imageIdList = imageIdList;
		this.size = imageIdList != null ? imageIdList.size() : 0;
		isInfiniteLoop = false;
	}

	public ImagePagerAdapter(Context context, String[] imageUrls) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.size = imageUrls != null ? imageUrls.length : 0;
		isInfiniteLoop = false;
	}

	@Override
	public int getCount() {
		// Infinite loop
		if (imageIdList != null) {
			return isInfiniteLoop ? Integer.MAX_VALUE
					: imageIdList != null ? imageIdList.size() : 0;
		} else if (imageUrls != null) {
			return isInfiniteLoop ? Integer.MAX_VALUE
					: imageUrls != null ? imageUrls.length : 0;
		} else {
			return 0;
		}

	}

	/**
	 * get really position
	 */
	private int getPosition(int position) {
		// With looping on and size 3, pager position 7 maps to 7 % 3 = 1; with looping off,
		// positions pass through unchanged.
		return isInfiniteLoop ? position % size : position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// The page is a bare ImageView created in code, and it is also the view the holder
			// keeps.
			view = holder.imageView = new ImageView(context);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (imageIdList != null) {
			holder.imageView.setImageResource(imageIdList
					.get(getPosition(position)));

		} else {
			AppKit.SetNormalImg(imageUrls[getPosition(position)], holder.imageView);
		}

		return view;
	}

	public boolean isInfiniteLoop() {
		return isInfiniteLoop;
	}

	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

	private static class ViewHolder {
		ImageView imageView;
	}

}
