/*
 * Shows one survey's questions and submits the answers. onCreate reads the survey id and the join
 * flag from the launching Intent. initView wires the back and submit buttons and then calls
 * initData, whose response fills the list adapter and stores the id used for submission. At submit
 * time the answers are read from the static map on QuestionSurveyListAdapter, and each answer list
 * is joined by listToString into one parameter.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.QuestionSurveyListAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

//问卷调查详情界面
public class QuestionSurveyDetailActivity extends BaseActivity implements View.OnClickListener{

	private ListView questionListview;
	private String id;//问卷调查的ID
	private String isJoin;//是否参与标志，no为未参与
	/**
	 * Taken from the detail response's "id" field and sent as the "id" parameter on submit; it
	 * stays null until that response has been handled.
	 */
	private String commitId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_questionsurvey_detail);
		id = getIntent().getStringExtra("id");
		isJoin = getIntent().getStringExtra("isJoin");
		initView();
	}
	
	private void initView() {
		findViewById(R.id.questionSurveyDetailBack).setOnClickListener(this);
		findViewById(R.id.commitSurvey).setOnClickListener(this);
		questionListview = (ListView) findViewById(R.id.questionSurveyDetailListView);
		
		 initData(id);
		
	}

	//请求服务端数据，获取问卷调查的问题内容等
	private void initData(String id) {
		// For example, an id of "12" gives the path "survey/12.json".
		String url = "survey/"+id+".json";
		Api.data(url, new ApiCallback(this) {
			
			@Override
			public void handleSuccess(ApiResult result) {
				try {
					//进来的时候请求服务端，获取问题列表内容，之后显示出来
					questionListview.setAdapter(new QuestionSurveyListAdapter(QuestionSurveyDetailActivity.this, result.getData().getJSONArray("q")));
					// Runs only after the adapter is in place, so a JSONException while reading
					// "q" skips this line and leaves commitId null.
					commitId = result.getData().getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void handleFailure(Exception e, String message) {
				
			}
		}, this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.questionSurveyDetailBack:
			//返回问卷调查列表
			finish();
			break;
		case R.id.commitSurvey:
			// Submission is only attempted when the flag is exactly "no"; any other value shows
			// the toast saying the user has already taken part.
			if(isJoin.equals("no")){
				// A non-empty stored "user.id" counts as logged in; otherwise the not-logged-in
				// toast is shown and nothing is sent.
				if(!TextUtils.isEmpty(SharedPreferencesKit.getString(this,"user.id"))){
					ApiParam param = ApiParam.create();
					param.addParam("id", commitId);
					//找到所有答案（id,value）的集合，然后添加到param中提交给服务端
					Iterator<Map.Entry<String, List<String>>> iter =  QuestionSurveyListAdapter.map.entrySet().iterator(); 
						while(iter.hasNext()){
							Map.Entry<String, List<String>> entry =  iter.next();
							String key = entry.getKey();
							List<String> val = entry.getValue();
							// Each map entry becomes one parameter, with its key unchanged and its
							// list of strings joined with commas.
							param.addParam(key, listToString(val));
							System.out.println("key"+key+"value"+val.size());
						}
					Api.post("survey/submit", param, new ApiCallback(this){

						@Override
						public void handleSuccess(ApiResult result) {
							// Only code 100 counts as success; any other code shows the server's
							// message and keeps the screen open.
							if (result.getCode() != 100) {
								ToastKit.showShort(mContext, result.getMsg());
								return;
							}
							// Closing the screen returns to the survey list that started it.
							QuestionSurveyDetailActivity.this.finish();
						}

						@Override
						public void handleFailure(Exception e, String message) {
						}
					}, this);
					
				}else{
					ToastKit.showShort(this, Const.UN_LOGIN_ALERT);
				}
			}else{
				ToastKit.showShort(this, "您已参与该项调查");
			}
			
			break;
		default:
			break;
		}
	}
	
	/** 
     * List转换String 
     *  
     * @param list 
     *            :需要转换的List 
     * @return String转换后的字符串 
     */  
    public static String listToString(List list) {  
        // Joins the elements with a comma between them and none at the end: ["A","C"] gives "A,C"
        // and ["B"] gives "B". A null or empty list gives "". Each element is turned into text by
        // string concatenation.
        StringBuilder sb = new StringBuilder();  
        if (list != null && list.size() > 0) {  
            for (int i = 0; i < list.size(); i++) {  
                if (i < list.size() - 1) {  
                    sb.append(list.get(i) + ",");  
                } else {  
                    sb.append(list.get(i));  
                }  
            }  
        }  
        return sb.toString();  
    }
    
}
