/*
 * Shows the conversation list screen. It registers itself with Application, inflates its layout
 * and titles the bar "我的会话", keeping only the back control visible and hiding the message, refresh
 * and right-side views.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.priderel.app.common.core.Application;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

public class SubConversationListActivtiy extends FragmentActivity {
	private ActivityTitle title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_subconversationlist);
		
		title = (ActivityTitle) findViewById(R.id.mActivityTitle);
		title.setTitle("我的会话");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg,title.titleRefresh,title.rightLayout);
	}

	
}
