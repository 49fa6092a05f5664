package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

/**
 * 会话列表：hosts RongIM's conversation list fragment (R.id.conversationlist in the layout); a row
 * opens that conversation.
 */
public class ConversationListActivity extends FragmentActivity {
	private ActivityTitle title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		// The list needs the IM connection, made here with the stored token if nothing made it yet.
		if (!Const.IS_RONGIM_INIT) {
			AppKit.connectRongIM(this, SharedPreferencesKit.getString(this, "user.rtoken"));
		}
		setContentView(R.layout.infox_activity_conversationlist);

		title = (ActivityTitle) findViewById(R.id.conversationListTitle);
		title.setTitle(getIntent().getStringExtra("title"));
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);
	}

	/** A chat opened from this list is about nothing in particular: no extra from an earlier chat goes with it. */
	@Override
	protected void onResume() {
		super.onResume();
		Const.IM_EXTRA = "";
	}
}
