/*
 * Shows one company's page: a header with the company's details and subscription state, a
 * horizontal strip of its products, a paged list of its articles, and a share sheet. onCreate
 * reads the company id from the launching Intent, then starts three requests with it: details,
 * products and the first article page. Each request's callback fills its own part of the screen.
 * Paging state (page, time) and the accumulated article array are shared between the
 * pull-to-refresh handlers and the callbacks. The header's click listeners are bound only after
 * the details arrive, so the share, call, subscribe and more actions depend on that first request
 * succeeding.
 */
package com.priderel.app.infox.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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
import com.priderel.app.infox.adapter.ColumMainProductImgAdapter;
import com.priderel.app.infox.adapter.ColumnListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.HorizontialListView;
import com.priderel.app.infox.tools.CheckNetWork;
import com.priderel.app.infox.tools.InitShare;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 企业专页
 */
public class CompanyPagesActivity extends BaseActivity implements
		OnClickListener {
	private PullToRefreshListView listview;
	private ActivityTitle title;
	/**
	 * Company id from the launching Intent; every request on this page and the Intent for the
	 * product list use it as their key.
	 */
	private String cid;
	/**
	 * Holds every article loaded so far, page after page, in the same order as the adapter, so a
	 * clicked row's position can be mapped back to its article id.
	 */
	private JSONArray contentJsonArray;
	private ColumnListAdapter companyPagesAdapter;
	// 获取提交数据参数pager
	int page = 1;
	private String name;
	private String describe;
	private String imageurl;
	private String phonenumber;
	private String subscription;
	// 热销产品数据
	private JSONArray productJsonArray;
	private HorizontialListView horizontialListview;
	TextView subcriptionTextView;
	TextView call, companyPagesSubscribeNumber, ask, nameOfEnterprise;
	TextView enterpriseSlogan;
	RelativeLayout relativeLayout;
	private ColumMainProductImgAdapter adapter;
	private TextView moreTextView;
	private TextView emptyview;
	private PopupWindow mPopupWindow;
	private InitShare share;
	private SHARE_MEDIA shareTo;
	ImageView imageview;
	// 获取时间
	long time = 0;
	// 获得参加订阅者的人数
	int peoplenumber;

	private String service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_companypage);
		title = (ActivityTitle) findViewById(R.id.CompanyPagesActivityTitle);
		title.setViewVersible(title.rightLayout, title.titleBack);
		title.setViewGone(title.titleSetting, title.titleRefresh,
				title.titleMsg, title.titleSearch);
		title.setOtherImg(R.drawable.infox_title_share);
		horizontialListview = (HorizontialListView) findViewById(R.id.MainProductsListView);
		share = new InitShare(this);
		// 配置获取和初始化
		listview = (PullToRefreshListView) findViewById(R.id.companyPagesActivityNewslist);
		// Starts hidden with loading text; getcontent later replaces the text when the first page
		// is empty or a request fails.
		emptyview = new TextView(this);
		emptyview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		emptyview.setText("加载中...");
		emptyview.setGravity(Gravity.CENTER);
		emptyview.setVisibility(View.GONE);
		listview.setEmptyView(emptyview);
		moreTextView = (TextView) findViewById(R.id.textView3);
		// 拨打电话
		call = (TextView) findViewById(R.id.servicrPhone);
		// 售前咨询
		ask = (TextView) findViewById(R.id.consultationOfPreservice);
		// Logo
		imageview = (ImageView) findViewById(R.id.imageView1);
		// 绑定组件与对象
		companyPagesSubscribeNumber = (TextView) findViewById(R.id.companyPagesSubscribeNumber);
		nameOfEnterprise = (TextView) findViewById(R.id.nameOfEnterprise);
		enterpriseSlogan = (TextView) findViewById(R.id.enterpriseSlogan);
		subcriptionTextView = (TextView) findViewById(R.id.textView1);
		// 绑定整个布局,主要来控制GONE或者VISIBLE
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
		// 方法调用
		getintentdata();
		// 获取热销产品
		getproduct();
		// 获得数据
		getcontent();
		companyPagesAdapter = new ColumnListAdapter(this);
		listview.setAdapter(companyPagesAdapter);
		listview.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				if (CheckNetWork.isConnected(CompanyPagesActivity.this)) {
					// A pull-down starts over at page 1, and getcontent then replaces the whole
					// list instead of appending.
					page = 1;
					time = 0;
					getcontent();
				} else {
					ToastKit.showShort(CompanyPagesActivity.this, "请连接网络");
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if (CheckNetWork.isConnected(CompanyPagesActivity.this)) {
					// The page is raised before the request; if the reply turns out empty,
					// getcontent lowers it again.
					page++;
					getcontent();
				} else {
					ToastKit.showShort(CompanyPagesActivity.this, "请连接网络");
				}

			}
		});
		// 点击Item,跳转内容正文
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(CompanyPagesActivity.this,
						InformationalContentActivity.class);
				try {
					// 列表带有下拉刷新头部,位置需减一
					intent.putExtra("newsId", contentJsonArray.getJSONObject(
							position - 1).getString("id"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取Intent传来的数据 并申请网络请求
	 */
	private void getintentdata() {
		// Only a result code of 100 is acted on; any other code, a failed request or a missing
		// JSON field leaves the header unfilled and its listeners unbound.
		cid = getIntent().getStringExtra("cid");
		// 网络请求
		Api.get("enterprise/details", ApiParam.create().addParam("id", cid),
				new ApiCallback(this) {

					@Override
					public void handleSuccess(ApiResult result) {
						if (result.getCode() == 100) {
							try {
								name = result.getData().getString("title");
								describe = result.getData().getString(
										"advertise");
								phonenumber = result.getData()
										.getString("phone");
								peoplenumber = result.getData().getInt("count");
								imageurl = result.getData().getString("image");
								subscription = result.getData().getString(
										"isSubscribes");
								// Called only after all six fields are read, so ininView never
								// sees a partly filled set from this reply.
								ininView();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

					@Override
					public void handleFailure(Exception e, String msg) {

					}
				}, this);
	}

	/**
	 * 获取企业正文
	 */
	private void getcontent() {
		ApiParam param = ApiParam.create();
		param.addParam("cid", cid);
		// Sends the current page; handleSuccess reads page again to choose between replacing and
		// appending.
		param.addParam("page", page);
		Api.get("enterprise/infos", param, new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 100) {
					// First page: the reply replaces the list even when it is null or empty, and
					// the empty view then shows the no-data text.
					if (page == 1) {
						if (result.getDatas() != null&& result.getDatas().length()>0) {

						}else {
							emptyview.setText("暂无数据");
						}
						contentJsonArray = result.getDatas();
						companyPagesAdapter.setDatas(contentJsonArray);
					}else {
						if (result.getDatas()!=null && result.getDatas().length()>0) {
							try {
								// The new page is joined onto the stored array and appended to the
								// adapter together, keeping row positions and array indexes
								// aligned.
								contentJsonArray=AppKit.joinJSONArray(contentJsonArray, result.getDatas());
								companyPagesAdapter.appendDatas(result
										.getDatas());
							} catch (JSONException e) {
								Log.e("Api", e.getMessage(),e);
							}
						}else {
							// An empty later page undoes the increment made on pull-up; for
							// example a pull-up from page 2 asks for 3, gets nothing, goes back to
							// 2, and the next pull-up asks for 3 again.
							page--;
						}
						
					}

					// Ends the refresh animation on every success path, whether data came back or
					// not.
					listview.onRefreshComplete();
				}else {
					emptyview.setText("加载失败，请稍后重试");
					listview.onRefreshComplete();
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				emptyview.setText("加载失败，请稍后重试");
				listview.onRefreshComplete();
			}
		}, this);
	}

	/**
	 * 获取热销产品
	 */

	private void getproduct() {
		ApiParam param = ApiParam.create();
		param.addParam("cid", cid);
		param.addParam("page", page);
		// The time parameter is added only when it is non-zero; a pull-down resets it to 0.
		if (time != 0) {
			param.addParam("time", time);
		}
		Api.get("enterprise/products", param, new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				// 操作数据结果完成
				if (result.getCode() == 100) {
					productJsonArray = result.getDatas();
					// The adapter is built and set even for an empty or null array; the strip's
					// area is only ever made visible here, never hidden.
					adapter = new ColumMainProductImgAdapter(
							CompanyPagesActivity.this, productJsonArray);
					// 热销列表如果有数据,显示,如果没有数据隐藏该区域
					if (productJsonArray != null && productJsonArray.length() > 0) {
						relativeLayout.setVisibility(View.VISIBLE);
						// 按第一项的高度设置列表高度
						LayoutParams par = horizontialListview.getLayoutParams();
						// getView(0) needs at least one item, which the length check above
						// guarantees.
						View view =adapter.getView(0, null, horizontialListview);
						// Measuring with 0 for both specs means UNSPECIFIED with no size, so the
						// row reports its natural height, which then becomes the strip's fixed
						// height.
						view.measure(0, 0);  
						par.height =view.getMeasuredHeight();
						horizontialListview.setLayoutParams(par);
					}
					horizontialListview.setAdapter(adapter);
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// 操作数据结果失败

			}

		}, this);
	}

	private void ininView() {
		// 设置Title为企业名称
		title.setTitle(name);
		// 关注人数
		companyPagesSubscribeNumber.setText(peoplenumber + "");
		// 名字
		nameOfEnterprise.setText(name);
		// 展示slogan
		enterpriseSlogan.setText(describe);
		// 异步加载图片
		AppKit.SetNormalImg(imageurl, imageview);
		// 判断是否订阅状态
		// 是
		if (subscription != null && subscription.equals("true")) {
			subcriptionTextView.setTag("0");
			subcriptionTextView.setText("取消订阅");
			subcriptionTextView
					.setBackgroundResource(R.drawable.infox_searchitem_third);
			subcriptionTextView.setTextColor(Color.parseColor("#ffffff"));
		}
		// 否
		else if (subscription != null && subscription.equals("false")) {
			subcriptionTextView.setTag("1");
			subcriptionTextView.setText("订阅");
			subcriptionTextView
					.setBackgroundResource(R.drawable.infox_orange_frame);
			subcriptionTextView.setTextColor(Color.parseColor("#fa6400"));
		}
		// 什么都没有
		else {
			// Any value other than the exact strings "true" or "false", including null, hides the
			// button.
			subcriptionTextView.setVisibility(View.GONE);
		}
		subcriptionTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a stored user id the click only opens the login screen, and the
				// subscription state is left unchanged.
				if (TextUtils.isEmpty(SharedPreferencesKit.getString(
						CompanyPagesActivity.this, "user.id"))) {
					Intent intent = new Intent(CompanyPagesActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					if (v.getTag().equals("0")) {
						// Type "2" cancels and type "1" subscribes; the button and toast change at
						// once, without waiting for the server's reply.
						submit("2");
						subcriptionTextView.setTag("1");
						subcriptionTextView.setText("订阅");
						subcriptionTextView
								.setBackgroundResource(R.drawable.infox_orange_frame);
						subcriptionTextView.setTextColor(Color
								.parseColor("#fa6400"));
						ToastKit.showShort(getApplicationContext(), "已取消");
					} else if (v.getTag().equals("1")) {
						submit("1");
						subcriptionTextView.setTag("0");
						subcriptionTextView.setText("取消订阅");
						subcriptionTextView
								.setBackgroundResource(R.drawable.infox_searchitem_third);
						subcriptionTextView.setTextColor(Color
								.parseColor("#ffffff"));
						ToastKit.showShort(getApplicationContext(), "已订阅成功");
					}
				}
			}
		});
		// Title 分享事件处理
		title.titleOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on every share tap before it is shown, so it always has
				// fresh click bindings to this activity.
				initSharePupoVindow();
				showPupop();
			}
		});
		// 拨打电话事件
		call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null number does nothing, and an empty one shows a toast; otherwise
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				if (phonenumber != null) {
					if (phonenumber.equals("")) {
						ToastKit.showShort(getApplicationContext(),
								"该企业暂无客服电话");
					} else {

						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + phonenumber)); // 跳转到拨号界面，同时传递电话号码

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		});
		// 售前咨询
		ask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastKit.showShort(CompanyPagesActivity.this, Const.UN_FINISH_ALERT);
			}
		});
		// 更多事件
		moreTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CompanyPagesActivity.this,
						AllproductActivity.class);
				// Passes the same company id so the product list shows this company's products.
				intent.putExtra("cid", cid);
				startActivity(intent);
			}
		});

	}

	/**
	 * 提交订阅事件
	 */
	protected void submit(String type) {
		// Success sends the "reflash" broadcast so any receiver listening for it can reload; a
		// failure shows nothing, and the button keeps the state it was flipped to.
		Api.post(
				"me/followEnterprise",
				ApiParam.create().addParam("id", cid)
						.addParam("type", type),
				new ApiCallback(this, true) {

					@Override
					public void handleSuccess(ApiResult result) {
						if (result.getCode() == 100) {
							Intent intent = new Intent();
							intent.setAction("reflash");
							sendBroadcast(intent);
							Log.e("companypage", "ok");
						}
					}

					@Override
					public void handleFailure(Exception e, String msg) {

					}
				}, this);
	}

	// 分享框点击事件
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// name is already set here, because the share button's listener is only bound in ininView
		// after the details arrive.
		String content = "《" + name + "》你不可错过的农资精品企业";
		String url = "http://info.shop.example/app";
		try {
			// Builds the link from the stored app config's download URL plus the stored invite
			// code and member id, for example base "d", code "c", mid "m" gives "d?code=c&mid=m";
			// any exception keeps the default link.
			url = SharedPreferencesKit
					.getJsonObject(this, "app.config_json").getString(
							"downAppUrl")
					+ "?code="
					+ SharedPreferencesKit.getString(this, "inviteVode")
					+ "&mid="
					+ SharedPreferencesKit.getString(this, "user.mid");
		} catch (Exception e) {
		}
		// Each share button sets its target platform, then passes the same text and link to
		// InitShare before sharing.
		switch (v.getId()) {
		case R.id.shareToWeixin:
			shareTo = SHARE_MEDIA.WEIXIN;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToFriendCircle:
			shareTo = SHARE_MEDIA.WEIXIN_CIRCLE;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToQQ:
			shareTo = SHARE_MEDIA.QQ;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToMessage:
			shareTo = SHARE_MEDIA.SMS;
			share.setMyShareContent(content, url);// 分享内容
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToWeb:
			shareTo = SHARE_MEDIA.SINA;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareEmail:
			shareTo = SHARE_MEDIA.EMAIL;
			share.setMyShareContent(content, url);// 分享内容
			share.isShareSuccess(shareTo);
			break;
		case R.id.transpond:
			ToastKit.showShort(getApplicationContext(), Const.UN_FINISH_ALERT);
			break;
		case R.id.shareCopyLink:
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// ClipData exists only from API 11 on; older devices use the plain-text setText call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipData clipData = ClipData.newPlainText("App下载链接", url);
				clip.setPrimaryClip(clipData);
			} else {
				clip.setText(url);
			}
			break;
		case R.id.cancle:
			mPopupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 分享选项框，从底部弹起分享框
	 */
	private void initSharePupoVindow() {
		// 加载布局
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.infox_activity_content_share_popu, null);
		// 创建
		mPopupWindow = new PopupWindow(popupView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that the outside-touchable setting can dismiss the
		// window when the user taps outside it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		// 为各个Layout组件添加点击事件
		popupView.findViewById(R.id.shareToWeixin).setOnClickListener(this);
		popupView.findViewById(R.id.shareToFriendCircle).setOnClickListener(
				this);
		popupView.findViewById(R.id.shareToMessage).setOnClickListener(this);
		popupView.findViewById(R.id.shareToQQ).setOnClickListener(this);
		popupView.findViewById(R.id.shareToWeb).setOnClickListener(this);
		popupView.findViewById(R.id.shareEmail).setOnClickListener(this);
		popupView.findViewById(R.id.transpond).setOnClickListener(this);
		popupView.findViewById(R.id.shareCopyLink).setOnClickListener(this);
		// All share targets, copy and cancel go through this activity's onClick, which tells them
		// apart by view id.
		popupView.findViewById(R.id.cancle).setOnClickListener(this);
	}

	/**
	 * 显示分享框
	 */
	private void showPupop() {
		// Toggles: if the window is showing it closes, otherwise it opens anchored to the bottom
		// of the root layout.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			mPopupWindow.showAtLocation(
					(View) this.findViewById(R.id.id_parent), Gravity.BOTTOM, 0, 0);
		}

	}

}
