/*
 * Lets the user pick tags from a list fetched with Api.data("tag_list.json") and returns them to
 * the caller. initData starts the request only when a network is available. Its callback builds a
 * SelectLableAdapter once and hands it the shared tags list. The confirm button returns tags as
 * the "tags" extra with RESULT_OK, and the close icon returns RESULT_CANCELED.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.SelectLableAdapter;
import com.priderel.app.infox.myview.Tag;
import com.priderel.app.infox.tools.CheckNetWork;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectLableActivity extends BaseActivity{
	private ListView lisView;
	private SelectLableAdapter adapter;
	private ImageView close;
	private Button sure;
	ArrayList<String> list;
	List<Tag> tags ;
	public static int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_selectlable);
		list = getIntent().getStringArrayListExtra("setpList");
		tags = new ArrayList<Tag>();
		initView();
	}
	
	
	private void initView(){
		lisView = (ListView)findViewById(R.id.lableListview);
		initData();
		// If the request has not answered yet, adapter is still null here. The success callback
		// sets it on the list again once it exists.
		lisView.setAdapter(adapter);
		close = (ImageView)findViewById(R.id.id_close);
		sure = (Button)findViewById(R.id.id_sure);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing reports a cancel with no data, so the caller gets no tags back.
				setResult(RESULT_CANCELED);
				finish();
			}

		});
		
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// tags is the list the adapter fills (its getTags()), and stays empty while no tag
				// list has arrived. It must itself be Serializable, or this cast throws.
				intent.putExtra("tags", (Serializable)tags);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	private void initData(){
		if(CheckNetWork.isConnected(SelectLableActivity.this)){
			Api.data("tag_list.json", new ApiCallback(SelectLableActivity.this,true) {
				
				@Override
				public void handleSuccess(ApiResult result) {
					// The adapter is built only on the first success, so a later response would
					// not replace its rows.
					if(adapter == null){
						adapter = new SelectLableAdapter(SelectLableActivity.this,result.getDatas(),tags);
					}
					
					lisView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void handleFailure(Exception ex, String reason) {
					
				}
			},SelectLableActivity.this);
			
		};
		
		
	}

}
