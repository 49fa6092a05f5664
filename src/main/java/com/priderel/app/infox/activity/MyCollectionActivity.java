/*
 * Lists the user's favourites from "me/favorites" with pull-to-refresh paging: pulling down
 * reloads page 1, pulling up asks for the next page. Page 1 replaces both the adapter and array,
 * while later pages are appended to both. array mirrors the adapter's rows so item clicks can read
 * each row's id and type. An empty first page shows the noCollection text instead of the list.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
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
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.MyCollectionAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 我的收藏页面
 */
public class MyCollectionActivity extends BaseActivity {

	private PullToRefreshListView collectionListview;
	/**
	 * Mirrors the rows shown by the adapter; click handling indexes into it.
	 */
	private JSONArray array;
	private MyCollectionAdapter adapter;
	private ActivityTitle title;
	private TextView noCollection;
	/**
	 * 1-based page of the last request; pull-down resets it and pull-up advances it before
	 * loading.
	 */
	int page = 1;
	long time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_mycollection);
		initView();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.mActivityTitle);
		title.setTitle("我收藏的");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);

		collectionListview = (PullToRefreshListView) findViewById(R.id.minelistView);
		noCollection = (TextView) findViewById(R.id.noCollection);
		// First load runs here, before the refresh listener is attached.
		initData();
		// 刷新列表
		collectionListview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page = 1;
						initData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page++;
						initData();
					}
				});

		// 点击具体item跳转页面方法
		collectionListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				try {
					// Positions are shifted down by one to index array, so tapping position 1
					// reads element 0.
					String itemid = array.getJSONObject(position - 1).getString(
							"id");
					int type = array.getJSONObject(position - 1).getInt("type");

					// Types 1, 2 and 3 all open InformationalContentActivity with "newsId"; any
					// other type does nothing.
					switch (type) {
					case 1:

						Intent videoIntent = new Intent(MyCollectionActivity.this,
								InformationalContentActivity.class);

						videoIntent.putExtra("newsId", itemid);
						startActivity(videoIntent);
						break;

					case 2:
						Intent mAudioIntent = new Intent(MyCollectionActivity.this,
								InformationalContentActivity.class);
						mAudioIntent.putExtra("newsId", itemid);
						startActivity(mAudioIntent);
						break;

					case 3:
						Intent newsIntent = new Intent(MyCollectionActivity.this,
								InformationalContentActivity.class);
						newsIntent.putExtra("newsId", itemid);
						startActivity(newsIntent);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void initData() {
		ApiParam param = ApiParam.create();
		param.addParam("page", page);
		// Only requests from page 2 on carry the "time" parameter.
		if (page >= 2) {
			param.addParam("time", 0);
		}

		Api.get("me/favorites", param, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				// A null or empty "datas" counts as no data.
				if (result.getDatas() != null && result.getDatas().length() != 0) {
					noCollection.setVisibility(View.GONE);
					collectionListview.setVisibility(View.VISIBLE);
					if (page == 1) {

						// Page 1 replaces array and builds a new adapter, dropping rows from
						// earlier pages.
						array = result.getDatas();
						adapter = new MyCollectionAdapter(
								MyCollectionActivity.this, result.getDatas());
						collectionListview.setAdapter(adapter);
					} else {
						try {
							// Joined so click positions also cover rows appended from later pages.
							array = AppKit.joinJSONArray(array,
									result.getDatas());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.appendData(result.getDatas());
					}
					time = result.getTime();
				} else if (page == 1) {
					noCollection.setVisibility(View.VISIBLE);
					collectionListview.setVisibility(View.GONE);
				} else {
					// An empty later page steps page back, so page 3 returning nothing leaves page
					// at 2 and the next pull-up asks for 3 again.
					page--;
					ToastKit.showShort(MyCollectionActivity.this, "数据加载完毕");
				}
				// Called on every success path so the refresh spinner always stops.
				collectionListview.onRefreshComplete();
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// The list and page counter are left as they were.
				collectionListview.onRefreshComplete();
			}
		}, this);
	}
}
