/*
 * Sets up a question screen whose title bar has fixed text, a back button and an accept label
 * ("采纳"), and adds the activity to the application instance; no click handling or data loading is
 * attached.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;

import com.priderel.app.common.core.Application;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

public class ExChangeActivity extends BaseActivity {
    ActivityTitle title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_exchange);
		inint();
	}

	private void inint() {
		title=(ActivityTitle)findViewById(R.id.infox_exchangeTitle);
		title.setTitle("[张三]的提问");
		title.setRightTextViewText("采纳");
		title.setViewVersible(title.titleBack,title.rightText);
		title.setViewGone(title.titleSetting,title.titleRefresh,title.rightLayout,title.titleOther,title.titleMsg);
	}
	
}
