/*
 * Shows one news channel as a pull-to-refresh list whose header holds sign-in and invite buttons
 * and a rotating hot-news pager. Channel name, id and sort come from the fragment arguments on
 * every visibility change; turning visible registers a "reflash" receiver, resets to page 1 and
 * fetches. getData requests "channel/infos" page by page; page 1 and its server time are cached in
 * SharedPreferences under text+channel_id, and later pages send a time back. Offline, or when page
 * 1 comes back empty, the cached array is shown instead. A popup announcing new data appears when
 * a fresh page 1 differs from the cached one.
 */
package com.priderel.app.infox.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.priderel.app.infox.activity.AssignmentCenteringActivity;
import com.priderel.app.infox.activity.InformationActivity;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.adapter.NewsAdapter;
import com.priderel.app.infox.adapter.RealtimeHotNewsAdapter;
import com.priderel.app.infox.myview.InvitedFriendDialog;
import com.priderel.app.infox.myview.VerticalViewPager;
import com.priderel.app.infox.tools.CheckNetWork;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsFragment extends Fragment implements View.OnClickListener {
	static final String TAG = "NewsFragment";

	ArrayList<Object> newsList = new ArrayList<Object>();
	NewsAdapter mAdapter;

	TextView emptyview;
	PullToRefreshListView mRefreshListView;

	/**
	 * Current page; pull-up raises it, and a failed, empty or offline request lowers it again,
	 * never below 1.
	 */
	int page = 1;
	String text;
	String channel_id;
	String sort;
	View inviteFriend_line;// 推广员的文字
	private LinearLayout inviteFriend;// 我要推广
	Activity activity;
	private PopupWindow mPopupWindow;
	private ReflashBroadcast reflashBroadcast;
	private Context context;
	TextView haveNewMessage;
	private Intent intent;
	private VerticalViewPager hotnewsViewPager;
	private int detail = 0;
	/**
	 * Preference key under which the ids of opened news items are kept as one '#'-joined string.
	 */
	private final String READ_NEWS_ID = "readnewsid";
	ImageView detail_loading;
	/**
	 * Set only by the two-argument constructor; 0 shows the invite row in the header, any other
	 * value hides it.
	 */
	private int posotion;
	/**
	 * Filled from the cache in the offline branch of getData and grown by joining each later page
	 * onto it; handed to the adapter when the view is built.
	 */
	private JSONArray array;
	private JSONArray moreArray;
	/**
	 * Server time sent as the "time" parameter on requests for page 2 and later.
	 */
	long time;
	public static final int SET_NEWSLIST = 0;
	int isFirst = 0;
	boolean isNewPage = true;
	VerticalViewPager.VerticalViewPagerScheduler scheduler;

	public NewsFragment() {

	}

	public NewsFragment(Context context) {
		this.context = context;
	}

	public NewsFragment(Context context, int position) {
		this.context = context;
		this.posotion = position;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		// A context passed to a constructor is kept; otherwise the attached activity is used.
		if (context == null) {
			context = activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Arguments are read again on every visibility change; without arguments each of the three
		// fields becomes an empty string.
		Bundle bundle = getArguments();
		text = (bundle != null ? bundle.getString("text") : "");
		channel_id = (bundle != null ? bundle.getString("id") : "");
		sort = (bundle != null ? bundle.getString("sort") : "");
		if (isVisibleToUser) {

			// A receiver is registered when the fragment becomes visible, unless one already is.
			if (reflashBroadcast == null) {
				reflashBroadcast = new ReflashBroadcast();// 刷新广播接受者对象
				IntentFilter filter = new IntentFilter(); // 创建IntentFilter对象
				filter.addAction("reflash");
				context.registerReceiver(reflashBroadcast, filter); // 注册Broadcast
																	// Receiver
																	// 接收广播
			}
			// Every time the fragment turns visible the list restarts at page 1 and the hot news
			// is reloaded.
			page = 1;
			getData();
			this.loadRealtimeHotNews();
		} else {
			if (mPopupWindow != null) {
				mPopupWindow = null;
			}
			// 销毁广播
			try {
				// The catch below swallows only the "Receiver not registered" case and rethrows
				// any other IllegalArgumentException.
				if (reflashBroadcast != null) {
					context.unregisterReceiver(reflashBroadcast);
					reflashBroadcast = null;
				}
			} catch (IllegalArgumentException e) {
				if (e.getMessage().contains("Receiver not registered")) {
					// Ignore this exception. This is exactly what is desired
				} else {
					// unexpected, re-throw
					throw e;
				}
			}
			mPopupWindow = null;

		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = View.inflate(context, R.layout.infox_fragment_newstext, null);
		initView(convertView);
		// Does nothing unless sort is "Recommend", ignoring case.
		loadRealtimeHotNews();
		return convertView;
	}

	private void initView(View convertView) {
		mRefreshListView = (PullToRefreshListView) convertView
				.findViewById(R.id.pullToRefresh);
		View headerView = View.inflate(context, R.layout.infox_fragment_head, null);

		inviteFriend = (LinearLayout) headerView
				.findViewById(R.id.inviteFriend);
		inviteFriend_line = headerView
				.findViewById(R.id.inviteFriend_line);

		hotnewsViewPager = (VerticalViewPager) headerView
				.findViewById(R.id.hotnews_viewpager);

		// The header is added as not selectable; item clicks read the news id from the clicked
		// row's tv_id view, so the header's shift of list positions does not matter.
		mRefreshListView.getRefreshableView().addHeaderView(headerView, null,
				false);

		headerView.findViewById(R.id.informationSignin).setOnClickListener(
				this);
		headerView.findViewById(R.id.informationInvitedFriend)
				.setOnClickListener(this);

		if (posotion != 0) {
			inviteFriend.setVisibility(View.GONE);
			inviteFriend_line.setVisibility(View.GONE);

		} else {
			inviteFriend.setVisibility(View.VISIBLE);
			inviteFriend_line.setVisibility(View.VISIBLE);
		}

		// The adapter gets the same text+channel_id key that the cache uses; array may still be
		// null at this point.
		mAdapter = new NewsAdapter(context, array, text + channel_id);
		mRefreshListView.setAdapter(mAdapter);
		// Starts hidden with a loading text; getData later swaps in the no-data or load-failed
		// text.
		emptyview = new TextView(context);
		emptyview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyview.setText("加载中 ...");
		emptyview.setGravity(Gravity.CENTER);
		emptyview.setVisibility(View.GONE);
		mRefreshListView.setEmptyView(emptyview);
		mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				detail = 1;

				try {
					// Each click appends the item id to the stored string, e.g. "12" plus item 34
					// gives "12#34"; clicking an id again appends it again.
					String getReadNewsId = SharedPreferencesKit.getString(
							context, READ_NEWS_ID, null);
					String itemid = ((TextView) view.findViewById(R.id.tv_id))
							.getText().toString();
					if (TextUtils.isEmpty(getReadNewsId)) {
						getReadNewsId = itemid;
					} else {
						getReadNewsId += "#" + itemid;
					}
					SharedPreferencesKit.putString(context, READ_NEWS_ID,
							getReadNewsId);
					// The list is redrawn before the content activity opens with the id passed as
					// "newsId".
					mAdapter.notifyDataSetChanged();
					Intent intent = new Intent(getActivity(),
							InformationalContentActivity.class);
					intent.putExtra("newsId", itemid);
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						emptyview.setText("加载中 ...");
						page = 1;
						// The popup is created here, and only here, so haveNewData has something
						// to show after a pull-down.
						if (mPopupWindow == null) {
							initPupu();
						}

						if (CheckNetWork.isConnected(context)) {
							getData();
						} else {
							ToastKit.showShort(context, "请连接网络");
							mRefreshListView.onRefreshComplete();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page++;
						// Page 2 reads the time saved with page 1; after each later success time
						// becomes that response's time, so page 3 uses page 2's time.
						if (page == 2) {
							time = SharedPreferencesKit.getLong(context, text
									+ channel_id + "time");
						}
						if (CheckNetWork.isConnected(context)) {

							getData();
						} else {
							ToastKit.showShort(context, "请连接网络");
							// Undoes the increment so the next pull-up asks for the same page
							// again.
							page--;
							mRefreshListView.onRefreshComplete();
						}
					}
				});

	}

	// 初始化 弹出窗口
	private void initPupu() {
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.infox_have_newspupo, null);
		haveNewMessage = (TextView) popupView
				.findViewById(R.id.haveNewEssay);
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void getData() {
		if (CheckNetWork.isConnected(context)) {

			ApiParam param = ApiParam.create();
			param.addParam("cid", channel_id);
			param.addParam("sort", sort);
			param.addParam("page", page);
			if (page >= 2) {
				param.addParam("time", time);
			}

			Api.get("channel/infos", param, new ApiCallback(context, true) {
				@Override
				public void handleSuccess(ApiResult result) {
					// An empty page 1 falls back to the cached array; an empty later page steps
					// back, e.g. page 3 becomes 2 so the next pull-up retries page 3.
					if (result.getDatas() == null
							|| result.getDatas().length() == 0) {
						if (page == 1) {
							JSONArray array = SharedPreferencesKit
									.getJsonArray(context, text + channel_id);
							if (array != null && array.length() != 0) {
								mAdapter.setData(array);
							} else {
								emptyview.setText("暂无数据");
							}

						} else {
							page = page > 1 ? --page : 1;
						}
					} else {
						// 判断是否有新数据
						isNewPage = false;
						if (page == 1) {
							// 存储第一页数据
							if (isChanged(result.getDatas(),
									SharedPreferencesKit.getJsonArray(context,
											text + channel_id))) {
								haveNewData();
							}
							SharedPreferencesKit.putJsonArray(context, text
									+ channel_id, result.getDatas());
							mAdapter.setData(result.getDatas());
						} else {
							// Later pages are appended to the adapter and joined onto array rather
							// than replacing the list.
							moreArray = result.getDatas();
							try {
								array = AppKit.joinJSONArray(array, moreArray);
							} catch (JSONException e) {
								Log.e("Api", e.getMessage(), e);
							}
							mAdapter.appendData(moreArray);
						}
						if (page == 1) {
							// Only page 1's time is persisted; onPullUpToRefresh reads it back
							// when moving to page 2.
							SharedPreferencesKit.putLong(context, text
									+ channel_id + "time", result.getTime());
						}
						time = result.getTime();
					}
					// Runs in both branches so the pull indicator stops whatever the result.
					mRefreshListView.onRefreshComplete();
				}

				@Override
				public void handleFailure(Exception e, String error) {
					Log.e("Api", error, e);
					emptyview.setText("加载失败，请重新刷新数据");
					// On failure the page steps back by one, staying at least 1, and the empty
					// view shows the failure text.
					page = page > 1 ? --page : 1;
					mRefreshListView.onRefreshComplete();
				}
			}, context);

		} else {
			// The null checks are needed because this path can run from setUserVisibleHint before
			// onCreateView has built the adapter and empty view.
			array = SharedPreferencesKit.getJsonArray(context, text
					+ channel_id);
			if (array != null && array.length() != 0) {
				if (mAdapter != null)
					mAdapter.setData(array);
			} else {
				if (emptyview != null)
					emptyview.setText("暂无数据");
			}
		}

		// Every fetch, online or not, also reloads the hot news.
		loadRealtimeHotNews();
	}

	private void loadRealtimeHotNews() {
		if ("Recommend".equalsIgnoreCase(sort)) {
			Api.data("hot_news_list.json", new ApiCallback(context, true) {
				@Override
				public void handleSuccess(ApiResult result) {
					try {
						if (result.getDatas().length() > 0) {
							// The old scheduler is stopped before a new one is built, so two
							// schedulers never drive the same pager.
							if (scheduler != null) {
								scheduler.stop();
							}

							hotnewsViewPager.setVisibility(View.VISIBLE);
							hotnewsViewPager
									.setAdapter(new RealtimeHotNewsAdapter(
											context, result.getDatas()));
							hotnewsViewPager.getAdapter().notifyDataSetChanged();
							scheduler = new VerticalViewPager.VerticalViewPagerScheduler(
									hotnewsViewPager);
							// The scheduler is given the item count of the new data and restarted
							// with 5000 as its argument.
							scheduler.updateCount(result.getDatas().length());
							scheduler.restart(5000);
						} else {
							hotnewsViewPager.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						Log.e("Api", e.getMessage(), e);
					}
				}

				@Override
				public void handleFailure(Exception e, String error) {
					hotnewsViewPager.setVisibility(View.GONE);
				}

			}, context);

		}
	}

	// 有新数据时弹出提示窗口
	private void haveNewData() {
		// Nothing happens while Const.INTO_GUIDE is true; the popup shows only if a pull-down has
		// created it.
		if (!Const.INTO_GUIDE) {
			if (mPopupWindow != null) {
				haveNewMessage.setText("已为您加载新数据");
				showPupop();
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The two delays add up, so the popup is dismissed about 3000 ms after it
					// appears.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// 隐藏弹窗
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							// Cleared so the next pull-down builds a fresh popup.
							mPopupWindow = null;
						}
					}, 2000);
				}

			}, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 签到
		case R.id.informationSignin:
			// An empty "user.id" means no login: a toast is shown and the login screen opens;
			// otherwise the assignment screen opens.
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(context,
					"user.id"))) {
				intent = new Intent(context, LoginActivity.class);
				ToastKit.showShort(activity, Const.UN_LOGIN_ALERT);
			} else {
				intent = new Intent(context, AssignmentCenteringActivity.class);
			}
			startActivity(intent);
			break;
		// 邀请好友
		case R.id.informationInvitedFriend:

			// Without a login the invite dialog is skipped and the login screen opens instead.
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(context,
					"user.id"))) {
				intent = new Intent(context, LoginActivity.class);
				ToastKit.showShort(activity, Const.UN_LOGIN_ALERT);
				startActivity(intent);
				break;
			}
			InvitedFriendDialog dialog = new InvitedFriendDialog(getActivity(),
					R.style.CustomDialog);
			dialog.setShareContent("农资想做好，带上金草帽！");
			dialog.show();

			break;
		}
	}

	// 弹出窗口显示更新信息
	private void showPupop() {
		System.out.println(text + channel_id + "弹出显示框");
		// Acts as a toggle: a showing popup is dismissed, otherwise it drops down below
		// InformationActivity.mRadioGroup_content.
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				mPopupWindow.showAsDropDown(
						InformationActivity.mRadioGroup_content, 0, 0);
			}
		}
	}

	@Override
	public void onPause() {
		// Pausing dismisses and drops the popup, while onStop below only dismisses it.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		// Unlike setUserVisibleHint, this unregister has no catch around it.
		if (reflashBroadcast != null) {
			context.unregisterReceiver(reflashBroadcast);
			reflashBroadcast = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		super.onStop();
	}

	public class ReflashBroadcast extends BroadcastReceiver {// 刷新广播接受者内部类
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "reflash" broadcast reloads page 1 of this channel.
			if (intent.getAction().equals("reflash")) {
				page = 1;
				getData();
			}
		}
	}

	private int newDateNumber;

	/**
	 * Compares ids index by index only when both arrays have the same length; different lengths
	 * return false. A JSONException at an index is printed and that index is skipped, and
	 * newDateNumber adds one for each differing index, keeping its count from earlier calls.
	 */
	public boolean isChanged(JSONArray array, JSONArray savearray) {
		boolean changed = false;
		if (array.length() == savearray.length()) {
			for (int i = 0; i < array.length(); i++) {
				try {
					if (array.getJSONObject(i).getString("id")
							.equals(savearray.getJSONObject(i).getString("id"))) {
						changed = false;
					} else {
						changed = true;
						newDateNumber++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return changed;
	}
}
