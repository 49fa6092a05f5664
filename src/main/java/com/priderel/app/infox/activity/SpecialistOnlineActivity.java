/*
 * Fetches recommended specialists from "specialist/recommend" and shows them in a pull-to-refresh
 * list. It swaps between that list and a single status text view. The screen opens with the text
 * showing "正在加载" and the list hidden, then loads once. After that, a pull in either direction
 * repeats the same request when online. Every path ends with onRefreshComplete, so the refresh
 * indicator is released whether the request succeeds, fails, returns nothing or is skipped
 * offline.
 */
package com.priderel.app.infox.activity;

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
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.SpecialistOnlineListViewAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.CheckNetWork;

import org.json.JSONArray;

/**
 * 专家在线
 *
 */
public class SpecialistOnlineActivity extends BaseActivity {
	private ActivityTitle title;
	/**
	 * Holds the last non-empty array received; it is set only on a successful answer that has
	 * data.
	 */
	private JSONArray array;
	SpecialistOnlineListViewAdapter adapter;
	PullToRefreshListView mRefreshListView;
	TextView emptyView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_specialist_online);
		initView();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.SpecialistOnlineActivityTitle);
		title.setTitle("专家在线");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);
		
		emptyView=(TextView) findViewById(R.id.emptyView);
		// Until a request answers, the status text is shown in place of the list; only one of the
		// two is visible at a time.
		emptyView.setText("正在加载");
		emptyView.setVisibility(View.VISIBLE);
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		mRefreshListView.setVisibility(View.GONE);
		adapter=new SpecialistOnlineListViewAdapter(this);
		mRefreshListView.setAdapter(adapter);
		
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When offline no request is made, so the refresh is completed here.
				if(CheckNetWork.isConnected(SpecialistOnlineActivity.this)){
					loadData();
				}else {
					ToastKit.showShort(SpecialistOnlineActivity.this, "请连接网络");
					mRefreshListView.onRefreshComplete();
				}
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(CheckNetWork.isConnected(SpecialistOnlineActivity.this)){
					loadData();
				}else {
					ToastKit.showShort(SpecialistOnlineActivity.this, "请连接网络");
					mRefreshListView.onRefreshComplete();
				}
			}
		});
		// The first load runs as soon as the listeners are set, without the network check the pull
		// handlers make.
		loadData();
		//设置 一单击事件
		mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

	}
	
	//网络请求
		public void loadData() { 
			// ApiParam.Empty means the request carries no parameters.
			Api.get("specialist/recommend", ApiParam.Empty,new ApiCallback(this,true){

				@Override
				public void handleFailure(Exception e, String msg) {
					emptyView.setText("没有专家在线");
					emptyView.setVisibility(View.VISIBLE);
					mRefreshListView.setVisibility(View.GONE);
					mRefreshListView.onRefreshComplete();
				}

				@Override
				public void handleSuccess(ApiResult result) {
					// A null or zero-length array is handled like a failure: the "没有专家在线" text
					// replaces the list, and whatever the adapter held before stays in it, hidden.
					if (result.getDatas() == null || result.getDatas().length() == 0) {
						 emptyView.setText("没有专家在线");
						 emptyView.setVisibility(View.VISIBLE);
						 mRefreshListView.setVisibility(View.GONE);
						 
					 } else {
						 array = result.getDatas();
		                 emptyView.setVisibility(View.GONE);
		                 mRefreshListView.setVisibility(View.VISIBLE);
		                 adapter.setDatas(result.getDatas());
					 }
					/* 停止刷新 */
		             mRefreshListView.onRefreshComplete();
					
				}
				
			},SpecialistOnlineActivity.this);
		}
}
