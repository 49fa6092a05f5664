/*
 * Lets the user report an item, identified by the "newsId" and "newType" intent extras. It loads
 * reasons from "inform_cause_list.json" into a ReportReasonAdapter that shares the isSelect map.
 * On commit it reads the chosen reason from the static reason field, which this class only clears
 * and reads. It then posts "inform" with id, type, cause and an optional memo, and closes on
 * success. With no reason chosen, it shows a toast instead of posting.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ReportReasonAdapter;

import java.util.HashMap;

public class ReportActivity extends BaseActivity {

	private ListView reasonList;

	private EditText descriptionView;
	private TextView commit;
	private String chooseItem;
	private String newsId;
	private String newType;
	/**
	 * Static, so a value survives across screens; initView clears it and the commit listener reads
	 * it.
	 */
	public static String reason;
	/**
	 * Created anew in every initView and handed to the adapter when the reason list arrives.
	 */
	HashMap<Integer, Boolean> isSelect; // 用来记录用户选择

	private ReportReasonAdapter adapter;

	private int prePosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_report);

		newsId = getIntent().getStringExtra("newsId");
		newType = getIntent().getStringExtra("newType");
		// initView must come first, because the initData callback uses reasonList and the isSelect
		// map that it creates.
		initView();
		initData();
	}

	private void initData() {
		Api.data("inform_cause_list.json", new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {

				// An empty or absent list leaves the ListView without an adapter, so no reason can
				// be shown.
				if (result.getDatas() != null && result.getDatas().length() != 0) {
					adapter = new ReportReasonAdapter(ReportActivity.this, result.getDatas(), isSelect);
					reasonList.setAdapter(adapter);
				}

			}

			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, this);

	}

	private void initView() {
		commit = (TextView) findViewById(R.id.reportCommit);
		reasonList = (ListView) findViewById(R.id.reportContentListview);
		descriptionView = (EditText) findViewById(R.id.descriptionView);
		if (null != isSelect) {
			isSelect = null;
		}
		isSelect = new HashMap<Integer, Boolean>();
		reason = null; // a reason chosen on an earlier report screen is not this one's
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ApiParam param = ApiParam.create();
				param.addParam("id", newsId);
				param.addParam("type", newType);
				// Without a non-empty reason nothing is posted; the description is optional, so "
				// spam  " is sent as "spam" and an all-blank one is left out.
				if (!TextUtils.isEmpty(reason)) {
					param.addParam("cause", reason);
					if ((!TextUtils.isEmpty(descriptionView.getText()
							.toString().trim()))) {
						param.addParam("memo", descriptionView.getText()
								.toString().trim());
					}
					Api.post("inform", param, new ApiCallback(ReportActivity.this) {
						@Override
						public void handleSuccess(ApiResult result) {
							// Closes the report screen once the post succeeds.
							finish();
						}

						@Override
						public void handleFailure(Exception e, String msg) {
						}
					}, ReportActivity.this);
				} else {
					Toast.makeText(ReportActivity.this, "举报原因不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
