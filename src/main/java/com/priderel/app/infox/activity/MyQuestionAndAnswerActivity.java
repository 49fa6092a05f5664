/*
 * Lists the logged-in user's own questions from "me/issue" in a pull-to-refresh list, one page at
 * a time. initView attaches an adapter over an empty array, sets a text empty view and loads page
 * 1. A pull down resets page and time before reloading, and a pull up asks for the next page.
 * getdata's callbacks then either replace the rows or append them. page and time are shared by the
 * listeners and the callbacks, and every outcome, including the not-logged-in and offline ones,
 * ends by calling onRefreshComplete.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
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
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.MyAskAndAnswerAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.CheckNetWork;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 我的问答界面
 *
 */
public class MyQuestionAndAnswerActivity extends BaseActivity {
	private PullToRefreshListView questionListview;
	private ActivityTitle title;
	private TextView emptyview;
  	private MyAskAndAnswerAdapter  adapter;
	private String titleName;
	/**
	 * page counts from 1. time stays 0 until a successful response arrives, and while it is 0
	 * no "time" parameter is sent.
	 */
	int page = 1;
	long time = 0;
	/**
	 * Holds the same rows as the adapter: it is replaced by the page-1 result and joined with each
	 * later page, while the adapter gets the same arrays through setData and appendData.
	 */
	JSONArray jsonArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_mycollection);
		titleName = getIntent().getStringExtra("title");
		initView();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.mActivityTitle);
		title.setTitle(titleName);
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);
		questionListview = (PullToRefreshListView) findViewById(R.id.minelistView);
		// Starting from an empty array lets the list and adapter be attached before any response
		// has arrived.
		jsonArray = new JSONArray();
		adapter = new MyAskAndAnswerAdapter(this,jsonArray);
		questionListview.setAdapter(adapter);
		// The empty view's text reports the current state: "加载中..." while loading, then the
		// empty-list, not-logged-in or load-failed message set in getdata.
		emptyview = new TextView(MyQuestionAndAnswerActivity.this);
		emptyview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		emptyview.setText("加载中...");
		emptyview.setGravity(Gravity.CENTER);
		emptyview.setVisibility(View.GONE);
		questionListview.setEmptyView(emptyview);
		// The first load runs before the refresh listener is attached, and it goes through the
		// same login check as later loads.
		getdata();
		questionListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				if (CheckNetWork.isConnected(MyQuestionAndAnswerActivity.this)) {
					emptyview.setText("加载中...");
					// Clearing time makes getdata leave the "time" parameter out, so page 1 is
					// fetched fresh and not relative to the previous response.
					page=1;
					time=0;
					getdata();
				} else {
					ToastKit.showShort(MyQuestionAndAnswerActivity.this,"请连接网络");
					questionListview.onRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if (CheckNetWork.isConnected(MyQuestionAndAnswerActivity.this)) {
					// The page is raised before the request. The callbacks lower it again when
					// that page comes back empty or fails, so the next pull up asks for the same
					// page.
					page++;
					getdata();
				} else {
					ToastKit.showShort(MyQuestionAndAnswerActivity.this,"请连接网络");
					questionListview.onRefreshComplete();
				}
			}

		});
	};
	private void getdata() {
		ApiParam apiParam = ApiParam.create().addParam("page",page);
		if (time!=0){
			apiParam.addParam("time", time);
		}
		// With no stored user id, no request is sent. The empty view says so and the refresh
		// spinner is stopped.
		if (TextUtils.isEmpty(SharedPreferencesKit.getString(this,"user.id"))){
			emptyview.setText("您尚未登录");
			questionListview.onRefreshComplete();
			return;
		}
		Api.get("me/issue", apiParam, new ApiCallback(this, true) {
			@Override
			public void handleSuccess(ApiResult result) {
				// Only code 100 counts as success. Any other code falls to the else branch and is
				// handled like a failed request.
				if (result.getCode()== 100){
					// time is taken from every code-100 response, even an empty one, and is sent
					// with later pages.
					time = result.getTime();
					if(page == 1) {
						// On an empty first page only the text changes. The adapter is still given
						// this result, so rows from an earlier load are replaced.
						if (result.getDatas()==null||result.getDatas().length()<=0) {
							emptyview.setText("问题列表为空");
						}
						jsonArray = result.getDatas() ;
						adapter.setData(result.getDatas());
					}else{
						if (result.getDatas()!=null&&result.getDatas().length()>0) {
							try {
								// If joining throws, the error is logged and the adapter is not
								// appended; page keeps its increment.
								jsonArray = AppKit.joinJSONArray(jsonArray,result.getDatas());
								adapter.appendData(result.getDatas());
							} catch (JSONException e) {
								Log.e("Api", e.getMessage(), e);
							}
						}else{
							// Example: a pull up raises page from 2 to 3; if page 3 comes back
							// empty, page returns to 2 and the next pull up requests 3 again.
							page--;
						}
					}
				}else {
					emptyview.setText("加载失败，请稍后刷新");
					// A failed later page undoes the increment, as an empty one does.
					if (page > 1) {
						page--;
					}
				}
				questionListview.onRefreshComplete();
			}
			@Override
			public void handleFailure(Exception e, String msg) {
				questionListview.onRefreshComplete();
				emptyview.setText("加载失败，请稍后刷新");
				if (page > 1) {
					page--;
				}
			}
		}, this);
	}
}
