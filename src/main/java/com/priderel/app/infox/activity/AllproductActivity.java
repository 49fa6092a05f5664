/*
 * Shows a paged product list for the category id `cid` passed in the intent, fetched from
 * "enterprise/products". Pulling down reloads page 1 and replaces the list; pulling up requests
 * the next page and appends it. jsonArray mirrors the adapter's contents so a tapped row can be
 * mapped back to its product id. `page` and `time` are shared between the refresh listener and the
 * request callback; `time` is the server timestamp from the last success, sent with later requests
 * and reset on pull-down.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ProductAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.CheckNetWork;

import org.json.JSONArray;
import org.json.JSONException;

public class AllproductActivity extends BaseActivity {
	PullToRefreshListView listview;
	ProductAdapter adapter;
	private TextView emptyview;
	private JSONArray jsonArray;
	private ActivityTitle title;
	/**
	 * 1-based page number. It is incremented before a pull-up request and decremented when that
	 * page comes back empty or fails, so the next pull-up asks for the same page again.
	 */
	int page = 1;
	/**
	 * 0 means "no timestamp yet", and then no time parameter is sent.
	 */
	long time = 0;
	String cid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_allproduct);

		title = (ActivityTitle) findViewById(R.id.infox_product);
		title.setTitle("全部产品");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleSetting, title.titleRefresh,
				title.titleOther, title.rightLayout, title.titleMsg);
		
		getintentdata();
		getdata();
		listview = (PullToRefreshListView) findViewById(R.id.id_product_listview);
		// jsonArray is still null here; handleSuccess fills it and the adapter together.
		adapter = new ProductAdapter(this, jsonArray);
		listview.setAdapter(adapter);
		emptyview = new TextView(this);
		emptyview.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		emptyview.setText("加载中...");
		emptyview.setGravity(Gravity.CENTER);
		emptyview.setVisibility(View.GONE);
		listview.setEmptyView(emptyview);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (CheckNetWork.isConnected(AllproductActivity.this)) {
					page = 1;
					time = 0;
					getdata();
				} else {
					ToastKit.showShort(AllproductActivity.this, "请连接网络");
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (CheckNetWork.isConnected(AllproductActivity.this)) {
					page++;
					getdata();
				} else {
					ToastKit.showShort(AllproductActivity.this, "请连接网络");
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(AllproductActivity.this,
						ProductInforActivity.class);
		
				try {
					// The pull-to-refresh list counts its header row as position 0, so position 1
					// maps to jsonArray index 0.
					intent.putExtra("id", jsonArray.getJSONObject(position - 1)
							.getString("id"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	private void getintentdata() {

		cid = getIntent().getStringExtra("cid");

	}

	private void getdata() {

		ApiParam params = ApiParam.create().addParam("cid",cid).addParam("page", page);

		if (time != 0) {
			params.addParam("time", time);
		}

		Api.get("enterprise/products", params, new ApiCallback(this, true) {

			@Override
			public void handleSuccess(ApiResult result) {
				// Only code 100 counts as success. Any other code shows the failure text and rolls
				// back a later page.
				if (result.getCode() == 100) {
					time = result.getTime();
					// Page 1 replaces both jsonArray and the adapter data, and an empty page 1
					// shows the "no products" text.
					if (page == 1) {
						if (result.getDatas() == null
								|| result.getDatas().length() <= 0) {
							emptyview.setText("暂时没有产品");
						}
						jsonArray = result.getDatas();
						adapter.setData(result.getDatas());
					} else {
						if (result.getDatas() != null
								&& result.getDatas().length() > 0) {
							try {
								// jsonArray and the adapter are appended together so item
								// positions stay aligned.
								jsonArray = AppKit.joinJSONArray(jsonArray,
										result.getDatas());
								adapter.appendData(result.getDatas());
							} catch (JSONException e) {
								Log.e("Api", e.getMessage(), e);
							}
						} else {

							// Example: the pull-up asked for page 3 and got nothing, so page goes
							// back to 2 and the next pull-up requests 3 again.
							page--;
						}
					}
					listview.onRefreshComplete();
				} else {
					emptyview.setText("加载失败，请稍后重试");
					// A refused later page undoes the pull-up increment, as an empty one does.
					if (page > 1) {
						page--;
					}
					listview.onRefreshComplete();
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				listview.onRefreshComplete();
				Log.e("NJ-new", "failed");
				emptyview.setText("加载失败，请稍后重试");
				if (page > 1) {
					page--;
				}

				listview.onRefreshComplete();
			}

		}, this);

	}

}
