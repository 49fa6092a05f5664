/*
 * Shows paged results of a keyword search against the "search" API in a pull-to-refresh list, and
 * opens a detail screen for a tapped result. initView wires the views and listeners and starts the
 * first load when a network is available. Pulling down reloads page 1, and pulling up asks for the
 * next page. load and its callback share the page and time fields with the listeners. The callback
 * keeps array in step with the adapter so that item clicks can look up the tapped row's JSON, and
 * it steps page back when a later page comes back empty.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.priderel.app.infox.adapter.SearchResultListAdapter;
import com.priderel.app.infox.tools.CheckNetWork;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {
	SearchResultListAdapter adapter;
	PullToRefreshListView mRefreshListView;
	TextView tvNoResult;
	/**
	 * Rows currently shown, as returned by the adapter's set or append. Item clicks index into it,
	 * so it stays null until the first non-empty response.
	 */
	JSONArray array;
	/**
	 * Page number of the latest request. It starts at 1, pull-up raises it, and it is lowered
	 * again when a later page is empty or a request fails.
	 */
	int page = 1;
	/**
	 * Server time from the last non-empty response. A value of -1 means none, and load then leaves
	 * the time parameter out.
	 */
	long time = -1;
	EditText etKeyword;
	final static String TAG = "SearchActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_search_result);
		initView();
	}

	public void initView() {
		tvNoResult = (TextView) findViewById(R.id.noresult);
		adapter = new SearchResultListAdapter(this);
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		etKeyword = (EditText) findViewById(R.id.etKeyword);
		// Prefills the keyword from the launching intent's "key" extra. load reads the field's
		// current text, so edits take effect on the next refresh.
		etKeyword.setText(getIntent().getStringExtra("key"));
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRefreshListView.setAdapter(adapter);
		mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The click position runs one ahead of the array index, hence position - 1.
					// For example, the first result row arrives as position 1 and reads array
					// index 0.
					JSONObject json = array.getJSONObject(position - 1);
					String type = json.getString("type");
					Intent intent = null;
					// Types 1, 2 and 3 all open InformationalContentActivity with a newsId. Type 4
					// opens QuestionContentActivity with id, title, image and time, and type 5
					// opens BusinessOpportunityActivity. A missing key in the row's JSON throws
					// and is only logged, so nothing opens.
					if ("1".equalsIgnoreCase(type)) {
						intent = new Intent(SearchResultActivity.this,
								InformationalContentActivity.class);
						intent.putExtra("newsId", json.getString("id"));
					} else if ("2".equalsIgnoreCase(type)) {
						intent = new Intent(SearchResultActivity.this,
								InformationalContentActivity.class);
						intent.putExtra("newsId", json.getString("id"));
					} else if ("3".equalsIgnoreCase(type)) {
						intent = new Intent(SearchResultActivity.this,
								InformationalContentActivity.class);
						intent.putExtra("newsId", json.getString("id"));
					} else if ("4".equalsIgnoreCase(type)) {
						intent = new Intent(SearchResultActivity.this,
								QuestionContentActivity.class);
						intent.putExtra("id", json.getString("id"));
						intent.putExtra("title", json.getString("title"));
						intent.putExtra("image", json.getString("image"));
						intent.putExtra("time", json.getLong("time"));
					} else if ("5".equalsIgnoreCase(type)) {
						intent = new Intent(SearchResultActivity.this,
								BusinessOpportunityActivity.class);
						intent.putExtra("id", json.getString("id"));
					}
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts from page 1 and clears time, so the request is sent without
				// a time parameter.
				if (CheckNetWork.isConnected(SearchResultActivity.this)) {
					page = 1;
					time = -1;
					load();
				} else {
					ToastKit.showShort(SearchResultActivity.this,
							"\u8bf7\u8fde\u63a5\u7f51\u7edc");
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (CheckNetWork.isConnected(SearchResultActivity.this)) {
					// Pull-up asks for the following page. For example, after page 1 it requests
					// page 2, carrying the time from the previous response.
					page++;
					load();
				} else {
					ToastKit.showShort(SearchResultActivity.this,
							"\u8bf7\u8fde\u63a5\u7f51\u7edc");
				}
			}
		});
		if (CheckNetWork.isConnected(SearchResultActivity.this)) {
			page = 1;
			time = -1;
			load();
		} else {
			ToastKit.showShort(SearchResultActivity.this,
					"\u8bf7\u8fde\u63a5\u7f51\u7edc");
		}
	}

	void load() {
		ApiParam param = ApiParam.create();
		param.addParam("key", etKeyword.getEditableText().toString());
		param.addParam("page", page);
		// Only a time taken from an earlier non-empty response is sent. The -1 reset before a
		// first-page load keeps it out.
		if (time >= 0) {
			param.addParam("time", time);
		}
		Api.get("search", param, new ApiCallback(SearchResultActivity.this, true) {

			@Override
			public void handleSuccess(ApiResult result) {
				// An empty first page means no results at all, so the no-result text replaces the
				// list. An empty later page keeps the list and steps page back, so a further
				// pull-up asks for the same page again; for example, an empty page 3 leaves page
				// at 2.
				if (result.getDatas() == null || result.getDatas().length() == 0) {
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
					// Later pages are appended to the existing rows, and page 1 replaces them.
					// Either way array is refreshed from the adapter, so item clicks match what is
					// shown.
					if (page > 1) {
						array = adapter.append(result.getDatas());
					} else {
						array = adapter.set(result.getDatas());
					}
					adapter.notifyDataSetChanged();
				}
				// Ends the pull-to-refresh animation after either branch, so the list accepts
				// another pull.
				mRefreshListView.onRefreshComplete();
			}

			@Override
			public void handleFailure(Exception ex, String reason) {
				// Undoes the page increment so that a retry asks for the same page.
				page--;
				mRefreshListView.onRefreshComplete();
			}
		}, SearchResultActivity.this);
	}

}
