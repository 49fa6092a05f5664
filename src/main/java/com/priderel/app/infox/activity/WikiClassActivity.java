/*
 * Lists the sub-entries of one wiki node. The node id comes from the intent extra "id", and
 * initView sets the title bar and attaches an empty WikiClassListAdapter. loadData then requests
 * "wiki/subs" for that id and hands the returned array to the adapter.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.WikiClassListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

public class WikiClassActivity extends BaseActivity {

	final String TAG = "WikiClassActivity";
	ActivityTitle title;

	ListView listView;
	WikiClassListAdapter adapter;

	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_wiki_class);

		id = getIntent().getStringExtra("id");

		initView();
		// Runs after initView because the callback uses the adapter created there.
		loadData();
	}

	public void initView() {
		title = (ActivityTitle) findViewById(R.id.activityTitle);
		title.setTitle("百科内容");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightText);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new WikiClassListAdapter(this);
		listView.setAdapter(adapter);

	}

	public void loadData() {
		Api.get("wiki/subs", ApiParam.create().addParam("id", id),
				new ApiCallback(this, true) {
					@Override
					public void handleSuccess(ApiResult result) {
						// Each success replaces the adapter's whole data set; nothing is paged
						// here.
						adapter.setDatas(result.getDatas());
						adapter.notifyDataSetChanged();
					}

					@Override
					public void handleFailure(Exception e, String msg) {
						// A failure is only logged, and the list stays as it was.
						Log.e("Api", e.getMessage(), e);
					}
				}, this);
	}

}
