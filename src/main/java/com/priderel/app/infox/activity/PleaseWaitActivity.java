/*
 * Placeholder screen whose title says the feature is not yet online; the title bar's message,
 * refresh, back and right-side controls are hidden.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;

import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

public class PleaseWaitActivity extends BaseActivity {
	private ActivityTitle title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_pleasewait);
		title = (ActivityTitle) findViewById(R.id.PleaseWaitActivitytitle);
		title.setTitle("该功能未上线");
		title.setViewGone(title.titleMsg, title.titleRefresh,title.titleBack,title.rightLayout);
	}
}
