/*
 * Shows one message's content: the id passed as the "massageId" extra is sent to
 * "me/messageDetail", and the reply's "content" field fills the text view. initView runs before
 * initData because the callback writes to massageContent.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONException;

public class MassageDetailActivity extends BaseActivity {

	private ActivityTitle title;
	private TextView massageContent;
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_massagedeatil);
		mId = getIntent().getStringExtra("massageId");
		initView();

		initData();
	}

	private void initData() {
		Api.get("me/messageDetail", ApiParam.create().addParam("id", mId),
				new ApiCallback(this) {

					@Override
					public void handleSuccess(ApiResult result) {
						try {
							// A reply without "content" throws JSONException, which is only
							// printed, leaving the text empty.
							massageContent.setText(result.getData().getString("content"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// On failure nothing is shown and the text view stays empty.
					@Override
					public void handleFailure(Exception e, String msg) {

					}
				}, this);
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.massageDetailTitle);
		title.setTitle("消息详情");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);
		massageContent = (TextView) findViewById(R.id.massageContent);
	}
}
