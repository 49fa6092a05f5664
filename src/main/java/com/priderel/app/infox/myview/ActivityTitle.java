/*
 * Builds a title bar by inflating its layout into this RelativeLayout and exposing the child views
 * as public fields that screens change directly. initView wires the default clicks: back finishes
 * the host, and the message icon goes to login or to the message list depending on the stored user
 * id. The image setters swap an icon and reveal it together with the right area.
 */
package com.priderel.app.infox.myview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.MyMassageActivity;
import com.priderel.app.infox.activity.SearchActivity;

/**
 * 标题栏。Screens show or hide the public controls with setViewVersible/setViewGone; back,
 * message and search have default clicks that a screen's own listener replaces.
 */
public class ActivityTitle extends RelativeLayout {

	public View titleBack;
	public TextView top_title_text;
	public TextView rightText;
	public View rightLayout;
	public ImageView titleOther;
	public ImageView titleSearch;
	public View titleMsg;
	public TextView messagenumber;
	public View titleSetting;
	public View titleRefresh;

	public ActivityTitle(Context context) {
		super(context);
		initView(context);
	}

	public ActivityTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(final Context context) {
		// Passing this as the root attaches the layout's children directly to the bar, so v is
		// this view and every lookup below finds its own child.
		View v = View.inflate(context, R.layout.infox_myview_activitytitle, this);
		titleBack = v.findViewById(R.id.infox_activitytitle_back);
		top_title_text = (TextView) v.findViewById(R.id.infox_activitytitle_text);
		rightText = (TextView) v.findViewById(R.id.infox_activitytitle_rightText);
		rightLayout = v.findViewById(R.id.infox_activitytitle_rightLayout);
		titleOther = (ImageView) v.findViewById(R.id.infox_activitytitle_other);
		titleSearch = (ImageView) v.findViewById(R.id.infox_activitytitle_search);
		titleMsg = v.findViewById(R.id.infox_activitytitle_msg);
		messagenumber = (TextView) v.findViewById(R.id.infox_activitytitle_msgnumber);
		// titleSetting and titleRefresh get no default click; a screen must set one.
		titleSetting = v.findViewById(R.id.infox_activitytitle_setting);
		titleRefresh = v.findViewById(R.id.infox_activitytitle_refresh);

		// 返回：关闭所在的页面
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only an Activity context is finished; with any other context, such as a wrapper,
				// the tap has no effect.
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		// 消息：未登录先去登录
		titleMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A missing or empty stored user id counts as logged out, because
				// TextUtils.isEmpty is true for both null and empty.
				if (TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.id"))) {
					ToastKit.showShort(context, Const.UN_LOGIN_ALERT);
					context.startActivity(new Intent(context, LoginActivity.class));
				} else {
					Intent intent = new Intent(context, MyMassageActivity.class);
					intent.putExtra("title", "我的消息");
					context.startActivity(intent);
				}
			}
		});
		// 搜索
		titleSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, SearchActivity.class));
			}
		});
	}

	public void setTitle(String title) {
		top_title_text.setText(title);
	}

	/**
	 * Every view passed must be non-null; a call with no views does nothing.
	 */
	public void setViewVersible(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void setViewGone(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	public void setRightTextViewText(String text) {
		rightText.setText(text);
	}

	/**
	 * Also shows the icon and the right area, so a screen that hid rightLayout first still shows
	 * the icon it sets.
	 */
	public void setOtherImg(int resId) {
		titleOther.setImageResource(resId);
		setViewVersible(titleOther, rightLayout);
	}

	/**
	 * Same as setOtherImg, for the second (favourite) icon.
	 */
	public void setSecondImg(int resId) {
		// titleSearch keeps its default search click unless the screen sets its own listener after
		// this call.
		titleSearch.setImageResource(resId);
		setViewVersible(titleSearch, rightLayout);
	}
}
