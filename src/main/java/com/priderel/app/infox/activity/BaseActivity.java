package com.priderel.app.infox.activity;

import android.app.Activity;
import android.os.Bundle;

import com.priderel.app.common.core.Application;

/**
 * Base of the app's screens: registers each one with the Application so exit() can finish it.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
	}
}
