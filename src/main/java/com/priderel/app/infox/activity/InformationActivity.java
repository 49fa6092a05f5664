/*
 * Builds the news screen from the user's stored channel list. Each channel gets one pager page and
 * one radio button in a horizontally scrolling bar, both created in the same loop so page index
 * and button index stay equal. Swiping checks the matching button and scrolls to it; checking a
 * button moves the pager. Channels whose type is SUBSCRIPTION_TYPE get a SubscriptionFragment, and
 * all others get a NewsFragment. If no channels were stored at creation, onResume retries until
 * the list is non-empty. The title's unread badge follows Const.UNREADMESSAGE on resume and on
 * each "changecount" broadcast.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.Nj_Pager_Adapter;
import com.priderel.app.infox.bean.ChannelItem;
import com.priderel.app.infox.bean.ChannelManage;
import com.priderel.app.infox.fragment.NewsFragment;
import com.priderel.app.infox.fragment.SubscriptionFragment;
import com.priderel.app.infox.myview.ActivityTitle;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯：栏目条 + 每个用户栏目一页（NewsFragment；订阅栏目用 SubscriptionFragment）。
 * 栏目来自 ChannelManage（SplashActivity 存下的用户栏目）。
 */
public class InformationActivity extends FragmentActivity {

	/** 栏目条；NewsFragment 的"已为您加载新数据"弹窗显示在它下面，须在任何栏目页加载前赋值 */
	public static View mRadioGroup_content;

	/** 栏目 type：Subscribe 为"我的订阅"栏目，其余（News）为资讯栏目 */
	static final String SUBSCRIPTION_TYPE = "Subscribe";

	private ActivityTitle title;
	private HorizontalScrollView channelScroll;
	private RadioGroup channelGroup;
	private ViewPager viewPager;
	/**
	 * Filled only by initChannels; while it is empty, onResume treats the channels as not yet
	 * loaded.
	 */
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ChangeBroadcast changeBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the Application itself because it extends FragmentActivity, not
		// BaseActivity.
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_information);
		title = (ActivityTitle) findViewById(R.id.infox_informationTitle);
		title.setTitle("资讯");
		// titleSearch（标题栏自带点击：SearchActivity）留在 rightLayout 中
		title.setViewVersible(title.rightLayout, title.titleSearch, title.titleMsg);
		title.setViewGone(title.titleOther, title.titleSetting, title.titleRefresh);

		channelScroll = (HorizontalScrollView) findViewById(R.id.infox_information_channelScroll);
		channelGroup = (RadioGroup) findViewById(R.id.infox_information_channels);
		mRadioGroup_content = channelGroup;
		viewPager = (ViewPager) findViewById(R.id.infox_information_viewpager);
		// 设置中的"左右滑屏"关闭时，栏目只能通过栏目条切换
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the pager cannot be swiped. The preference
				// is read on every touch, so a settings change applies without reopening the
				// screen. An unset preference reads false and blocks swiping.
				return !SharedPreferencesKit.getBoolean(InformationActivity.this, Const.SP_SLIDINGCHANGEPAGER);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				RadioButton channel = (RadioButton) channelGroup.getChildAt(position);
				channel.setChecked(true);
				// Scrolls the bar so the selected button's left edge comes into view.
				channelScroll.smoothScrollTo(channel.getLeft(), 0);
			}
		});
		channelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int index = group.indexOfChild(group.findViewById(checkedId));
				// indexOfChild gives -1 when the id matches no child, for example when the check
				// is cleared with id -1; in that case the page is left unchanged.
				if (index >= 0) {
					viewPager.setCurrentItem(index);
				}
			}
		});

		changeBroadcast = new ChangeBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("changecount");
		registerReceiver(changeBroadcast, intentFilter);

		initChannels();
	}

	private void initChannels() {
		// An empty channel list leaves the pager without an adapter and the bar without buttons.
		List<ChannelItem> channels = ChannelManage.getManage(Application.getInstance().getSQLHelper()).getUserChannel();
		for (int i = 0; i < channels.size(); i++) {
			ChannelItem item = channels.get(i);
			Bundle bundle = new Bundle();
			bundle.putString("text", item.getName());
			bundle.putString("id", item.getId());
			bundle.putString("sort", item.getSort());
			Fragment fragment;
			if (SUBSCRIPTION_TYPE.equalsIgnoreCase(item.getType())) {
				fragment = new SubscriptionFragment(this);
			} else {
				// i is the channel's position, which equals its page index and its button index.
				fragment = new NewsFragment(this, i);
			}
			fragment.setArguments(bundle);
			fragments.add(fragment);

			// Inflated against channelGroup with attachToRoot false so the item layout's
			// RadioGroup parameters apply; addView then appends it in channel order.
			RadioButton channel = (RadioButton) LayoutInflater.from(this).inflate(R.layout.infox_information_channel_item,
					channelGroup, false);
			channel.setText(item.getName());
			channelGroup.addView(channel);
		}
		if (!fragments.isEmpty()) {
			// Checking button 0 after the adapter is set goes through the checked-change listener,
			// which selects page 0.
			viewPager.setAdapter(new Nj_Pager_Adapter(getSupportFragmentManager(), fragments));
			((RadioButton) channelGroup.getChildAt(0)).setChecked(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 栏目可能在本页打开后才由 SplashActivity 存好
		if (fragments.isEmpty()) {
			initChannels();
		}
		// The badge is recomputed here because the count may have changed while this screen was in
		// the background.
		if (Const.UNREADMESSAGE != 0) {
			title.messagenumber.setVisibility(View.VISIBLE);
			title.messagenumber.setText(Const.UNREADMESSAGE + "");
		} else {
			title.messagenumber.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is gone.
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
