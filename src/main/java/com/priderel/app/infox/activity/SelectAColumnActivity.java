/*
 * Lists subscribable columns from the "channel/subscribes" API in a pull-to-refresh list, and
 * opens ColumnNameActivity for a tapped column. initData fetches the current page. Pull-down,
 * onResume and a "reflash" broadcast all reset to page 1 before calling it, while pull-up moves to
 * the next page. On success, page 1 builds a new adapter and array, and later pages are added to
 * both, so array mirrors the rows shown for click lookups. The broadcast receiver is registered in
 * initView and unregistered in onDestroy.
 */
package com.priderel.app.infox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.SelecMyColumnListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectAColumnActivity extends BaseActivity implements
		View.OnClickListener {

	private ActivityTitle title;
	private PullToRefreshListView subscriptionListview;
	private int page=1;
	/**
	 * All rows loaded so far across pages. The item click listener reads the tapped row's id from
	 * it.
	 */
	private JSONArray array;
	/**
	 * Rows from the most recent later page, held before they are combined into array.
	 */
	private JSONArray moreArray;
	private TextView noData;
	private ReflashBroadcast reflashBroadcast;
	private long time;
	private SelecMyColumnListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_selectcolumn);

		initView();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.selectAColumnActivityTitle);
		title.setTitle("精选专栏");
		// Hides everything on the title bar except the back control.
		title.setViewGone(title.titleMsg, title.titleOther, title.rightLayout,
				title.titleSearch);
		title.setViewVersible(title.titleBack);
		
		subscriptionListview = (PullToRefreshListView) findViewById(R.id.mySubscriptionlistView);
		noData = (TextView) findViewById(R.id.noData);

		reflashBroadcast = new ReflashBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("reflash");
		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregistering a receiver that was never registered throws.
		registerReceiver(reflashBroadcast, intentFilter);
		findViewById(R.id.subscriptionMore).setOnClickListener(this);
		
		initData();
		subscriptionListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ToastKit.showShort(SelectAColumnActivity.this, Const.UN_FINISH_ALERT);
			}
		});
		
		subscriptionListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				initData();
			}
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				initData();
			}
		});
		subscriptionListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(SelectAColumnActivity.this,ColumnNameActivity.class);
				try {
					// The click position runs one ahead of the array index, hence position-1. The
					// column's "id" goes to ColumnNameActivity as "cid", and a row without it only
					// prints the stack trace.
					intent.putExtra("cid", array.getJSONObject(position-1).getString("id"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground reloads from page 1, so the list is refreshed after coming
		// back from another screen.
		page=1;
		initData();
	}

	private void initData() {
		ApiParam param = ApiParam.create();
		param.addParam("cid", "cid");
		param.addParam("type", "c");
		param.addParam("page", page);
		Api.get("channel/subscribes",param, new ApiCallback(SelectAColumnActivity.this) {
					@Override
					public void handleSuccess(ApiResult result) {
						// An empty first page swaps in the noData text. An empty later page keeps
						// the list visible, and page stays where pull-up left it.
						if (result.getDatas() == null
								|| result.getDatas().length() == 0) {
							if (page == 1) {
								noData.setVisibility(View.VISIBLE);
								subscriptionListview.setVisibility(View.GONE);
							} else {
								noData.setVisibility(View.GONE);
								subscriptionListview.setVisibility(View.VISIBLE);
							}
						} else {
							noData.setVisibility(View.GONE);
							subscriptionListview.setVisibility(View.VISIBLE);
							// Page 1 replaces both array and the adapter with a new one built from
							// the response, discarding rows from earlier pages.
							if (page == 1) {
								array = result.getDatas();
								adapter=new SelecMyColumnListAdapter(SelectAColumnActivity.this,result.getDatas());
								subscriptionListview.setAdapter(adapter);
							} else {
								try {
									moreArray = result.getDatas();
									// array is combined with the new rows through
									// AppKit.joinJSONArray, while the adapter receives the same
									// rows through appendData, keeping the two in step for clicks.
									array = AppKit.joinJSONArray(array, moreArray);
									adapter.appendData(moreArray);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// Stops the refresh animation whether or not the response held rows.
						subscriptionListview.onRefreshComplete();
					}

					@Override
					public void handleFailure(Exception e, String reason) {
						// A failed later page undoes the pull-up increment, so the next pull-up asks
						// for it again.
						if (page > 1) {
							page--;
						}
						subscriptionListview.onRefreshComplete();
					}
				}, SelectAColumnActivity.this);
	}

	@Override
	public void onClick(View v) {
		// Only the subscriptionMore view is handled, and it shows Const.UN_FINISH_ALERT instead of
		// navigating.
		switch (v.getId()) {
		case R.id.subscriptionMore:
			ToastKit.showShort(SelectAColumnActivity.this, Const.UN_FINISH_ALERT);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in initView.
		unregisterReceiver(reflashBroadcast);
		super.onDestroy();
	}

	/**
	 * Reloads page 1 whenever a broadcast with action "reflash" arrives, which lets other screens
	 * refresh this list while the activity is alive.
	 */
	public class ReflashBroadcast extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("reflash")) {
				page = 1;
				initData();
			}
		}
	}
	

}
