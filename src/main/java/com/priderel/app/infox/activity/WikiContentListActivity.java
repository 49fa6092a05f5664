/*
 * Shows a paged, pull-to-refresh list of wiki entries for the id given in the intent. Two fields
 * carry the paging state: page, starting at 1, and time, which stays -1 until a non-empty response
 * supplies a value that later requests send back. Pulling down resets both and reloads, and
 * pulling up advances the page. loadData then replaces or appends the adapter data and always ends
 * the refresh animation.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.WikiContentListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.CheckNetWork;

public class WikiContentListActivity extends BaseActivity {

	final String TAG = "WikiContentListActivity";
	ActivityTitle title;

	PullToRefreshListView mRefreshListView;
	WikiContentListAdapter adapter;
	int page = 1;
	long time = -1;

	View tvNoResult;

	String id;// wiki_content id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_wiki_content);

		initView();
		loadData();
	}

	public void initView() {
		title = (ActivityTitle) findViewById(R.id.activityTitle);
		title.setTitle("内容列表");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightText);

		// Read here, before loadData runs from onCreate, so the first request carries it.
		id = getIntent().getStringExtra("id");

		tvNoResult = findViewById(R.id.noresult);

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		adapter = new WikiContentListAdapter(this);
		mRefreshListView.setAdapter(adapter);
		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (CheckNetWork.isConnected(WikiContentListActivity.this)) {
							page = 1;
							time = -1;
							loadData();
						} else {
							ToastKit.showShort(WikiContentListActivity.this, "请连接网络");
						}
					}

					// 上拉加载更多
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (CheckNetWork.isConnected(WikiContentListActivity.this)) {
							// The page is advanced before the request, and loadData's callbacks
							// step it back when nothing arrives.
							page++;
							loadData();
						} else {
							ToastKit.showShort(WikiContentListActivity.this, "请连接网络");
						}
					}
				});
	}

	public void loadData() {
		ApiParam param = ApiParam.create();
		param.addParam("id", id);
		param.addParam("page", page);
		// A negative time means none has been received yet, so the parameter is left out.
		if (time >= 0) {
			param.addParam("time", time);
		}
		Api.get("wiki/infos", param, new ApiCallback(this, true) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getDatas() == null
						|| result.getDatas().length() == 0) {
					// An empty first page swaps the list for the no-result view. An empty later
					// page undoes the increment: if page 3 is empty, page returns to 2 and the
					// next pull-up asks for 3 again.
					if (page == 1) {
						tvNoResult.setVisibility(View.VISIBLE);
						mRefreshListView.setVisibility(View.GONE);
					} else {
						tvNoResult.setVisibility(View.GONE);
						mRefreshListView.setVisibility(View.VISIBLE);
						page--;
					}
				} else {
					time = result.getTime();
					tvNoResult.setVisibility(View.GONE);
					mRefreshListView.setVisibility(View.VISIBLE);
					// Page 1 replaces the list, and later pages append to it.
					if (page > 1) {
						adapter.appendDatas(result.getDatas());
					} else {
						adapter.setDatas(result.getDatas());
					}
					adapter.notifyDataSetChanged();
				}
				// Called on every success path so the pull indicator stops.
				mRefreshListView.onRefreshComplete();
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// Failure also steps the page back. After a failed first load page becomes 0, so
				// the next pull-up asks for page 1 again and, since page is not above 1, replaces
				// the list.
				page--;
				mRefreshListView.onRefreshComplete();
			}
		}, this);
	}

}
