/*
 * Screen of nearby agricultural supply stores that hosts NearStoresListFragment under a title bar
 * showing only the back button. onCreate registers the activity with the shared Application
 * instance, sets the layout and title, then calls inint. inint finds the list and map labels,
 * makes this activity their click listener and adds the fragment. onClick has only a default case,
 * so clicks on either label do nothing.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priderel.app.common.core.Application;
import com.priderel.app.infox.R;
import com.priderel.app.infox.fragment.NearStoresListFragment;
import com.priderel.app.infox.myview.ActivityTitle;

/**
 * 附近的农资店.
 */
public class NearAriculturalStoresActivity extends FragmentActivity implements View.OnClickListener{
	private ActivityTitle title;
	 /** 列表 */
	 TextView listTextView;
	 /** 地图 */
	 TextView mapTextView;
	 ListView near_storesListview;
	 private NearStoresListFragment nearStoresListFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The registration happens before the layout is set, on the shared Application singleton.
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_near_the_agricultural_stores);
		title = (ActivityTitle) findViewById(R.id.id_near_agricultural_stores);
		title.setViewVersible(title.titleBack);
		// top_title_text is hidden along with the other title-bar items, so this screen shows no
		// title text.
		title.setViewGone(title.titleSetting, title.titleOther, title.rightLayout, title.titleRefresh,title.titleMsg,title.top_title_text);
		inint();
	}
	
	private void inint(){
		listTextView = (TextView) findViewById(R.id.id_list_textview);
		mapTextView = (TextView) findViewById(R.id.id_map_textview);
		near_storesListview = (ListView) findViewById(R.id.id_near_agricultural_stores_listview);
		listTextView.setOnClickListener(this);
		mapTextView.setOnClickListener(this);
		
		// Extending FragmentActivity is what lets this fragment go in through the support fragment
		// manager. It is added only when id_fragmentlayout holds none yet; a recreated activity gets
		// its fragment back from the saved state.
		if (getSupportFragmentManager().findFragmentById(R.id.id_fragmentlayout) == null) {
			// The fragment's constructor takes this activity directly.
			nearStoresListFragment = new NearStoresListFragment(this);
			getSupportFragmentManager().beginTransaction().add(R.id.id_fragmentlayout,nearStoresListFragment).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

}
