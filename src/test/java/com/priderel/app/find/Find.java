package com.priderel.app.find;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.readystatesoftware.viewbadger.BadgeView;

import backend.Model.Member;

/** Steps of the discover tests: the 发现 page, its badges, the lists it opens. */
final class Find {
	private Find() {
	}

	/** The 发现 page (a child activity of MainActivity). */
	static Activity page(Activity main) {
		return App.tab(main, R.id.infox_main_tab_find);
	}

	/** The 发现 page of a member signed in through the app. */
	static Activity page(String mobile) throws Exception {
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		return page(main);
	}

	static Member member(String mobile) {
		return Backend.server().state().memberBy("mobile", mobile);
	}

	/** Taps view `id`; returns the activity the tap started (null when none). */
	static Activity tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Backend.settle();
		return App.next(a);
	}

	/** Taps a tab or button that opens nothing. */
	static void tab(Activity a, int id) {
		a.findViewById(id).performClick();
		Backend.settle();
	}

	/** The badge shown on an entry of the 发现 page, null when none. */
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

	private static ListView list(Activity a, int listId) {
		View v = a.findViewById(listId);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The first `n` texts of each row of the list's adapter. */
	static List<List<String>> rows(Activity a, int listId, int n) {
		List<List<String>> out = new ArrayList<List<String>>();
		for (List<String> texts : App.rows(list(a, listId))) {
			out.add(texts.subList(0, Math.min(n, texts.size())));
		}
		return out;
	}

	static List<String> titles(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		for (List<String> row : rows(a, listId, 1)) {
			out.add(row.get(0));
		}
		return out;
	}

	/** Taps data row `index` (a pull-to-refresh header is position 0); returns the screen it opened. */
	static Activity tapRow(Activity a, int listId, int index) throws Exception {
		list(a, listId).performItemClick(null, index + 1, index);
		Backend.settle();
		return App.next(a);
	}

	/** Taps the button under `root` that reads `text`. */
	static void click(View root, String text) {
		for (View v : root.getTouchables()) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				Backend.settle();
				return;
			}
		}
		throw new AssertionError(text);
	}

	/** Waits until the app's requests are answered, leaving the answers queued on the main looper (not yet delivered). */
	static void answered() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; HttpUtils.openRequests() > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
