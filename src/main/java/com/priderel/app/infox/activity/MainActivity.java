/*
 * Hosts the tab pages and keeps an unread-message badge in step with the static counter
 * Const.UNREADMESSAGE. onCreate registers ChangeBroadcast for "changecount", then checks the first
 * tab. Because the listener is set before check(), onCheckedChanged shows the information page.
 * The badge is redrawn on every resume and on every "changecount" broadcast. The receiver lives
 * from onCreate to onDestroy.
 */
package com.priderel.app.infox.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priderel.app.common.core.Application;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;

/**
 * 主界面：底部标签 资讯/农技/圈子/发现/我。每个标签页是一个 Activity，由 LocalActivityManager 启动，
 * 它的窗口显示在 container 中；页面第一次选中时才创建，之后切换只恢复。在主界面按返回键退出程序。
 */
@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup implements RadioGroup.OnCheckedChangeListener {

	private FrameLayout container;
	private TextView messagenumber;
	private ChangeBroadcast changeBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This registers the screen with Application.getInstance(), whose exit() is what
		// onBackPressed calls.
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_main);
		container = (FrameLayout) findViewById(R.id.infox_main_container);
		messagenumber = (TextView) findViewById(R.id.infox_main_messagenumber);

		changeBroadcast = new ChangeBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("changecount");
		registerReceiver(changeBroadcast, intentFilter);

		RadioGroup tabs = (RadioGroup) findViewById(R.id.infox_main_tabs);
		tabs.setOnCheckedChangeListener(this);
		// check() must follow setOnCheckedChangeListener; in the other order no page would be
		// shown until the user taps a tab.
		tabs.check(R.id.infox_main_tab_information);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.infox_main_tab_information:// 资讯
			showPage("information", InformationActivity.class);
			break;
		case R.id.infox_main_tab_agricultural:// 农技
			showPage("agricultural", AgriculturalTechnologyActivity.class);
			break;
		case R.id.infox_main_tab_circle:// 圈子
			showPage("circle", CircleActivity.class);
			break;
		case R.id.infox_main_tab_find:// 发现
			showPage("find", FindActivity.class);
			break;
		case R.id.infox_main_tab_personal:// 我
			showPage("personal", PersonalActivity.class);
			break;
		}
	}

	private void showPage(String id, Class<?> page) {
		Window window = getLocalActivityManager().startActivity(id, new Intent(this, page));
		// Only one page's window stays in the container. The previous page's view is removed, but
		// its activity stays with the LocalActivityManager.
		container.removeAllViews();
		container.addView(window.getDecorView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onResume() {
		super.onResume();
		showCount();
	}

	private void showCount() {
		// Any non-zero value shows the badge, negatives included.
		if (Const.UNREADMESSAGE != 0) {
			// Appending "" turns the int into text, because setText(int) would look the number up
			// as a string resource.
			messagenumber.setText(Const.UNREADMESSAGE + "");
			messagenumber.setVisibility(View.VISIBLE);
		} else {
			messagenumber.setVisibility(View.GONE);
		}
	}

	/** 标签页是子 Activity，返回键先到这里，由主界面统一处理 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Both BACK down and up are consumed, but onBackPressed runs once, on ACTION_UP. Key
			// repeats from holding the key are swallowed.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				onBackPressed();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		Application.getInstance().exit();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, pairing the registerReceiver in onCreate.
		unregisterReceiver(changeBroadcast);
		super.onDestroy();
	}

	public class ChangeBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("changecount")) {
				showCount();
			}
		}
	}
}
