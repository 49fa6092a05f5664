/*
 * Lists the user's chat groups. A single request asks for page 1 with size Integer.MAX_VALUE, so
 * that every group comes back at once, and either the list or a no-result layout is shown. The
 * create-group row sends users with no stored user.id to LoginActivity and everyone else to
 * LaunchGroupChatActivity.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.GroupAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

public class CircleGroupActivity extends BaseActivity{

	private ActivityTitle title;
	private ListView listview;
	private GroupAdapter adapter;
	private RelativeLayout rl_no_result;
	private  RelativeLayout rl_create_group_chat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_circlegroup);
		initView();
	}
	
	private void initView() {
		title=(ActivityTitle) findViewById(R.id.circleGroupActivityTitle);
		title.setTitle(getString(R.string.ciecleActivity_groupchat));
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleSetting,title.titleRefresh,title.titleMsg,title.rightLayout,title.titleSearch);
		
		rl_create_group_chat = (RelativeLayout) findViewById(R.id.rl_create_group_chat);

		rl_create_group_chat.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// An empty user.id counts as not logged in, so the login screen opens instead of
				// the group creation screen.
				if(TextUtils.isEmpty(SharedPreferencesKit.getString(CircleGroupActivity.this, "user.id"))){
					Intent intent = new Intent(CircleGroupActivity.this,LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(CircleGroupActivity.this,LaunchGroupChatActivity.class);
					startActivity(intent);
				}
				
			}
		});

		listview = (ListView) findViewById(R.id.groupList);
		rl_no_result = (RelativeLayout) findViewById(R.id.rl_no_result);

		// With page 1 and the largest int as the page size, one response holds all groups and no
		// paging is needed.
		Api.get("chatgroup/list",
				ApiParam.create().addParam("size", Integer.MAX_VALUE)
						.addParam("page", 1), new ApiCallback(
						CircleGroupActivity.this, true) {

					@Override
					public void handleSuccess(ApiResult result) {
						// A new adapter is built for each response, but it is attached only when
						// the data holds at least one group.
						adapter = new GroupAdapter(CircleGroupActivity.this,
								result.getDatas());
						if (result.getDatas() != null
								&& result.getDatas().length() > 0) {
							rl_no_result.setVisibility(View.GONE);
							listview.setVisibility(View.VISIBLE);
							listview.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} else {
							// A null or empty group list hides the ListView and shows the
							// no-result layout instead.
							rl_no_result.setVisibility(View.VISIBLE);
							listview.setVisibility(View.GONE);
						}

					}

					@Override
					public void handleFailure(Exception e, String msg) {

					}
				}, CircleGroupActivity.this);
		
	}

}
