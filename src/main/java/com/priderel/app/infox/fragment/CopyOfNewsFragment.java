/*
 * Shows one channel's items in a pull-to-refresh list and caches them in SharedPreferences. Page
 * one is stored under the key text + channel_id, and its server time under that key + "time". A
 * pull down, a visibility change or a "reflash" broadcast reloads page one. A pull up requests the
 * next page from "channel/infos", with a "time" parameter. When sort is "Recommend", a header
 * pager cycles hot items every 5000 ms. The isFirst field holds the load state: only state 1, set
 * by a pull down, compares a fresh page one with the cache and may show the new-data popup.
 */
package com.priderel.app.infox.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONException;

public class CopyOfNewsFragment extends Fragment implements View.OnClickListener {
	private Context context;
	static final String TAG = "NewsFragment";
	PullToRefreshListView mRefreshListView;
	/**
	 * Current list data, taken from the cache or from a response. Each later page is joined onto
	 * its end.
	 */
	private JSONArray array;
	private JSONArray moreArray;
	NewsAdapter mAdapter;
	String text;
	private PopupWindow mPopupWindow;
	TextView haveNewMessage;
	private LinearLayout inviteFriend;
	Activity activity;
	String channel_id;
	String sort;
	/**
	 * Server time from the last successful response; it is sent as "time" with every request for
	 * page 2 or later.
	 */
	long time;
	/**
	 * One-based page index, so 1 means the first page. It is moved back one step when a later page
	 * fails or comes back empty, so the same page is requested again.
	 */
	int page = 1;
	/**
	 * Set to 1 when an item is tapped. Nothing here sets it back to 0, so every later onResume
	 * skips the cache reload.
	 */
	private int detail = 0;
	private Intent intent;
	View inviteFriend_line;
	TextView emptyview;
	private VerticalViewPager hotnewsViewPager;
	/**
	 * Preference key under which tapped item ids collect as a single '#'-joined string.
	 */
	private final String READ_NEWS_ID = "readnewsid";
	/** 在这边增加广播 */
	private ReflashBroadcast reflashBroadcast;
	VerticalViewPager.VerticalViewPagerScheduler scheduler;

	int isFirst = 0; // 0________第一次进入程序 1_______刷新数据的时候
						// 2*********跳转到其他界面
	// 定时任务，定时去切换
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SET_NEWSLIST:
				if (mAdapter == null) {
					mAdapter = new NewsAdapter(activity, array, text + channel_id);
				}
				mRefreshListView.setAdapter(mAdapter);
				if (hotNewsArray.length() > 0) {
					// The old scheduler is stopped before a new one is built, so that only one
					// scheduler advances the pager.
					if (scheduler != null) {
						scheduler.stop();
					}
					hotnewsViewPager.setVisibility(View.VISIBLE);
					hotnewsViewPager.setAdapter(new RealtimeHotNewsAdapter(context, hotNewsArray));
					hotnewsViewPager.getAdapter().notifyDataSetChanged();
					scheduler = new VerticalViewPager.VerticalViewPagerScheduler(hotnewsViewPager);
					scheduler.updateCount(hotNewsArray.length());
					scheduler.restart(5000);
				} else {
					hotnewsViewPager.setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Last non-empty hot list, kept so the handler can rebuild the pager from it.
	 */
	private JSONArray hotNewsArray;
	public static final int SET_NEWSLIST = 0;
	/**
	 * Raised by isChanged for each position whose ids differ; it adds up across calls.
	 */
	private int newDateNumber;
	/**
	 * Page position passed to the two-argument constructor; only 0 shows the invite row in the
	 * header.
	 */
	private int posotion;
	boolean isNewPage = true;
	
	public CopyOfNewsFragment() {

	}

	/**
	 * The context comes from a constructor. The no-argument constructor leaves it null until
	 * onAttach sets the activity.
	 */
	public CopyOfNewsFragment(Context context) {
		this.context = context;
	}
	
	/**
	 * A posotion other than 0 hides the invite row and its divider in initView.
	 */
	public CopyOfNewsFragment(Context context,int posotion) {
		this.context = context;
		this.posotion = posotion;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// With no arguments bundle, the three fields become empty strings; a bundle without a key
		// gives null instead.
		text = args != null ? args.getString("text") : "";
		channel_id = args != null ? args.getString("id") : "";
		sort = args != null ? args.getString("sort") : "";
		super.onCreate(savedInstanceState);
	}

	/**
	 * Uses the cached page one when it holds at least one item; otherwise it starts a network
	 * request.
	 */
	private void setData() {
		/** 加载实时热点 */
		loadRealtimeHotNews();
		
		if (SharedPreferencesKit.getJsonArray(context, text + channel_id) != null
				&& SharedPreferencesKit.getJsonArray(context, text + channel_id).length() != 0) {
			array = SharedPreferencesKit.getJsonArray(context, text + channel_id);
		} else {
			getmData();
		}
	}

	/**
	 * Sends the same request as getData, but only stores the result in array and leaves the
	 * adapter and list untouched.
	 */
	private void getmData() {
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
					array = result.getDatas();
				}

				@Override
				public void handleFailure(Exception e, String msg) {
				}
			}, context);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		// A context from a constructor takes priority; the activity is only a fallback.
		if (context == null) {
			context = activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		// The arguments are read again here because this hint can arrive before onCreate.
		Bundle args = getArguments();
		text = args != null ? args.getString("text") : "";
		channel_id = args != null ? args.getString("id") : "";
		sort = args != null ? args.getString("sort") : "";

		/**************************************************************************
		 * 一到这个界面就去广播监听
		 **************************************************************************/
		if (isVisibleToUser) {
			System.out.println(text + "可见");
			
			// A receiver is registered when the page becomes visible, unless one already is. Hiding
			// or destroying the page unregisters it.
			if (reflashBroadcast == null) {
				reflashBroadcast = new ReflashBroadcast();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("reflash");
				context.registerReceiver(reflashBroadcast, intentFilter);
			}
			// Every time the page becomes visible, the list restarts from page one.
			page = 1;
			getData();
		} else {
			if (mPopupWindow != null) {
				mPopupWindow = null;
			}
			// Only the "Receiver not registered" failure is swallowed; any other
			// IllegalArgumentException is thrown again.
			try {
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
		View view = View.inflate(context, R.layout.infox_fragment_newstext,
				null);
		initView(view);
		loadRealtimeHotNews();
		return view;
	}

	@SuppressWarnings("deprecation")
	private void initView(View view) {
		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pullToRefresh);
		View v = View.inflate(context, R.layout.infox_fragment_head, null);
		inviteFriend = (LinearLayout) v.findViewById(R.id.inviteFriend);
		inviteFriend_line = v.findViewById(R.id.inviteFriend_line);
		hotnewsViewPager = (VerticalViewPager) v.findViewById(R.id.hotnews_viewpager);
		// The header is added as not selectable, so list positions are shifted by one. The click
		// handler reads the id from the row's tv_id view rather than from the position.
		mRefreshListView.getRefreshableView().addHeaderView(v, null, false);
		view.findViewById(R.id.informationSignin).setOnClickListener(this);
		view.findViewById(R.id.informationInvitedFriend).setOnClickListener(this);
		
		if (posotion != 0) {
			inviteFriend.setVisibility(View.GONE);
			inviteFriend_line.setVisibility(View.GONE);			
		} else {
			inviteFriend.setVisibility(View.VISIBLE);
			inviteFriend_line.setVisibility(View.VISIBLE);
		}
		
		// The array may still be null here; onResume and getData fill the adapter later.
		mAdapter = new NewsAdapter(context, array, text + channel_id);

		mRefreshListView.setAdapter(mAdapter);
		emptyview = new TextView(context);
		emptyview
				.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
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
						// With a stored value of "12#30", tapping item 45 stores "12#30#45"; with
						// nothing stored, it stores "45". Tapping the same item again adds its id
						// a second time.
						String getReadNewsId = SharedPreferencesKit.getString(context, READ_NEWS_ID, null);
					String itemid = ((TextView) view.findViewById(R.id.tv_id))
							.getText().toString();
						String readNewsId = TextUtils.isEmpty(getReadNewsId) ? itemid : (getReadNewsId + "#" + itemid);
							SharedPreferencesKit.putString(context, READ_NEWS_ID, readNewsId);
						// Rows are redrawn after the read list changes, before the detail screen
						// opens.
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
						// State 1 makes getData compare the fresh page one with the cache and may
						// show the popup.
						isFirst = 1;
						// The popup is dropped on pause, stop and hide, so it is built again here
						// when needed.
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

						// Page 2 is anchored to the time cached with page one. Page 3 and later
						// reuse the time from the latest response.
						if (page == 2) {
							time = SharedPreferencesKit.getLong(context, CopyOfNewsFragment.this.text
									+ channel_id + "time");
						}
						
						if (CheckNetWork.isConnected(context)) {
							getData();
						} else {
							ToastKit.showShort(context, "请连接网络");
							// The increment is undone while offline, so the next pull up asks for
							// the same page again.
							page--;
							mRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	private void initPupu() {
		View popupView = LayoutInflater.from(context).inflate(R.layout.infox_have_newspupo, null);
		haveNewMessage = (TextView) popupView.findViewById(R.id.haveNewEssay);
		mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * When online, it requests the current page. When offline, it shows the cached page one.
	 * Either way it then reloads the hot items.
	 */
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
					// An empty result on page one falls back to the cache. On a later page it only
					// steps back, so if page 3 comes back empty, page becomes 2 and the next pull
					// asks for 3 again.
					if (result.getDatas() == null || result.getDatas().length() == 0) {
						if (page == 1) {
							JSONArray jsonArray = SharedPreferencesKit.getJsonArray(context, text + channel_id);
							if (jsonArray == null || jsonArray.length() == 0) {
								emptyview.setText("暂无数据");	
							} else {
								mAdapter.setData(jsonArray);
							}
						} else {
							page = page > 1 ? page - 1 : 1;
						}
						mRefreshListView.onRefreshComplete();
						return;
					}
					isNewPage = false;
					
					if (page == 1) {
						// States 0 and 2 skip the comparison, so the first load and returns from
						// other screens show no popup.
						if (isFirst == 2 || isFirst == 0) {
							
						} else {
							System.out.println("新闻列表刷新");
							if(isChanged(result.getDatas(), SharedPreferencesKit.getJsonArray(context, text + channel_id))){
								haveNewData();
							}
						}
						// The cache is overwritten only after the comparison above, which reads
						// the old cached array.
						SharedPreferencesKit.putJsonArray(context, text + channel_id, result.getDatas());
						mAdapter.setData(result.getDatas());
					} else {
						// array gets the whole joined list, while the adapter is given only the
						// new page.
						moreArray = result.getDatas();
						try {
							array = AppKit.joinJSONArray(array, moreArray);
						} catch (JSONException e) {
							Log.e("Api", e.getMessage(), e);
						}
						mAdapter.appendData(moreArray);
					}
					// Only a page-one response updates the cached time that page 2 requests start
					// from.
					if (page == 1) {
						SharedPreferencesKit.putLong(context, text + channel_id + "time", result.getTime());
					}
					time = result.getTime();
					mRefreshListView.onRefreshComplete();
				}
				@Override
				public void handleFailure(Exception e, String msg) {
					Log.e("Api", msg, e);
					emptyview.setText("加载失败，请重新刷新数据");
					// On failure, a later page steps back one page, while page one stays at 1.
					page = page > 1 ? page - 1 : 1;
					mRefreshListView.onRefreshComplete();
				}
			}, context);
		} else {
			// The null checks are needed because this branch can run from setUserVisibleHint
			// before onCreateView has built the views.
			array = SharedPreferencesKit.getJsonArray(context, text
					+ channel_id);
			if (array == null || array.length() == 0) {
				if (emptyview != null) {
					emptyview.setText("暂无数据");
				}
			} else {
				if (mAdapter != null) {
					mAdapter.setData(array);
				}
			}
		}
		/** 加载实时热点 */
		loadRealtimeHotNews();
	}

	/** 加载实时热点 */
	private void loadRealtimeHotNews() {
		// Hot items are loaded only for the "Recommend" sort; other channels leave the pager as it
		// is.
		if ("Recommend".equalsIgnoreCase(sort)) {
		Api.data("hot_news_list.json", new ApiCallback(context, true) {
			@Override
			public void handleSuccess(ApiResult result) {
				try {
						
						if (result.getDatas().length() > 0) {
							if (scheduler != null) {
								scheduler.stop();
							}
							hotnewsViewPager.setVisibility(View.VISIBLE);
							// hotNewsArray is kept so that the SET_NEWSLIST handler can rebuild
							// the pager from the same data.
							hotNewsArray = result.getDatas();
							hotnewsViewPager.setAdapter(new RealtimeHotNewsAdapter(context, result.getDatas()));
								hotnewsViewPager.getAdapter().notifyDataSetChanged();
								scheduler = new VerticalViewPager.VerticalViewPagerScheduler(hotnewsViewPager);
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
			public void handleFailure(Exception e, String msg) {
					// A failed load hides the whole hot section in the header.
					hotnewsViewPager.setVisibility(View.GONE);
			}
		}, context);
		}
	}

	/**
	 * Shows the popup and dismisses it about 1000 ms later by way of two nested posts. Nothing is
	 * shown while Const.INTO_GUIDE is set.
	 */
	private void haveNewData() {
		if (!Const.INTO_GUIDE) {
			if (mPopupWindow != null) {
				haveNewMessage.setText("已为您加载新数据");
				showPupop();
			}
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							mPopupWindow = null;
						}
					}, 1000);
				}
			}, 0);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.informationSignin:
			// An empty "user.id" preference counts as logged out; the login screen opens in place
			// of the requested one.
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.id"))) {
				intent = new Intent(context, LoginActivity.class);
				ToastKit.showShort(activity, Const.UN_LOGIN_ALERT);
			} else {				
				intent = new Intent(context, AssignmentCenteringActivity.class);
			}
			startActivity(intent);
			break;

		case R.id.informationInvitedFriend:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.id"))) {
				intent = new Intent(context, LoginActivity.class);
				ToastKit.showShort(activity, Const.UN_LOGIN_ALERT);
				startActivity(intent);
			} else {				
				// The invite dialog opens only for a logged-in user; otherwise the login screen
				// opens as with sign-in.
				InvitedFriendDialog dialog = new InvitedFriendDialog(getActivity(), R.style.CustomDialog);
				dialog.setShareContent("农资想做好，带上禾苗宝！");
				dialog.show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		System.out.println(text+"onResume");
		// The list is rebuilt only on the first resume (isFirst 0) and only while no item has been
		// tapped. isFirst becomes 2 before getData, so the first response shows no popup.
		if (detail == 0) {
			array = SharedPreferencesKit.getJsonArray(context,
					text + channel_id);
			if (isFirst == 0) {
				System.out.println(text+"onResume2");
				if (CheckNetWork.isConnected(context)) {
					mAdapter = new NewsAdapter(context, array, text + channel_id);
					mRefreshListView.setAdapter(mAdapter);
					if (array == null || array.length() == 0) {
							emptyview.setText("暂无数据");
					} else {
						mAdapter.setData(array);
					}
					isFirst = 2;
					getData();
				} else {
					mAdapter = new NewsAdapter(context, array, text + channel_id);
					mRefreshListView.setAdapter(mAdapter);
					if (array == null || array.length() == 0) {
							emptyview.setText("暂无数据");
					} else {
						mAdapter.setData(array);
					}
					ToastKit.showShort(context, "请连接网络");
				}
			}
		}
		super.onResume();
	}
	
	
	/**
	 * Toggles the popup: a showing popup is dismissed, and a hidden one drops down below the
	 * static tab group of InformationActivity.
	 */
	private void showPupop() {
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss(); // 关闭
			} else {
				mPopupWindow.showAsDropDown(InformationActivity.mRadioGroup_content,0,0);
			}
		}
	}

	@Override
	public void onPause() {
		// Pause, stop and view or fragment destruction all set state 2 and drop the popup, so only
		// a pull down re-enables the comparison.
		isFirst = 2;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss(); // 关闭
			mPopupWindow = null;
		}
		super.onPause();
	}
	@Override
	public void onDestroy() {
		isFirst = 2;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss(); // 关闭
			mPopupWindow = null;
		}
		// The receiver is released here too, in case the page is destroyed while still visible.
		if (reflashBroadcast != null) {
			context.unregisterReceiver(reflashBroadcast);
			reflashBroadcast = null;
		}
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		isFirst = 2;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss(); // 关闭
			mPopupWindow = null;
		}
		super.onDestroyView();
	}
	@Override
	public void onStop() {
		isFirst = 2;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss(); // 关闭
			mPopupWindow = null;
		}
		super.onStop();
	}
	/**
	 * 定义广播 用来刷新数据
	 *
	 */
	public class ReflashBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "reflash" broadcast reloads from page one, just as becoming visible does.
			if (intent.getAction().equals("reflash")) {
					page = 1;
					getData();
			}
		}
	}

	/**
	 * Arrays of different lengths give false. With equal lengths, ids are compared position by
	 * position, and each mismatch raises newDateNumber. An item without an id has its
	 * JSONException printed, and that position is skipped.
	 */
	public boolean isChanged(JSONArray array1, JSONArray array2) {
		boolean changed = false;

		if (array1.length() == array2.length()) {
			for (int i = 0; i < array1.length(); i++) {
				try {
					if (array1.getJSONObject(i).getString("id").equals(array2.getJSONObject(i).getString("id"))) {
							changed = false;
					} else {
						newDateNumber++;
						changed = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else {
			return changed;
		}
		return changed;
	}
}
