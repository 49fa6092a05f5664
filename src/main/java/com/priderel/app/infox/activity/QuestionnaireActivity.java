/*
 * Lists surveys in three tabs chosen by radio buttons, sending type codes "1", "2" and "3" to
 * "survey/list". Checking a tab resets mPage to 1, gives the list a fresh adapter over a new empty
 * array and requests page 1. getData's callback then either replaces or extends both array and the
 * adapter's data. array is kept alongside the adapter so a tapped row can be mapped back to its
 * JSON object, whose "id" and "join" values are passed to QuestionSurveyDetailActivity.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.OnlineVoteAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

//问卷调查列表界面
public class QuestionnaireActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

	private ActivityTitle title;
	RadioButton inProcess,takePartIn, finish;
	private PullToRefreshListView voteListView;
	private String url;
	/**
	 * Time value taken from the latest non-empty response.
	 */
	private long mTime;
	private int mPage = 1;
	private JSONArray array;// 记录上次添加的数据
	private JSONArray moreArray;
	private OnlineVoteAdapter adapter;
	private TextView noData;
	private String type = "1";//类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_questionnaires);
		title = (ActivityTitle) findViewById(R.id.id_questionnaires_title);
		title.setTitle("调查问卷");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleRefresh, title.titleMsg, title.titleOther,title.titleSearch,title.rightLayout);
		inint();
	}

	private void inint() {
		inProcess = (RadioButton)findViewById(R.id.infox_question_inProgress);
		takePartIn = (RadioButton)findViewById(R.id.infox_question_takePartIn);
		finish = (RadioButton)findViewById(R.id.infox_question_finish);
		voteListView = (PullToRefreshListView) findViewById(R.id.questionListview);
		noData =  (TextView) findViewById(R.id.noQuestionData);
		// The button is checked before the listeners are attached, so this does not trigger
		// onCheckedChanged; the first load comes from the getData call below.
		inProcess.setChecked(true);
		
		inProcess.setOnCheckedChangeListener(this);
		takePartIn.setOnCheckedChangeListener(this);
		finish.setOnCheckedChangeListener(this);
		
		// array is still null at this point; the adapter receives its first rows through setData
		// once page 1 arrives.
		adapter = new OnlineVoteAdapter(this, array);
		voteListView.setAdapter(adapter);
		getData(mPage, 0,type);
		voteListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				//进行调查问卷列表的显示
				Intent intent = new Intent(QuestionnaireActivity.this,QuestionSurveyDetailActivity.class);
				try {
					// One is subtracted from the position before indexing array, so the row at
					// list position 1 reads array entry 0.
					intent.putExtra("id", array.getJSONObject(position-1).getString("id"));
					intent.putExtra("isJoin", array.getJSONObject(position-1).getString("join"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}

		});
		
	}
	
	/**
	 * 判断选择的radioButtin*/

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// This also runs for the button being unchecked, so switching tabs fires two callbacks;
		// only the one with isChecked true reloads.
		mPage = 1;
		if(isChecked){
			switch (buttonView.getId()) {
			case R.id.infox_question_inProgress:
				type = "1";
				// A fresh array and adapter for each tab keep the previous tab's rows out of the
				// new list and out of the item-click lookups.
				array = new JSONArray();
				adapter = new OnlineVoteAdapter(this, array);
				voteListView.setAdapter(adapter);
				getData(mPage, 0,type);
				break;
			case R.id.infox_question_takePartIn:
				type = "2";
				array = new JSONArray();
				adapter = new OnlineVoteAdapter(this, array);
				voteListView.setAdapter(adapter);
				getData(mPage, 0,type);
				break;
			case R.id.infox_question_finish:
				array = new JSONArray();
				adapter = new OnlineVoteAdapter(this, array);
				voteListView.setAdapter(adapter);
				type = "3";
				getData(mPage, 0,type);
				break;
			default:
				break;
			}
		}
		
	}
	
	private void getData(final int page, int time, String mType) {
		ApiParam params = ApiParam.create();
		params.addParam("page", page);
		// time is sent only for page 2 and later, so a first-page request carries just page and
		// type.
		if (page >= 2) {
			params.addParam("time", time);
		}
		// The value sent is the field type, which onCheckedChanged sets before each call.
		params.addParam("type", type);
		
		Api.get("survey/list", params,new ApiCallback(this){
			
			@Override
			public void handleSuccess(ApiResult result) {
				// Only the first page decides whether the empty-state text or the list is shown.
				if(page == 1){
					if (result.getDatas()==null||result.getDatas().length() == 0) {
						noData.setVisibility(View.VISIBLE);
						voteListView.setVisibility(View.GONE);
					}else{
						noData.setVisibility(View.GONE);
						voteListView.setVisibility(View.VISIBLE);
					}
				}
				if (result.getDatas()==null||result.getDatas().length() == 0) {
					// An empty later page moves mPage back by one so the same page number is
					// requested next time; an empty first page leaves it at 1.
					mPage = page > 1 ? mPage - 1 : 1;
				}else{
				if (page == 1) {
					// Page 1 replaces both copies; later pages are joined onto array and appended
					// to the adapter so that row positions keep matching array entries.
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
				// Called on every success, empty or not, so the pull-to-refresh indicator is
				// always released.
				voteListView.onRefreshComplete();
			}
			
			@Override
			public void handleFailure(Exception e, String message) {
				
			}
		}, this);
		
	}
	
}
