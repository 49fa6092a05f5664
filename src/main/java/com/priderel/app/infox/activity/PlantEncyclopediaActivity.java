/*
 * Shows a plant category browser: a left list built from "wiki_class_list.json", and a
 * PlantFragment holding the first category's "sub" array. The adapter and the fragment are created
 * only when the request succeeds; if it fails, the screen stays empty.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.core.Application;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.PlantLeftListViewAdapter;
import com.priderel.app.infox.fragment.PlantFragment;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

/***
 * 植物百科
 * 
 */
public class PlantEncyclopediaActivity extends FragmentActivity {

	ListView plantListView;
	PlantLeftListViewAdapter adapter;
	PlantFragment fragment;
	ActivityTitle title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_plantencyclopedia);
		
		title = (ActivityTitle) findViewById(R.id.infox_plant_title);
		// Shows the right layout and the back button and hides the setting, message, refresh and
		// other controls.
		title.setViewVersible(title.rightLayout, title.titleBack);
		title.setViewGone(title.titleSetting, title.titleMsg, title.titleRefresh, title.titleOther);
		title.setTitle(getString(R.string.findActivity_plant));

		initUI();
	}

	private void initUI() {
		plantListView = (ListView) findViewById(R.id.id_plant_leftlistview);
		Api.data("wiki_class_list.json", new ApiCallback(
				PlantEncyclopediaActivity.this,true) {

			@Override
			public void handleSuccess(ApiResult result) {
				adapter = new PlantLeftListViewAdapter(mContext,
						result.getDatas());
				plantListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				// The first item is read only when at least one category exists. With three
				// categories, for example, the list shows all three, and only the first one's
				// "sub" array seeds the fragment.
				if (result.getDatas() != null && result.getDatas().length() > 0) {
					plantListView.setSelection(0);
					JSONArray data;
					try {
						data = result.getDatas().getJSONObject(0)
								.getJSONArray("sub");
						// 默认找第一个
						fragment = new PlantFragment(mContext, data);
						getSupportFragmentManager()
								.beginTransaction()
								.add(R.id.id_plant_framelayout, fragment)
								.commit();
					} catch (JSONException e) {
						// A first category without a "sub" array leaves the list filled but adds
						// no fragment.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				
			}
			
		},this);

	}

}
