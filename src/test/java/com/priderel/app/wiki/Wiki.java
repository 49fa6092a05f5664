package com.priderel.app.wiki;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;

/** What the encyclopaedia tests do as a user: open it from the 发现 page, read its lists, tap and pull them. */
final class Wiki {
	private Wiki() {
	}

	/** From the main screen: the 发现 page, then its 植物百科 entry. */
	static Activity encyclopaedia(Activity main) throws Exception {
		Activity find = App.tab(main, R.id.infox_main_tab_find);
		return tap(find, find.findViewById(R.id.id_plant_settingview));
	}

	/** Taps `v` and returns the activity that the tap started (null when none). */
	static Activity tap(Activity a, View v) throws Exception {
		v.performClick();
		Backend.settle();
		return App.next(a);
	}

	/** The shown row of `list` (a ListView or a pull-to-refresh list) that holds the text; fails when none does. */
	static View row(View list, String text) {
		ListView lv = list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView() : (ListView) list;
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (App.texts(lv.getChildAt(i)).contains(text)) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + App.texts(lv));
	}

	/** The first text of each row the list's adapter holds (the pull-to-refresh header excluded). */
	static List<String> titles(PullToRefreshListView list) {
		List<String> out = new ArrayList<String>();
		for (List<String> texts : App.rows(list.getRefreshableView())) {
			out.add(texts.get(0));
		}
		return out;
	}

	/** The top one of the class lists stacked in the encyclopaedia's right-hand frame. */
	static ViewGroup rightList(Activity plant) {
		ViewGroup frame = plant.findViewById(R.id.id_plant_framelayout);
		return frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.id_plant_rightlistview);
	}
}
