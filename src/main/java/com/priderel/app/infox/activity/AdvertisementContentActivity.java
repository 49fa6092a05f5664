/*
 * Shows the link of a start-up advertisement in an in-app WebView, with only a back button in the
 * title. Both the title's back button and the system back key go through openMain to MainActivity.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

/**
 * 启动广告的内容：在 WebView 中打开广告的链接（extra "vlaue"，拼写与 AdvertisementActivity 一致）。
 * 返回或关闭时进入 MainActivity。
 */
public class AdvertisementContentActivity extends BaseActivity {
	private ActivityTitle title;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_advertisementcontent);
		title = (ActivityTitle) findViewById(R.id.infox_advertisementContentTitle);
		title.setTitle("广告详情");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.rightLayout, title.titleMsg, title.titleSetting, title.titleRefresh);
		title.titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMain();
			}
		});
		webView = (WebView) findViewById(R.id.infox_advertisementContent_web);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("vlaue");
		// With no link extra the page stays blank rather than loading an empty URL.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		openMain();
	}

	private void openMain() {
		// finish() removes this screen, so back from MainActivity does not return to the
		// advertisement.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
