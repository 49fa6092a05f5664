/*
 * Builds the discover screen: entries that open other screens, a share dialog or a not-finished
 * toast, plus count badges on the survey, vote and event entries. onCreate registers a receiver
 * for "changecount" broadcasts, binds the entries and badges, then calls loadData. onResume
 * refreshes the unread-message number and calls loadData again, so the counts are fetched each
 * time the screen comes back. The receiver and onResume both read the shared Const.UNREADMESSAGE
 * value rather than data carried by the broadcast.
 */
package com.priderel.app.infox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.base.AbstractActivity;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.InvitedFriendDialog;
import com.priderel.app.infox.myview.SettingImgView;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONException;

public class FindActivity extends AbstractActivity implements View.OnClickListener {
	private SettingImgView findNearStoresSettingImageView;
	private SettingImgView rankingTodaySettingImageView;
	private SettingImgView plantSettingImageView;
	private SettingImgView voteSettingImgView;
	private SettingImgView joinInSettingImageView;
	private ActivityTitle title;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private ChangeBroadcast changeBroadcast;
	private SettingImgView surveySettingImgView;
	/**
	 * Created in init, so loadData must not run before init.
	 */
	private BadgeView surveyBadge, voteBadge, eventBadge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_find);
		title = (ActivityTitle) findViewById(R.id.infox_findTitle);
		title.setTitle("发现");
		title.setViewVersible(title.titleMsg);
		title.setViewGone(title.rightLayout, title.titleSetting, title.titleRefresh);
		changeBroadcast = new ChangeBroadcast();
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("changecount");
		// Registered after the title is found, since the receiver writes into title.messagenumber.
		this.registerReceiver(changeBroadcast, itFilter);
		init();
		loadData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(changeBroadcast);
		super.onDestroy();
	}

	private void init() {
		findNearStoresSettingImageView = (SettingImgView) findViewById(R.id.id_findnearstores_settingImgview);
		findNearStoresSettingImageView.setOnClickListener(this);
		joinInSettingImageView = (SettingImgView) findViewById(R.id.id_joinin_settingimageview);
		joinInSettingImageView.setOnClickListener(this);
		plantSettingImageView = (SettingImgView) findViewById(R.id.id_plant_settingview);
		plantSettingImageView.setOnClickListener(this);
		rankingTodaySettingImageView = (SettingImgView) findViewById(R.id.id_Ranktoday_settingimageview);
		rankingTodaySettingImageView.setOnClickListener(this);
		surveySettingImgView = (SettingImgView) findViewById(R.id.id_survey_settingImgview);
		surveySettingImgView.setOnClickListener(this);
		voteSettingImgView = (SettingImgView) findViewById(R.id.id_vote_settingImgview);
		voteSettingImgView.setOnClickListener(this);
		findViewById(R.id.id_event_settingImgview).setOnClickListener(this);
		findViewById(R.id.id_invitedFriend_settingview).setOnClickListener(this);
		findViewById(R.id.id_integral_gold_settingview).setOnClickListener(this);
		findViewById(R.id.id_havemoney_settingImgview).setOnClickListener(this);
		// One badge per entry, made once and shown or hidden by each load. The event entry has no
		// field, so its badge target is looked up by id.
		surveyBadge = new BadgeView(this, surveySettingImgView);
		voteBadge = new BadgeView(this, voteSettingImgView);
		eventBadge = new BadgeView(this, findViewById(R.id.id_event_settingImgview));
	}

	void loadData() {
		// Sends no parameters; the reply's data carries the survey, vote and activity counts.
		Api.get("me/findMeUnJoinInfo", ApiParam.Empty, new ApiCallback(this, true) {
			@Override
			public void handleSuccess(ApiResult result) {
				int code = result.getCode();
				try {
					// Badges are shown only when code is 100 and a count is above 0, and hidden
					// when it is 0; counts above 9 show as "n", e.g. 12 gives "n", 3 gives "3". A
					// missing key ends the method silently and skips the remaining badges.
					if (code == 100) {
						if (result.getData().getInt("survey") > 0) {
							surveyBadge.setText(result.getData().getInt("survey") > 9 ? "n" : result.getData().getInt("survey") + "");
							surveyBadge.setTextSize(11);
							surveyBadge.setGravity(Gravity.CENTER);
							surveyBadge.setBackgroundResource(R.drawable.infox_orange_roungbg);
							surveyBadge.setTextColor(Color.parseColor("#fa9600"));
							surveyBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
							surveyBadge.show(true);
						} else {
							surveyBadge.hide(true);
						}
						if (result.getData().getInt("vote") > 0) {
							voteBadge.setText(result.getData().getInt("vote") > 9 ? "n" : result.getData().getInt("vote") + "");
							voteBadge.setTextSize(11);
							voteBadge.setGravity(Gravity.CENTER);
							voteBadge.setBackgroundResource(R.drawable.infox_orange_roungbg);
							voteBadge.setTextColor(Color.parseColor("#fa9600"));
							voteBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
							voteBadge.show(true);
						} else {
							voteBadge.hide(true);
						}
						if (result.getData().getInt("activity") > 0) {
							eventBadge.setText(result.getData().getInt("activity") > 9 ? "n" : result.getData().getInt("activity") + "");
							eventBadge.setTextSize(11);
							eventBadge.setGravity(Gravity.CENTER);
							eventBadge.setBackgroundResource(R.drawable.infox_orange_roungbg);
							eventBadge.setTextColor(Color.parseColor("#fa9600"));
							eventBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
							eventBadge.show(true);
						} else {
							eventBadge.hide(true);
						}
						// Any other code falls through, and the badges keep whatever state they
						// had.
						return;
					}
				} catch (JSONException e) {
				}
			}

			// Failures leave the badges as they were.
			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("", "进F");
		// Shows the shared unread count only when it is non-zero, e.g. 4 shows "4"; 0 hides the
		// number.
		if (Const.UNREADMESSAGE != 0) {
			title.messagenumber.setText(String.valueOf(Const.UNREADMESSAGE));
			title.messagenumber.setVisibility(View.VISIBLE);
		} else {
			title.messagenumber.setVisibility(View.GONE);
		}
		// Fetches the counts again on every return to this screen, so changes made while other
		// screens were open are picked up.
		loadData();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		InvitedFriendDialog dialog;
		switch (v.getId()) {
		case R.id.id_event_settingImgview:// 活动
			intent = new Intent(this, EventActivity.class);
			startActivity(intent);
			break;
		// This entry and the last two only show the not-finished toast.
		case R.id.id_findnearstores_settingImgview:// 附近的农资店
			ToastKit.showShort(this, Const.UN_FINISH_ALERT);
			break;
		case R.id.id_plant_settingview:// 植物百科
			intent = new Intent(this, PlantEncyclopediaActivity.class);
			startActivity(intent);
			break;
		case R.id.id_Ranktoday_settingimageview:// 排行今日
			intent = new Intent(this, RankingTodayActivity.class);
			startActivity(intent);
			break;
		case R.id.id_vote_settingImgview:// 在线投票
			intent = new Intent(this, OnLineVoteActivity.class);
			startActivity(intent);
			break;
		case R.id.id_survey_settingImgview:// 调查问卷
			intent = new Intent(this, QuestionnaireActivity.class);
			startActivity(intent);
			break;
		case R.id.id_integral_gold_settingview:// 积分商城
			intent = new Intent(this, AssignmentCenteringActivity.class);
			startActivity(intent);
			break;
		case R.id.id_invitedFriend_settingview:// 邀请朋友
			// A new dialog is built on each tap with a fixed share text.
			dialog = new InvitedFriendDialog(this, R.style.CustomDialog);
			dialog.setShareContent("农资想做好，带上金草帽！");
			dialog.show();
			break;
		case R.id.id_joinin_settingimageview:// 参与进来
			ToastKit.showShort(this, Const.UN_FINISH_ALERT);
			break;
		case R.id.id_havemoney_settingImgview:// 坐享其成
			ToastKit.showShort(this, Const.UN_FINISH_ALERT);
			break;
		}
	}

	/**
	 * Inner class so it can reach title; it reads the count from Const.UNREADMESSAGE and uses
	 * nothing from the intent but its action.
	 */
	public class ChangeBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same show-or-hide rule as onResume, without reloading the badge counts.
			if (intent.getAction().equals("changecount")) {
				if (Const.UNREADMESSAGE != 0) {
					title.messagenumber.setText(String.valueOf(Const.UNREADMESSAGE));
					title.messagenumber.setVisibility(View.VISIBLE);
				} else {
					title.messagenumber.setVisibility(View.GONE);
				}
			}
		}
	}
}
