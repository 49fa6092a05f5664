/*
 * Shows online votes from "vote/list" in three categories, picked by radio buttons that map to
 * type "1", "2" and "3". Checking a button resets the page, swaps in a new empty array and
 * adapter, and fetches page 1. A pull up fetches the next page using mTime from the last non-empty
 * response, while a pull down does nothing. Tapping a row opens OnlineVoteDetailActivity with that
 * row's fields read from array. mPage, mTime, type and array are shared by the listeners and by
 * getData's callbacks.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.OnlineVoteAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 在线投票
 */
public class OnLineVoteActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

	private ActivityTitle title;
	private PullToRefreshListView voteListView;
	RadioButton inProcess,takePartIn,finish;
	private int mPage=1;
	private long mTime;
	private OnlineVoteAdapter adapter;
	/**
	 * array mirrors the adapter's rows so item clicks can read a row's fields. moreArray only
	 * holds the latest appended page.
	 */
	private JSONArray array, moreArray;
	/**
	 * type starts as "1" to match the in-progress button, which initView checks by default.
	 */
	private String type = "1";
	private String url;
	private TextView noData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_onlinevote);
		initView();
	}

	private void initView() {
		title=(ActivityTitle) findViewById(R.id.onLineVoteActivityTitle);
		title.setTitle("在线投票");
		title.setViewGone(title.rightLayout,title.titleRefresh,title.titleMsg);
		title.setViewVersible(title.titleBack);
		inProcess=(RadioButton) findViewById(R.id.infox_vote_inProgress);
		takePartIn=(RadioButton) findViewById(R.id.infox_vote_takePartIn);
		finish=(RadioButton) findViewById(R.id.infox_vote_finish);
		voteListView=(PullToRefreshListView) findViewById(R.id.onlineVoteListview);
		noData=(TextView) findViewById(R.id.noVoteData);
		
		// The button is checked before the listeners are attached, so no onCheckedChanged runs
		// here; the first load comes from the getData call below.
		inProcess.setChecked(true);
		inProcess.setOnCheckedChangeListener(this);
		takePartIn.setOnCheckedChangeListener(this);
		finish.setOnCheckedChangeListener(this);
		
		adapter = new OnlineVoteAdapter(this, array);
		voteListView.setAdapter(adapter);
		
		getData(mPage,0,type);
		
		voteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(OnLineVoteActivity.this,OnlineVoteDetailActivity.class);
				try {
					// The clicked position is shifted down by one to index array, because the
					// refreshable list's first position is not a data row. If a field is missing,
					// the stack trace is printed and the intent starts with only the extras set so
					// far.
					intent.putExtra("id", array.getJSONObject(position-1).getString("id"));
					intent.putExtra("title", array.getJSONObject(position-1).getString("title"));
					intent.putExtra("time", array.getJSONObject(position-1).getLong("time"));
					intent.putExtra("isJoin", array.getJSONObject(position-1).getString("join"));
					intent.putExtra("state", array.getJSONObject(position-1).getString("state"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		});
		voteListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Example: after pages 1 and 2 have loaded, mPage becomes 3 and page 3 is
				// requested with the stored mTime.
				mPage++;
				getData(mPage, mTime, type);
			}
		});
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// The reset runs for both unchecked and checked events, but only the newly checked button
		// starts a load.
		mPage = 1;
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.infox_vote_inProgress:
				type="1";
				// A fresh array and adapter clear the previous category's rows at once, before the
				// new page 1 arrives.
				array = new JSONArray();
				adapter = new OnlineVoteAdapter(this, array);
				voteListView.setAdapter(adapter);
				getData(mPage,0,type);
				break;
			case R.id.infox_vote_takePartIn:
				type="2";
				array = new JSONArray();
				adapter = new OnlineVoteAdapter(this, array);
				voteListView.setAdapter(adapter);
				getData(mPage,0,type);
				break;
			case R.id.infox_vote_finish:
				array = new JSONArray();
				adapter = new OnlineVoteAdapter(this, array);
				voteListView.setAdapter(adapter);
				// Here type is set after the adapter is swapped; it still comes before getData,
				// which reads it.
				type = "3";
				getData(mPage,0,type);
				break;
			default:
				break;
			}
		}	
	} 
	
	/**
	 * mPage shadows the field and is final so the callback sees the page it requested. The query
	 * sends the field type; every caller passes that same value as mType, and an answer that comes
	 * after the type has changed is dropped.
	 */
	private void getData(final int mPage, long time, final String mType) {
		ApiParam apiParam=ApiParam.create();
		apiParam.addParam("page", mPage);
		
		// time is sent only from page 2 on; page 1 calls pass 0 anyway.
		if (mPage>=2) {
			apiParam.addParam("time", time);
		}		
		apiParam.addParam("type", type);	
	
		Api.get("vote/list", apiParam, new ApiCallback(this) {
			
			@Override
			public void handleSuccess(ApiResult result) {
				// Example: the user switches from "1" to "2" while a "1" request is in flight;
				// mType "1" no longer equals type "2", so that answer is ignored, and
				// onRefreshComplete is not called for it.
				if (!mType.equals(type)) {
					return;
				}
				if (mPage==1) {
					// An empty first page hides the list and shows noData. While it stays hidden,
					// only a tab change can reload.
					if (result.getDatas()==null || result.getDatas().length()==0) {
						noData.setVisibility(View.VISIBLE);
						voteListView.setVisibility(View.GONE);
					}else {
						noData.setVisibility(View.GONE);
						voteListView.setVisibility(View.VISIBLE);
					}
				}
				
				if (result.getDatas()==null || result.getDatas().length()==0) {
					// The field, not the local page, is lowered. Example: with the field at 3, an
					// empty page 3 sets it to 2; on page 1 it stays 1.
					OnLineVoteActivity.this.mPage=mPage>1?OnLineVoteActivity.this.mPage-1:1;
				}else {
					if (mPage==1) {
						array = result.getDatas();
						adapter.setData(result.getDatas());
					}else {
						moreArray=result.getDatas();
						try {
							array=AppKit.joinJSONArray(array, moreArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.appendData(moreArray);
					}
					// mTime is updated only when rows arrive, so an empty response leaves the
					// previous value for the next pull up.
					mTime = result.getTime();
				}
				voteListView.onRefreshComplete();
			}		
			@Override
			public void handleFailure(Exception e, String msg) {
				if (!mType.equals(type)) {
					return;
				}
				// A failed page is rolled back like an empty one, so the next pull asks for it again.
				OnLineVoteActivity.this.mPage=mPage>1?OnLineVoteActivity.this.mPage-1:1;
				voteListView.onRefreshComplete();
			}
		}, this); 
		
	}
}
