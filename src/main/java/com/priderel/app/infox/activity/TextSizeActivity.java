/*
 * Lets the user pick one of four text sizes, stored under the "textSize" preference as "min",
 * "mid", "max" or "max_big". On start the stored value, compared without regard to case, checks
 * the matching radio button; with nothing stored, no button is checked. A click sets fontSize.
 * When a "user.id" preference exists, the choice is posted to "me/setting" and saved and closed
 * only on success; otherwise it is saved locally, a notice is shown, and the screen closes.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;

public class TextSizeActivity extends BaseActivity implements View.OnClickListener{
	
	private RadioButton max;
	private RadioButton mid;
	private RadioButton min;
	private RadioButton max_big;
	/**
	 * Current choice. The success callback reads it after the request returns, so it must be set
	 * before the post.
	 */
	String fontSize="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infox_activity_textsize);
		
		max = (RadioButton) findViewById(R.id.change_max_size);
		mid = (RadioButton) findViewById(R.id.change_mid_size);
		min = (RadioButton) findViewById(R.id.change_min_size);
		max_big = (RadioButton) findViewById(R.id.change_max_big_size);
		
		max_big.setOnClickListener(this);
		max.setOnClickListener(this);
		mid.setOnClickListener(this);
		min.setOnClickListener(this);
		
		fontSize = SharedPreferencesKit.getString(this, "textSize");
		
		if(!TextUtils.isEmpty(fontSize)){
			if("max".equalsIgnoreCase(fontSize)){
				max.setChecked(true);
			}
			else if("min".equalsIgnoreCase(fontSize)){
				min.setChecked(true);
			}
			else if("max_big".equalsIgnoreCase(fontSize)){
				max_big.setChecked(true);
			}
			else if("mid".equalsIgnoreCase(fontSize)){
				mid.setChecked(true);
			}
		}
		
	}

	@Override
	public void onClick(View view) {
		// A click from any other view leaves fontSize as it was, and that value is then saved.
		switch (view.getId()) {
		case R.id.change_min_size:
			fontSize = "min";
			break;
		case R.id.change_mid_size:
			fontSize = "mid";
			break;
		case R.id.change_max_size:
			fontSize = "max";
			break;
		case R.id.change_max_big_size:
			fontSize = "max_big";
			break;
		}
		// A non-empty stored user id counts as logged in.
		if (!TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))) {
			// 如果登陆，同步设置信息
			Api.post("me/setting",
					ApiParam.create().addParam("key", "textSize").addParam("value", fontSize),
					new ApiCallback(this, true) {
						@Override
						public void handleSuccess(ApiResult response) {
							// Saved only after the server accepts the value, so local and synced
							// settings agree.
							SharedPreferencesKit.putString(TextSizeActivity.this, "textSize", fontSize);
							TextSizeActivity.this.finish();
						}

						// On failure nothing is saved and the screen stays open, so the user can
						// tap again.
						@Override
						public void handleFailure(Exception e, String message) {
						}
					}, this);
		}else{
			//没有登陆，直接保存设置信息
			SharedPreferencesKit.putString(this, "textSize", fontSize);
			ToastKit.showShort(this, "您当前尚未登录，设置信息无法同步");
			finish();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
}
