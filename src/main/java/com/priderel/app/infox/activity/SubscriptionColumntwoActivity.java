/*
 * Shows a paged list of recommended enterprise accounts from "channel/subscribes" with type
 * "recommendE", and forwards the user along the "setpList" chain of setup screens. The right title
 * text opens the screen named by the list's head and hands over the remainder. With an empty list
 * it opens MainActivity and finishes this screen. The page field is shared by the pull listeners
 * and getdata's callbacks: pull down sets it to 1 to replace rows, pull up raises it to append,
 * and failed or empty later pages step it back.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.SelecColumnListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import java.util.ArrayList;

public class SubscriptionColumntwoActivity extends BaseActivity {

	SelecColumnListAdapter adapter;
	TextView emptyView;
	PullToRefreshListView pullToRefresh;
	/**
	 * Page requested next, starting at 1; it returns to its previous value when a later page
	 * yields nothing or fails.
	 */
	int page = 1;
	private ActivityTitle title;
    ArrayList<String> list;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_subscription);
		 list = new ArrayList<String>();
         list = getIntent().getStringArrayListExtra("setpList");
         
		title = (ActivityTitle) findViewById(R.id.id_sub_title);
        title.setTitle("企业号");
        title.setViewVersible(title.titleBack,title.rightText);
 		title.setViewGone(title.titleMsg, title.titleRefresh);
 		title.setRightTextViewText("继续");
 		title.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // No remaining steps sends the user to MainActivity and removes this screen from
                // the back stack.
                if (list.size() != 0) {
                    // The head chooses the next screen. For ["columnist", "tag"] this opens
                    // SubscriptionColumnActivity with ["tag"]. A value outside the three cases
                    // leaves intent null.
                    switch (list.get(0)) {                    
                        case "enterprise":
                            // "enterprise" reopens this screen, so the same class can serve more
                            // than one step.
                            intent = new Intent(SubscriptionColumntwoActivity.this, SubscriptionColumntwoActivity.class);
                            break;
                        case "columnist":
                            intent = new Intent(SubscriptionColumntwoActivity.this, SubscriptionColumnActivity.class);
                            break;
                        case "tag":
                            intent = new Intent(SubscriptionColumntwoActivity.this, LableBindingActivity.class);
                            break;
                    }
                    if (list.size() >= 1) {
                        // Removing the head from a copy passes on only the remaining steps and
                        // keeps this screen's list whole for another press.
                        ArrayList<String> rest = new ArrayList<String>(list);
                        rest.remove(0);
                        intent.putStringArrayListExtra("setpList", rest);
                    } else {
                 
                        intent = new Intent(SubscriptionColumntwoActivity.this, MainActivity.class);

                    }
                    // This screen stays open beneath the next one, keeping its list for a later
                    // press.
                    startActivity(intent);
                } else{
                	Intent mainIntent = new Intent(SubscriptionColumntwoActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    SubscriptionColumntwoActivity.this.finish();
                }
            }
        });
		inint();
	}

	private void inint() {
		// Loading text is shown and the list hidden until the first page with rows arrives.
		emptyView = (TextView) findViewById(R.id.emptyView);
		emptyView.setText("加载中...");
		emptyView.setVisibility(View.VISIBLE);
		adapter = new SelecColumnListAdapter(this);
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		pullToRefresh.setVisibility(View.GONE);
		pullToRefresh.setAdapter(adapter);
		pullToRefresh
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						// Page 1 makes the callback call setDatas, dropping earlier rows.
						page = 1;
						getdata();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						// Speculative increment, reverted in the callbacks when nothing is
						// appended.
						page++;
						getdata();
					}

				});
		getdata();
	}

	private void getdata() {
		// Same request as the columns screen except for type "recommendE"; page is read when the
		// call is made.
		Api.get(
				"channel/subscribes",
				ApiParam.create().addParam("cid", "cid")
						.addParam("page", page)
						.addParam("type", "recommendE")
						, new ApiCallback(this, true) {
					@Override
					public void handleSuccess(ApiResult response) {
	
						// Only code 100 is taken as success. Other codes show the empty text on
						// page 1 and otherwise leave both rows and page as they were.
						if (response.getCode() == 100) {
							if (response.getDatas() != null && response.getDatas().length() > 0) {
								emptyView.setVisibility(View.GONE);
								pullToRefresh.setVisibility(View.VISIBLE);
								if (page == 1) {
									adapter.setDatas(response.getDatas());
								} else {
									adapter.appendDatas(response.getDatas());
								}
							} else {

								if (page == 1) {
									emptyView.setText("暂无数据");
									emptyView.setVisibility(View.VISIBLE);
									pullToRefresh.setVisibility(View.GONE);
								} else {
									// For example, an empty page 2 sets page back to 1, so the
									// next pull up retries page 2.
									page--;
								}

							}
						} else {

							if (page == 1) {
								emptyView.setText("暂无数据");
								emptyView.setVisibility(View.VISIBLE);
								pullToRefresh.setVisibility(View.GONE);
							}
							
						}
						// Ends the pull animation on every success path.
						pullToRefresh.onRefreshComplete();
					}

					@Override
					public void handleFailure(Exception e, String message) {
						
						if (page == 1) {
							emptyView.setText("暂无数据");
							emptyView.setVisibility(View.VISIBLE);
							pullToRefresh.setVisibility(View.GONE);
						} else {
							page--;
						}
						pullToRefresh.onRefreshComplete();
					}
				}, this);
	}

}
