/*
 * Lists all subscriptions of the channel given by the "channelId" extra, paged from
 * "channel/subscribes" with type "all", and opens a detail screen for the tapped row. The array
 * field mirrors the adapter's rows in order, so a click position can be mapped back to its JSON
 * object. Page 1 is loaded from init, from every onResume, and whenever a "reflash" broadcast
 * arrives. The receiver is registered in init and unregistered in onDestroy.
 */
package com.priderel.app.infox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.SelecMyColumnListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

public class SubscriptionListActivity extends BaseActivity {

	private PullToRefreshListView SubscriptionList;
	private TextView emptyview;
	/**
	 * Every row loaded so far, in list order. It is replaced on page 1 and extended on later
	 * pages, and read by the click listener. It is null until the first reply with rows.
	 */
	private JSONArray array;
	private SelecMyColumnListAdapter adapter;
	private JSONArray moreArray;
	private String channelId;
	private ReflashBroadcast reflashBroadcast;
	private ActivityTitle title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_subscriptionlist);
		title = (ActivityTitle) findViewById(R.id.infox_SubscriptionListTitle);
		title.setTitle("订阅更多");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		channelId = getIntent().getStringExtra("channelId");
		init();
	}

	private void init() {
		reflashBroadcast = new ReflashBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("reflash");
		// This registration must be matched by the unregisterReceiver call in onDestroy.
		registerReceiver(reflashBroadcast, intentFilter);
		SubscriptionList = (PullToRefreshListView) findViewById(R.id.SubscriptionList);
		adapter = new SelecMyColumnListAdapter(this,array);
		SubscriptionList.setAdapter(adapter);
		SubscriptionList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				page = 1;
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				page++;
				getData();
			}

		});

		SubscriptionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The position is shifted by one to index array: a tap at position 1 reads
					// array[0].
					if(array.getJSONObject(position - 1).getString("type")
							.equals("Columnist")){
						Intent intent = new Intent(SubscriptionListActivity.this,
								ColumnNameActivity.class);
						intent.putExtra("cid", array.getJSONObject(position - 1).getString("id"));
						startActivity(intent);
					}
					else{
						Intent intent = new Intent(SubscriptionListActivity.this,
								CompanyPagesActivity.class);
						intent.putExtra("cid", array.getJSONObject(position - 1).getString("id"));
						startActivity(intent);
					}
				} catch (JSONException e) {
					// A row missing "type" or "id" is logged and the tap opens nothing.
					e.printStackTrace();
				}
				
			}
		});
		getData();
	}

	int page = 1;

	private void getData() {
		Api.get("channel/subscribes", ApiParam.create().addParam("cid", channelId).addParam("page", page)
				.addParam("type", "all"), new ApiCallback(this, true) {

			@Override
			public void handleSuccess(ApiResult response) {
				// Any non-empty data is used, whatever the response code.
				if (response.getDatas() != null && response.getDatas().length() != 0) {
					if (page == 1) {
						array = response.getDatas();
						adapter.setData(array);
					} else {
						moreArray = response.getDatas();
						try {
							// array is extended before the adapter gets only the new rows, so
							// indexes in both stay aligned.
							array = AppKit.joinJSONArray(array,moreArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.appendData(moreArray);
					}
				} else {
					if (page == 1) {
						// emptyview is never bound to a view in this screen
						if (emptyview != null) {
							emptyview.setText("暂无数据");
						}
					} else {
						// For example, an empty page 4 sets page back to 3; page never goes below
						// 1.
						page = page > 1 ? page - 1 : 1;
					}
				}
				SubscriptionList.onRefreshComplete();
			}

			@Override
			public void handleFailure(Exception e, String message) {
				// Failure logs the message and stops the spinner; page keeps its raised value.
				Log.e("subscription", message, e);
				SubscriptionList.onRefreshComplete();
			}
		}, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen reloads from page 1, dropping rows from later pages. onResume
		// also runs after onCreate, so the first showing requests page 1 from both init and here.
		page = 1;
		getData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(reflashBroadcast);
		super.onDestroy();
	}

	public class ReflashBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "reflash" broadcast reloads from page 1, the same as a pull down.
			if (intent.getAction().equals("reflash")) {
				page = 1;
				getData();
			}

		}

	}

}
