/*
 * Hosts the four question pages in a ViewPager that is kept in step with a row of radio-button
 * tabs, and shows the unread message count in the title bar. Tab index and page index are the same
 * number. A swipe checks the tab child at the page's position, and a checked tab moves the pager
 * to that tab's child index, so the group's child order must match the fragment list. The count
 * comes from the shared Const.UNREADMESSAGE. It is refreshed on resume and on each "changecount"
 * broadcast received between onCreate and onDestroy.
 */
package com.priderel.app.infox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priderel.app.common.core.Application;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.Nj_Pager_Adapter;
import com.priderel.app.infox.fragment.Nj_Fragment_Myquestion;
import com.priderel.app.infox.fragment.Nj_Fragment_Waitforyou;
import com.priderel.app.infox.fragment.Nj_Fragment_near;
import com.priderel.app.infox.fragment.Nj_Fragment_new;
import com.priderel.app.infox.myview.ActivityTitle;

import java.util.ArrayList;

/**
 * 农技问答：最新 / 等你解答 / 附近 / 我的 四页，标题栏"提问"打开 AskQuestionActivity。
 */
public class AgriculturalTechnologyActivity extends FragmentActivity {

	private ActivityTitle title;
	private RadioGroup tabs;
	private ViewPager viewPager;
	private ChangeBroadcast changeBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extends FragmentActivity rather than BaseActivity, so it registers itself with the
		// Application here, letting exit() finish it too.
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_agriculturaltechnology);
		title = (ActivityTitle) findViewById(R.id.infox_agriculturalTitle);
		title.setTitle("农技");
		title.setViewVersible(title.rightText, title.titleMsg);
		title.setViewGone(title.rightLayout, title.titleSetting, title.titleRefresh);
		title.setRightTextViewText("提问");
		title.rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AgriculturalTechnologyActivity.this, AskQuestionActivity.class));
			}
		});

		// The order of this list is the page order, and it must match the tab children: latest,
		// waiting for you, nearby, mine.
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new Nj_Fragment_new(this));
		fragments.add(new Nj_Fragment_Waitforyou(this));
		fragments.add(new Nj_Fragment_near(this));
		fragments.add(new Nj_Fragment_Myquestion(this));

		tabs = (RadioGroup) findViewById(R.id.infox_agricultural_tabs);
		viewPager = (ViewPager) findViewById(R.id.infox_agricultural_viewpager);
		// 四页都保留视图，切换时不重建
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new Nj_Pager_Adapter(getSupportFragmentManager(), fragments));
		// A swipe checks the tab at the new position, and the checked-change listener below then
		// asks the pager for the page it is already on.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) tabs.getChildAt(position)).setChecked(true);
			}
		});
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Turns the checked id into its position among the group's children, so every
				// child of the group is expected to be a tab.
				viewPager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		// Checking the first tab at start runs through the listener above and selects page 0.
		tabs.check(R.id.infox_agricultural_tab_new);

		changeBroadcast = new ChangeBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("changecount");
		// Registered in onCreate and unregistered in onDestroy, so the badge updates for as long
		// as this screen exists, even when it is not in front.
		registerReceiver(changeBroadcast, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on resume because the count may have changed while another screen was in
		// front.
		if (Const.UNREADMESSAGE != 0) {
			title.messagenumber.setVisibility(View.VISIBLE);
			title.messagenumber.setText(Const.UNREADMESSAGE + "");
		} else {
			title.messagenumber.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(changeBroadcast);
		super.onDestroy();
	}

	public class ChangeBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("changecount")) {
				if (Const.UNREADMESSAGE != 0) {
					title.messagenumber.setText(Const.UNREADMESSAGE + "");
					title.messagenumber.setVisibility(View.VISIBLE);
				} else {
					title.messagenumber.setVisibility(View.GONE);
				}
			}
		}
	}
}
