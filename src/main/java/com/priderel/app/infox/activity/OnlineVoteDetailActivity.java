/*
 * Shows one vote's options and submits the user's choice. onCreate reads id, title, time, join
 * status and state from the launching intent. If the user has not joined, the options come from
 * "vote/details"; otherwise they come from "vote/view", and the adapter is also given "join". The
 * submit button checks state, join status, the selected options and the stored login before
 * posting to "vote/submit". chooseList is public and static, so it belongs to the class rather
 * than to one screen, and its contents are joined by listToString.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.OnlineVoteDetailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线投票详情
 */
public class OnlineVoteDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private ListView listView;
	private TextView voteTitle,voteTime;
	private String id,title,time,isJoin,eventId,voteState;
	public static List<String> chooseList=new ArrayList<String>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_onlinevote_detail);
		
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		// The vote time is turned into a display string at start, with 0 used when the extra is
		// missing.
		time = AppKit.timeToBeforeStr(getIntent().getLongExtra("time", 0));
		isJoin = getIntent().getStringExtra("isJoin");
		voteState = getIntent().getStringExtra("state");
		initView();
	}

	private void initView() {
		findViewById(R.id.onlineVoteDetailBack).setOnClickListener(this);
		findViewById(R.id.onlineVoteDetailVoteing).setOnClickListener(this);
		listView=(ListView) findViewById(R.id.voteDetailListView);
		voteTitle=(TextView) findViewById(R.id.voteTitle);
		voteTitle.setText(title);
		initData(id);
	}

	private void initData(String id) {
		// Only the exact value "no" takes the details branch; any other join value, "yes"
		// included, loads the already-voted view.
		if (isJoin.equals("no")) {
			Api.get("vote/details", ApiParam.create().addParam("id", id),
					new ApiCallback(this) {
						@Override
						public void handleSuccess(ApiResult result) {
							listView.setAdapter(new OnlineVoteDetailAdapter(
									OnlineVoteDetailActivity.this, result
											.getDatas()));
						}

						@Override
						public void handleFailure(Exception e, String msg) {
						}
					}, this);
		}else {
			Api.get("vote/view", ApiParam.create().addParam("id", id), new ApiCallback(this) {
				@Override
				public void handleSuccess(ApiResult result) {
				listView.setAdapter(new OnlineVoteDetailAdapter(OnlineVoteDetailActivity.this,result.getDatas(),"join"));
				}
				@Override
				public void handleFailure(Exception e, String msg) {
					
				}
			}, this);
		}

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.onlineVoteDetailBack:
			finish();
			break;
		case R.id.onlineVoteDetailVoteing:
			// A finished vote is refused before the join status is looked at, so even a user who
			// has joined gets the ended message.
			if (voteState.equals("Finished")) {
				ToastKit.showShort(this, "投票已结束");
				return;
			}			
			// Join values other than "no" and "yes" fall through both branches, and the button
			// then does nothing.
			if (isJoin.equals("no")) {
				if (chooseList.size()==0) {
					ToastKit.showShort(this, "请选择投票选项");
					return;
				}
				// Login is checked only after at least one option has been chosen.
				if (!TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))) {
					Api.post("vote/submit", ApiParam.create().addParam("id", id).addParam("answer", listToString(chooseList)),
							new ApiCallback(this) {
								@Override
								public void handleSuccess(ApiResult result) {
									// A code other than 100 shows the server's message and keeps
									// the screen open for another try; success closes it.
									if (result.getCode() != 100) {
										ToastKit.showShort(OnlineVoteDetailActivity.this, result.getMsg());
										return;
									}
									ToastKit.showShort(OnlineVoteDetailActivity.this, "投票成功");
									OnlineVoteDetailActivity.this.finish();
								}
								@Override
								public void handleFailure(Exception e, String msg) {
								}
							}, this);
				} else {
					ToastKit.showShort(this, Const.UN_LOGIN_ALERT);
				}
			}else  if (isJoin.equals("yes")){
				ToastKit.showShort(this, "您已参与该项投票");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Joins elements with commas, none after the last. For example, ["2","5","7"] becomes "2,5,7",
	 * while a null or empty list gives "". Each element goes through string concatenation, so a
	 * null element is written as "null".
	 */
	public static String listToString(List list){
		StringBuilder sb =new StringBuilder();
		if (null!=list&&list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				if (i<list.size()-1) {
					sb.append(list.get(i)+",");
				}else {
					sb.append(list.get(i));
				}
			}
		}
		return sb.toString();
	}
	
}
