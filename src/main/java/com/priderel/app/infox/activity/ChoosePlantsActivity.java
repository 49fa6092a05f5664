/*
 * Shows the list of plants, loaded from plant_list.json through Api.data, in a ListView backed by
 * ChoosePlantsAdapter; the right-hand title text closes the screen. The data is fetched only when
 * CheckNetWork reports a connection, and otherwise the list is left without an adapter.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ChoosePlantsAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.CheckNetWork;

import java.util.ArrayList;

public class ChoosePlantsActivity extends BaseActivity {
	private ActivityTitle title;
	private ListView lisView;
	/**
	 * Public static, so the contents outlive any one instance of the activity and can be reached
	 * from other classes.
	 */
	public static ArrayList<String> names = new ArrayList<String>();
	public static ArrayList<String> listId = new ArrayList<String>();
	private ChoosePlantsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_chooseplants);
		initView();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.choosePlantTitle);
		title.setTitle("关注作物");
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		title.setRightTextViewText("完成");
		lisView = (ListView) findViewById(R.id.choosePlantListview);
		initData();
		// The adapter may still be null here; handleSuccess sets it on the list again once it
		// exists.
		lisView.setAdapter(adapter);
		title.rightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		if (CheckNetWork.isConnected(this)) {
			Api.data("plant_list.json", new ApiCallback(this, true) {

				@Override
				public void handleSuccess(ApiResult result) {

					// The adapter is built only once; a later success keeps the first adapter and
					// its data and just refreshes the list.
					if (adapter == null) {
						adapter = new ChoosePlantsAdapter(
								ChoosePlantsActivity.this, result.getDatas());
					}
					lisView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void handleFailure(Exception e, String msg) {
				}
			}, ChoosePlantsActivity.this);
		}
	}

}
