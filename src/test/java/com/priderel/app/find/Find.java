package com.priderel.app.find;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.readystatesoftware.viewbadger.BadgeView;

import backend.Model.Member;

/** What the discover tests do as a user: the 发现 page, its entries and badges, the lists it opens. */
final class Find {
	private Find() {
	}

	/** The 发现 page of the main screen (MainActivity hosts it as a child activity). */
	static Activity page(Activity main) {
		main.findViewById(R.id.infox_main_tab_find).performClick();
		Backend.settle();
		return ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** A fresh member signed in through the app; returns the main screen. */
	static Activity signedIn(String mobile) throws Exception {
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		return main;
	}

	static Member member(String mobile) {
		return Backend.server().state().memberBy("mobile", mobile);
	}

	/** Taps `v` on `a`; returns the activity the tap started (null when none). */
	static Activity tap(Activity a, View v) throws Exception {
		v.performClick();
		Backend.settle();
		return App.next(a);
	}

	static Activity tap(Activity a, int id) throws Exception {
		return tap(a, a.findViewById(id));
	}

	/** The text of the badge shown on an entry of the 发现 page, null when none is shown. */
	static String badge(Activity find, int entry) {
		ViewGroup frame = (ViewGroup) find.findViewById(entry).getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View v = frame.getChildAt(i);
			if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) {
				return ((TextView) v).getText().toString();
			}
		}
		return null;
	}

	static ListView list(Activity a, int listId) {
		View v = a.findViewById(listId);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The texts of each row the list's adapter holds (a pull-to-refresh header excluded). */
	static List<List<String>> rows(Activity a, int listId) {
		ListView lv = list(a, listId);
		ListAdapter adapter = lv.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.add(App.texts(adapter.getView(i, null, lv)));
		}
		return out;
	}

	/** The first text of each row. */
	static List<String> titles(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		for (List<String> row : rows(a, listId)) {
			out.add(row.get(0));
		}
		return out;
	}

	/** Taps data row `index` of a pull-to-refresh list (its header is position 0); returns the screen it opened. */
	static Activity tapRow(Activity a, int listId, int index) throws Exception {
		list(a, listId).performItemClick(null, index + 1, index);
		Backend.settle();
		return App.next(a);
	}

	/** Pulls the list up past its end, as a finger does: the list's pull-up handler loads the next page. */
	@SuppressWarnings("unchecked")
	static void pullUp(Activity a, int listId) throws Exception {
		PullToRefreshListView p = (PullToRefreshListView) a.findViewById(listId);
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(p)).onPullUpToRefresh(p);
		Backend.settle();
	}

	/** Taps the shown button or text under `root` that reads `text`. */
	static void click(View root, String text) {
		for (View v : root.getTouchables()) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				Backend.settle();
				return;
			}
		}
		throw new AssertionError("nothing reads " + text + " in " + App.texts(root));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The next activity the app asked for, not started (null when none). */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
