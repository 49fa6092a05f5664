/*
 * Shows today's ranking in two tabs, company ("1") and expert ("2"), loaded page by page from
 * "rankinglist". Choosing a tab resets page, installs a fresh adapter and array, and loads page 1.
 * Pulling up increments page and loads the next page. Each request remembers the tab that was
 * active when it was sent, and its callbacks compare that with state before touching page or the
 * list.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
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
import com.priderel.app.infox.adapter.RankingTodayAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingTodayActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private ActivityTitle title;
	private PullToRefreshListView rankingListview;
	private RankingTodayAdapter adapter;
	private TextView noData;
	private int page = 1;
	private RadioButton companyRanking, expertRanking;
	
	private JSONArray array;// 记录上次添加的数据
	private JSONArray moreArray;
	/**
	 * Server time from the latest non-empty response, sent as "time" with every request for page 2
	 * or later.
	 */
	private long mTime;
	private String state = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_rankingtoday);
		inint();
	}

	private void inint() {
		title = (ActivityTitle) findViewById(R.id.rankingTodayActivityTitle);
		title.setTitle("今日排行");
		title.setViewGone(title.rightLayout,title.titleRefresh,title.titleMsg);
		title.setViewVersible(title.titleBack);
		noData = (TextView) findViewById(R.id.noRankingData);
		rankingListview=(PullToRefreshListView) findViewById(R.id.id_ranking_listview);
		companyRanking=(RadioButton) findViewById(R.id.id_qy);
		expertRanking=(RadioButton) findViewById(R.id.id_zj);
		expertRanking.setOnCheckedChangeListener(this);
		companyRanking.setOnCheckedChangeListener(this);
   
		// This runs before any adapter exists. When setChecked below changes the button to
		// checked, onCheckedChanged fires, builds the adapter and requests page 1 again.
		initData();
		companyRanking.setChecked(true);
		rankingListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// page is advanced before the request is sent; the callbacks move it back when
				// that page comes back empty or fails.
				page++;
				initData();
			}
		});

		
	}

	private void initData() {
		// An answer that comes after the other ranking was chosen is dropped.
		final String mState = state;
		ApiParam param = ApiParam.create();
		// The first page sends no time; later pages add the time returned with the previous
		// non-empty response.
		param.addParam("page", page);
		if (page >= 2) {
			param.addParam("time", mTime);
		} 
		param.addParam("type", state);
		Api.get("rankinglist", param, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (!mState.equals(state)) {
					return;
				}
				if (result.getDatas() == null || result.getDatas().length() == 0) {
					// An empty first page shows the no-data text. An empty later page means the
					// end was reached, so page is stepped back and a "data finished loading" toast
					// is shown.
					if (page == 1) {
						noData.setVisibility(View.VISIBLE);
						rankingListview.setVisibility(View.GONE);
					}else{
					page = page > 1 ? page - 1 : 1;
					ToastKit.showShort(
							RankingTodayActivity.this,
							"数据加载完毕");
					}
				}else{
					noData.setVisibility(View.GONE);
					rankingListview.setVisibility(View.VISIBLE);
					// Page 1 replaces both the array and the adapter data; later pages are
					// appended to both so that array matches the rows shown.
					if (page == 1) {
						array = result.getDatas();
						adapter.setData(result.getDatas());
					} else {
						moreArray = result.getDatas();
						try {
							array = AppKit.joinJSONArray(array, moreArray);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						adapter.appendData(moreArray);
					}
					mTime = result.getTime();
				}
				// Reached on every success for the current tab, which releases the pull-up
				// indicator.
				rankingListview.onRefreshComplete();
			}
			
			@Override
			public void handleFailure(Exception e, String message) {
				if (!mState.equals(state)) {
					return;
				}
				// A failed later page undoes the pull-up increment, as an empty one does.
				page = page > 1 ? page - 1 : 1;
				rankingListview.onRefreshComplete();
			}
		}, this);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean ischeck) {
		// page is reset even for the button being unchecked; only the newly checked button
		// triggers a load.
		page = 1;
		if(ischeck){
		switch (buttonView.getId()) {
		case R.id.id_qy:
			state="1";
			// A new array and adapter for each tab mean no rows from the other ranking are kept.
			array = new JSONArray();
			adapter = new RankingTodayAdapter(this, array);
			rankingListview.setAdapter(adapter);
			initData();
			break;
		case R.id.id_zj:
			state = "2";
			array = new JSONArray();
			adapter = new RankingTodayAdapter(this, array);
			rankingListview.setAdapter(adapter);
			initData();
			break;
		default:
			break;
		}
		}
		
	}

	
}
