/*
 * Serves a caller-supplied list of fragments to a pager, one page per entry in list order, with
 * the page count taken from the list's size.
 */
package com.priderel.app.infox.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class Nj_Pager_Adapter extends FragmentPagerAdapter {
	
	FragmentManager fm;
	/**
	 * Kept by reference, so adding to the caller's list changes getCount.
	 */
	ArrayList<Fragment> nj_viewpager_list;
	
	public Nj_Pager_Adapter(FragmentManager fm,ArrayList<Fragment> nj_viewpager_list) {
		super(fm);
		this.fm=fm;
		this.nj_viewpager_list=nj_viewpager_list;
	}
	@Override
	public Fragment getItem(int position) {
		return nj_viewpager_list.get(position);
	}
	@Override
	public int getCount() {
		return nj_viewpager_list.size();
	}
}
