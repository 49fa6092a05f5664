/*
 * Shows one column's page: a header with title, logo, subscriber count and introductions, a paged
 * pull-to-refresh list of its articles, a subscribe toggle and a share pop-up. onCreate reads the
 * "cid" extra into id, which getDetails, getdata and submit all send to the server. getDetails
 * fills the header and stores the subscriber count and the subscription tag that the toggle and
 * submit then change. getdata shares the page and array fields with the refresh listeners and the
 * item click handler. The share icon builds a pop-up whose buttons all route to this activity's
 * onClick.
 */
package com.priderel.app.infox.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ColumnListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.InitShare;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONException;

public class ColumnNameActivity extends BaseActivity implements View.OnClickListener {

	/** 专栏id */
	String id;
	/** 专栏作者介绍 */
	TextView auThorMemo;
	/** 专栏介绍 */
	TextView columnMemo;
	ImageView iv_logo;
	TextView tv_count;
	TextView tv_title;
	TextView tv_subscription;

	private PopupWindow mPopupWindow;

	PullToRefreshListView pullToRefresh;
	TextView emptyView;
	private ActivityTitle title;
	/**
	 * Stays -1 until the details arrive; submit raises or lowers it after each accepted subscribe
	 * or cancel.
	 */
	int count = -1;
	/**
	 * One-based page of the article list; the refresh listeners set or raise it before each
	 * request and getdata lowers it again when a later page comes back empty or fails.
	 */
	int page = 1;
	/**
	 * Holds the rows the adapter shows after setDatas or appendDatas, so item clicks can read each
	 * row's id.
	 */
	JSONArray array;
	private ColumnListAdapter adapter;
	private TextView lookMoreMemo;

	private InitShare share;

	private SHARE_MEDIA shareTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_columnname);
		id = getIntent().getStringExtra("cid");
		title = (ActivityTitle) findViewById(R.id.ColumnNameActivityTitle);
		title.setTitle("");
		// Only the back button and the right-hand area stay visible; the right-hand image becomes
		// the share icon.
		title.setViewVersible(title.rightLayout, title.titleBack);
		title.setViewGone(title.titleSetting, title.titleRefresh, title.titleMsg, title.titleSearch);
		title.setOtherImg(R.drawable.infox_title_share);
		auThorMemo = (TextView) findViewById(R.id.authorBriefIntroduction);
		columnMemo = (TextView) findViewById(R.id.columnIntroduction);
		lookMoreMemo = (TextView) findViewById(R.id.lookMoreMemo);
		share = new InitShare(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_subscription = (TextView) findViewById(R.id.tv_subscription);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		lookMoreMemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The label's own text is the expand state, so both strings here must match
				// exactly the ones set in these branches.
				if (lookMoreMemo.getText().equals("查看更多")) {
					columnMemo.setMaxLines(100);
					lookMoreMemo.setText("收起简介");
				} else if (lookMoreMemo.getText().equals("收起简介")) {
					columnMemo.setMaxLines(2);
					lookMoreMemo.setText("查看更多");
				}
			}
		});
		tv_subscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no stored user id the tap only opens the login screen and leaves the button
				// as it is.
				String userId = SharedPreferencesKit.getString(ColumnNameActivity.this, "user.id");
				if (TextUtils.isEmpty(userId)) {
					Intent intent = new Intent(ColumnNameActivity.this, LoginActivity.class);
					startActivity(intent);
				} else {
					// Tag "0" means subscribed, so a click cancels (type "2"); tag "1" means not
					// subscribed, so a click subscribes (type "1"). The button and toast change at
					// once, before the server answers; a failed request turns the button back.
					if ("0".equals(view.getTag())) {
						submit("2");
						tv_subscription.setTag("1");
						tv_subscription.setText("订阅");
						tv_subscription.setBackgroundResource(R.drawable.infox_orange_frame);
						tv_subscription.setTextColor(Color.parseColor("#fa6400"));
						ToastKit.showShort(getApplicationContext(), "已取消");
					} else if ("1".equals(view.getTag())) {
						submit("1");
						tv_subscription.setTag("0");
						tv_subscription.setText("取消订阅");
						tv_subscription.setBackgroundResource(R.drawable.infox_searchitem_third);
						tv_subscription.setTextColor(Color.parseColor("#ffffff"));
						ToastKit.showShort(getApplicationContext(), "已订阅成功");
					}
				}

			}
		});
		title.titleOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ColumnNameActivity.this.initSharePupoVindow();
				showPupop();
			}
		});
		// The header request goes out before the list views are set up; its callback touches only
		// header views.
		getDetails();
		emptyView = (TextView) findViewById(R.id.emptyView);
		emptyView.setText("加载中...");
		emptyView.setVisibility(View.VISIBLE);
		adapter = new ColumnListAdapter(this);
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		// The list stays hidden behind the loading text until a page with rows arrives.
		pullToRefresh.setVisibility(View.GONE);
		pullToRefresh.setAdapter(adapter);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				page = 1;
				getdata();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// For example, on page 2 a pull-up asks for page 3; if page 3 is empty, getdata
				// sets page back to 2, so the next pull asks for page 3 again.
				page++;
				getdata();
			}
		});
		pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(ColumnNameActivity.this, InformationalContentActivity.class);
					// 列表带有下拉头，位置需减一
					intent.putExtra("newsId", array.getJSONObject(position - 1).getString("id"));
					startActivity(intent);
				} catch (JSONException e) {

				}
			}
		});
		getdata();
	}

	private void getDetails() {
		// Only code 100 fills the header; a missing key throws JSONException and stops the updates
		// from that point on, so fields set before it keep their new values.
		Api.get("columnist/details", ApiParam.create().addParam("id", id), new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				int code = result.getCode();
				try {
					if (code == 100) {
						tv_title.setText(result.getData().getString("title"));
						title.setTitle(result.getData().getString("title"));
						count = result.getData().getInt("count");
						// A count of zero or less hides the label while keeping its space in the
						// layout.
						if (count > 0) {
							tv_count.setText(result.getData().getInt("count") + "人订阅");
						} else {
							tv_count.setVisibility(View.INVISIBLE);
						}
						String memo = result.getData().getString("memo");
						if (TextUtils.isEmpty(result.getData().getString("writerMemo"))) {
							auThorMemo.setText("暂无作者信息");
						} else {
							auThorMemo.setText(result.getData().getString("writerMemo"));
						}

						columnMemo.setText(memo);
						AppKit.SetNormalImg(result.getData().getString("image"), iv_logo);
						// isSubscribes is compared as the string "true"; any other value, null
						// included, shows the not-subscribed state with tag "1".
						if (result.getData().getString("isSubscribes") != null && result.getData().getString("isSubscribes").equals("true")) {
							tv_subscription.setTag("0");
							tv_subscription.setText("取消订阅");
							tv_subscription.setBackgroundResource(R.drawable.infox_searchitem_third);
							tv_subscription.setTextColor(Color.parseColor("#ffffff"));
						} else {
							tv_subscription.setTag("1");
							tv_subscription.setText("订阅");
							tv_subscription.setBackgroundResource(R.drawable.infox_orange_frame);
							tv_subscription.setTextColor(Color.parseColor("#fa6400"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, this);
	}

	private void getdata() {
		// Asks for the current value of page; the shared field is read again in the callback to
		// decide between replacing and appending.
		Api.get("columnist/infos", ApiParam.create().addParam("cid", id).addParam("page", page), new ApiCallback(this, true) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 100) {
					if (result.getDatas() != null && result.getDatas().length() > 0) {
						emptyView.setVisibility(View.GONE);
						pullToRefresh.setVisibility(View.VISIBLE);
						// Page 1 replaces the rows (first load or pull-down); any later page is
						// appended, and the combined array the adapter returns is kept for item
						// clicks.
						if (page == 1) {
							array = adapter.setDatas(result.getDatas());
						} else {
							array = adapter.appendDatas(result.getDatas());
						}
					} else {
						// An empty first page shows the no-data text; an empty later page only
						// rolls page back, so the rows already shown remain.
						if (page == 1) {
							emptyView.setText("暂无数据");
							emptyView.setVisibility(View.VISIBLE);
							pullToRefresh.setVisibility(View.GONE);
						} else {
							page--;
						}
					}
				} else {
					// A code other than 100 on the first page shows the no-data text; on later
					// pages the shown rows are left as they are.
					if (page == 1) {
						emptyView.setText("暂无数据");
						emptyView.setVisibility(View.VISIBLE);
						pullToRefresh.setVisibility(View.GONE);
					}
				}
				// Ends the pull indicator in every success branch so the list accepts the next
				// pull.
				pullToRefresh.onRefreshComplete();
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// A failed first page shows the no-data text; a failed later page rolls page back
				// so the same page is asked for again.
				if (page == 1) {
					emptyView.setText("暂无数据");
					emptyView.setVisibility(View.VISIBLE);
					pullToRefresh.setVisibility(View.GONE);
				} else {
					page--;
				}
				pullToRefresh.onRefreshComplete();
			}
		}, this);
	}

	long time = 0;

	/**
	 * type "1" subscribes and "2" cancels. On code 100 the count moves by one: with 5 subscribers
	 * a cancel gives 4 and shows "4人订阅", while with 1 a cancel gives 0 and hides the label. A
	 * "reflash" broadcast then goes out for any registered receivers.
	 */
	protected void submit(final String type) {
		Api.post("me/followColumnist", ApiParam.create().addParam("id", id).addParam("type", type), new ApiCallback(this, true) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 100) {
					if (type.equals("1")) {
						count++;
						tv_count.setText(count + "人订阅");
						tv_count.setVisibility(View.VISIBLE);
					} else {
						count--;
						if (count > 0) {
							tv_count.setText(count + "人订阅");
						} else {
							tv_count.setVisibility(View.INVISIBLE);
						}
					}
					Intent intent = new Intent();
					intent.setAction("reflash");
					sendBroadcast(intent);
					Log.e("columnname", "ok");
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// The tap flipped the button at once; a request that did not go through flips it back.
				if (type.equals("1")) {
					tv_subscription.setTag("1");
					tv_subscription.setText("订阅");
					tv_subscription.setBackgroundResource(R.drawable.infox_orange_frame);
					tv_subscription.setTextColor(Color.parseColor("#fa6400"));
				} else {
					tv_subscription.setTag("0");
					tv_subscription.setText("取消订阅");
					tv_subscription.setBackgroundResource(R.drawable.infox_searchitem_third);
					tv_subscription.setTextColor(Color.parseColor("#ffffff"));
				}
				ToastKit.showShort(getApplicationContext(), msg);
			}
		}, this);

	}

	/**
	 * Rebuilt from the header title on every pop-up click, so it is empty of a title until the
	 * details have loaded.
	 */
	String shearcontent = "";

	// 创建分享的PopupWindow
	private void initSharePupoVindow() {

		// A new pop-up is inflated each time the share icon is tapped; every button in it uses
		// this activity as its click listener.
		View popupView = LayoutInflater.from(this).inflate(R.layout.infox_activity_content_share_popu, null);
		// 设置popwuwindow的大小
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Giving the pop-up a background lets a touch outside it dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		// 给小控件分别添加事件
		popupView.findViewById(R.id.shareToWeixin).setOnClickListener(this);

		popupView.findViewById(R.id.shareToFriendCircle).setOnClickListener(this);

		popupView.findViewById(R.id.shareToMessage).setOnClickListener(this);

		popupView.findViewById(R.id.shareToQQ).setOnClickListener(this);

		popupView.findViewById(R.id.shareToWeb).setOnClickListener(this);

		popupView.findViewById(R.id.shareEmail).setOnClickListener(this);

		popupView.findViewById(R.id.transpond).setOnClickListener(this);

		popupView.findViewById(R.id.shareCopyLink).setOnClickListener(this);

		popupView.findViewById(R.id.cancle).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		shearcontent = "《" + tv_title.getText().toString() + "》你不可错过的农资精品专栏";
		String url = "http://app-download.example/app";
		// The link joins the stored download address with the invite code and member id; any
		// exception, such as missing config or a missing key, keeps the default link.
		try {
			url = SharedPreferencesKit.getJsonObject(this, "app.config_json").getString("downAppUrl") + "?code="
					+ SharedPreferencesKit.getString(this, "inviteVode") + "&mid=" + SharedPreferencesKit.getString(this, "user.mid");
		} catch (Exception e) {
		}
		// Each share target stores the title text and link, then calls isShareSuccess with its
		// platform; cancel only dismisses the pop-up.
		switch (view.getId()) {
			case R.id.cancle:
				mPopupWindow.dismiss();
				break;
			case R.id.shareToWeb:
				shareTo = SHARE_MEDIA.SINA;
				share.setMyShareContent(shearcontent, url);
				share.isShareSuccess(shareTo);
				break;
			case R.id.shareToMessage:
				shareTo = SHARE_MEDIA.SMS;
				share.setMyShareContent(shearcontent, url);
				share.isShareSuccess(shareTo);
				break;
			case R.id.shareEmail:
				shareTo = SHARE_MEDIA.EMAIL;
				share.setMyShareContent(shearcontent, url);
				share.isShareSuccess(shareTo);
				break;
			case R.id.shareToWeixin:
				shareTo = SHARE_MEDIA.WEIXIN;
				share.setMyShareContent(shearcontent, url);
				share.isShareSuccess(shareTo);
				break;
			case R.id.shareToFriendCircle:
				shareTo = SHARE_MEDIA.WEIXIN_CIRCLE;
				share.setMyShareContent(shearcontent, url);
				share.isShareSuccess(shareTo);
				break;
			case R.id.shareToQQ:
				shareTo = SHARE_MEDIA.QQ;
				share.setMyShareContent(shearcontent, url);
				share.isShareSuccess(shareTo);
				break;
			// Shares nothing and only shows the Const.UN_FINISH_ALERT toast.
			case R.id.transpond:
				ToastKit.showShort(getApplicationContext(), Const.UN_FINISH_ALERT);
				break;
			case R.id.shareCopyLink: {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// API level 11 and up copies through ClipData with a label; older levels use the
				// plain setText call. The pop-up stays open after copying.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipData clipData = ClipData.newPlainText("App下载链接", url);
					clip.setPrimaryClip(clipData);
				} else {
					clip.setText(url);
				}
			}
			break;
		}
	}

	// 显示PupoWindow
	private void showPupop() {
		// Tapping again while the pop-up shows closes it; otherwise it opens at the bottom centre
		// of the id_parent view.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			mPopupWindow.showAtLocation((View) findViewById(R.id.id_parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}
}
