/*
 * Shows hot search keywords for one of three tabs and hands a chosen keyword to
 * SearchResultActivity. Checking a tab sets type to 1, 2 or 3, moves the underline, and calls
 * load(), which GETs "searchKeyWord" for that type and refills the adapter. The array that
 * adapter.set returns is what list taps index into. A tapped keyword is copied into the search box
 * and searched as if typed. Searching passes only the key, not the type.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.SearchListAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	static final String TAG = "SearchActivity";
	/** 资讯 */
	private RadioButton infomation;
	/** 农机 */
	private RadioButton farm_machinery;
	/** 百科 */
	private RadioButton encyclopedia;

	/** 热门搜索适配器 */
	private SearchListAdapter adapter;
	private ListView searchDataList;

	EditText etKeyword;
	/**
	 * 1, 2 or 3 for the three tabs; starts at 1 to match the tab checked in initView.
	 */
	int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_search);
		initView();
	}

	/**
	 * 控件初始化
	 */
	public void initView() {
		adapter = new SearchListAdapter(this);
		infomation = (RadioButton) findViewById(R.id.inforamtion);
		farm_machinery = (RadioButton) findViewById(R.id.farm_machinery);
		encyclopedia = (RadioButton) findViewById(R.id.encyclopedia);
		searchDataList = (ListView) findViewById(R.id.searchList);
		etKeyword = (EditText) findViewById(R.id.etKeyword);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				// The keyboard search action searches like the search button; returning false
				// leaves default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
				}
				return false;
			}
		});

		infomation.setOnCheckedChangeListener(this);
		farm_machinery.setOnCheckedChangeListener(this);
		encyclopedia.setOnCheckedChangeListener(this);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		// The listeners are already attached, so if this button was not yet checked,
		// onCheckedChanged runs here and calls load() with type 1.
		infomation.setChecked(true);
		searchDataList.setAdapter(adapter);
		searchDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// array holds what the last load() returned, and a row position picks its
					// "key" field.
					etKeyword.setText(array.getJSONObject(position).getString("key"));
					search();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		load();
	}

	/**
	 * 搜索指定的关键字
	 */
	void search() {
		String key = etKeyword.getText().toString();
		// Only a zero-length key is rejected; a key of spaces still opens the results screen.
		if (TextUtils.isEmpty(key)) {
			ToastKit.showShort(SearchActivity.this, "请输入您要搜索的内容");
			etKeyword.requestFocus();
		} else {
			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("key", key);
			startActivity(intent);
		}
	}

	/**
	 * Replaced on every successful load(); null until the first reply.
	 */
	JSONArray array;

	void load() {
		Api.get("searchKeyWord", ApiParam.create().addParam("type", type), new ApiCallback(this, true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				// The adapter keeps the returned data, and the array it returns is kept for row
				// taps.
				array = adapter.set(result.getDatas());
				adapter.notifyDataSetChanged();
			}
		}, this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Callbacks for a button being unchecked are ignored, so only the newly checked tab moves
		// the underline and reloads.
		if (isChecked) {
			switch (buttonView.getId()) {
				case R.id.inforamtion:
					findViewById(R.id.inforamtionLine).setVisibility(View.VISIBLE);
					findViewById(R.id.farm_machineryLine).setVisibility(View.INVISIBLE);
					findViewById(R.id.encyclopediaLine).setVisibility(View.INVISIBLE);
					type = 1;
					break;
				case R.id.farm_machinery:
					findViewById(R.id.inforamtionLine).setVisibility(View.INVISIBLE);
					findViewById(R.id.farm_machineryLine).setVisibility(View.VISIBLE);
					findViewById(R.id.encyclopediaLine).setVisibility(View.INVISIBLE);
					type = 2;
					break;
				case R.id.encyclopedia:
					findViewById(R.id.inforamtionLine).setVisibility(View.INVISIBLE);
					findViewById(R.id.farm_machineryLine).setVisibility(View.INVISIBLE);
					findViewById(R.id.encyclopediaLine).setVisibility(View.VISIBLE);
					type = 3;
					break;
			}
			// Reloads the hot keywords for the tab just chosen, using the type set above.
			load();
		}
	}
}
