/*
 * Shows the registration agreement by fetching "reg_protocol_normal.json" through Api.data and
 * loading its "content" HTML string into a WebView beneath a title bar that has only its back
 * button visible.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONException;

public class RegisterAgreeActivity extends BaseActivity {
	private ActivityTitle title;
	WebView agreeWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_webview_layout);
		title = (ActivityTitle) findViewById(R.id.infox_agreeTitle);
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleSetting, title.titleOther,
				title.rightLayout, title.titleRefresh, title.titleMsg,
				title.top_title_text);
		getdata();
		agreeWebView = (WebView) findViewById(R.id.id_webview);
	}

	private void getdata() {
		// Only the "content" field of the response data is used.
		Api.data("reg_protocol_normal.json", new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				try {
					agreeWebView.loadData(result.getData().getString("content"), "text/html; charset=UTF-8", null);// 这种写法可以正确解码
				} catch (JSONException e) {
					// A missing content key only prints the stack trace and leaves the WebView
					// blank.
					e.printStackTrace();
				}
			}

			// A failed fetch leaves the page empty with no message.
			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, RegisterAgreeActivity.this);
	}

}
