/*
 * Shows one member's profile card. onCreate reads the member id from the launching intent and
 * wires the views in initView. getData then fetches "me/searchDetails" with type "1", and its
 * success callback fills the name, counters, avatar, rank and card text. The rank line and rank
 * image appear only when the returned type equals "Specialist", ignoring case. A failed request
 * puts a plain message in the WebView instead, and the ask button passes the same id on to
 * AskQuestionActivity.
 */
package com.priderel.app.infox.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONException;

public class UserDetailActivity extends BaseActivity {
	private ActivityTitle title;
	private TextView userDetailName;
	// userDetailType 用户类型，当前用户等级，如 达人 法人 等级
	private TextView UserDetailType;
	// answerNumber 用户回答数量
	private TextView answerNumber;
	// acceptNumber 用户采纳的数量
	private TextView acceptNumber;
	// agreeNumber 用户获得的被赞的数量
	private TextView agreeNumber;
	// userDetailImg 用户头像
	private ImageView userDetailImg;
	// detailWeb 用户名片的内容
	private WebView detailWeb;
	// userDetailRankImg 用户名片内等级图片
	private ImageView userDetailRankImg;
	// askTA 向他提问
	private TextView askTa;
	// 用户id
	private String userId;

	/**
	 * initView must run before getData, because the callback writes straight into the views looked
	 * up there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_userdetail);
		Intent intent = getIntent();
		// The id is used as read; if the extra is absent it is null and goes to both the request
		// and the ask screen.
		userId = intent.getStringExtra("userId");
		initView();
		getData(userId);
	}

	private void getData(String userId) {
		Api.get("me/searchDetails", ApiParam
				.create().addParam("id", userId)
				.addParam("type", "1"), new ApiCallback(this) {
			// Holds the last avatar address received; it lives on the callback object, not the
			// activity.
			private String imgurl;

			@Override
			public void handleSuccess(ApiResult result) {
				try {
					String name = result.getData().getString("name");
					userDetailName.setText(name);
					// Names of five or more characters are cut to their first five plus an
					// ellipsis. So "ABCDEFG" and "ABCDE" both give "ABCDE... 的名片", while "ABCD"
					// gives "ABCD 的名片".
					if (name.length() >= 5) {
						title.setTitle(name.substring(0, 5) + "... 的名片");
					} else {
						title.setTitle(name + " 的名片");
					}
					// Counters are read as ints and turned into text by appending an empty string.
					// A missing key throws and skips every field set after it.
					acceptNumber.setText(result.getData().getInt("accept") + "");
					agreeNumber.setText(result.getData().getInt("agree") + "");
					answerNumber.setText(result.getData().getInt("answer") + "");
					imgurl = result.getData().getString("header");
					AppKit.SetUserImg(imgurl, userDetailImg);
					// Only specialists get a rank text and rank image; others get an empty type
					// and an INVISIBLE image, which still keeps its space in the layout.
					if ("Specialist".equalsIgnoreCase(result.getData()
							.getString("type"))) {
						userDetailRankImg.setVisibility(View.VISIBLE);
						UserDetailType.setText(result.getData().getString(
								"rank"));
						AppKit.SetUserImg(result.getData().getString(
								"rankImage"), userDetailRankImg);
					} else {
						UserDetailType.setText("");
						userDetailRankImg.setVisibility(View.INVISIBLE);
					}
					String content = result.getData().getString("myInfo");
					// The member's text is wrapped in a grey font tag and rendered as HTML with no
					// base URL.
					String mContnet = "<font color='#6A6A6A'>" + content
							+ "</font>";
					detailWeb.loadDataWithBaseURL(null, mContnet, "text/html",
							"utf-8", null);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// On failure only the web view changes: the title stays empty as set in initView,
				// and the name, counters and images keep what they showed before.
				detailWeb.loadDataWithBaseURL(null, "数据加载失败", "text/html",
						"utf-8", null);
			}
		}, this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		title = (ActivityTitle) findViewById(R.id.userDetailtitle);
		title.setTitle("");
		// Only the back control stays visible in the title bar, and the title text starts empty
		// until data arrives.
		title.setViewGone(title.titleSetting, title.titleRefresh,
				title.titleMsg, title.rightLayout);
		title.setViewVersible(title.titleBack);
		userDetailName = (TextView) findViewById(R.id.userDetailName);
		UserDetailType = (TextView) findViewById(R.id.userDetailType);
		answerNumber = (TextView) findViewById(R.id.userDetailAnswerCount);
		acceptNumber = (TextView) findViewById(R.id.userDetailAcceptCount);
		agreeNumber = (TextView) findViewById(R.id.userDetailAgreeCount);
		userDetailImg = (ImageView) findViewById(R.id.userImg);
		detailWeb = (WebView) findViewById(R.id.detailWebview);
		userDetailRankImg = (ImageView) findViewById(R.id.userDetailRankImg);
		askTa = (TextView) findViewById(R.id.askTA);
		// The card shows the member's own text as markup: no script runs in it.
		detailWeb.getSettings().setJavaScriptEnabled(false);
		// Zoom is off, and the SINGLE_COLUMN layout fits the card text to the view width.
		detailWeb.getSettings().setBuiltInZoomControls(false);
		detailWeb.getSettings().setSupportZoom(false);
		detailWeb.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Tapping ask opens the question screen with the same userId under the same extra key.
		askTa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserDetailActivity.this,
						AskQuestionActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
	}
}
