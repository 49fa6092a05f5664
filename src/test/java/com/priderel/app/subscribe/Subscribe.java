package com.priderel.app.subscribe;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;

/** What the subscription tests do as a user: open the news page's 订阅 channel, read, tap and pull its lists. */
final class Subscribe {
	private Subscribe() {
	}

	/** From the main screen: the news page with its 4th channel (订阅) chosen. */
	static Activity subscriptionChannel(Activity main) {
		Activity news = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		((RadioGroup) news.findViewById(R.id.infox_information_channels)).getChildAt(3).performClick();
		Backend.settle();
		return news;
	}

	/** From the main screen: the circle page's 精选专栏. */
	static Activity featuredColumns(Activity main) throws Exception {
		Activity circle = App.tab(main, R.id.infox_main_tab_circle);
		circle.findViewById(R.id.infox_circle_selectColumn).performClick();
		return App.next(circle);
	}

	/** A fresh member signed in through the app, then the main screen. */
	static Activity signedInMainScreen() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		return main;
	}

	/** Fixture: the signed-in member follows (type 1) or unfollows (type 2) an account, as the app's client. */
	static void follow(Activity a, String endpoint, String id, String type) {
		JSONObject r = Api.post(endpoint, ApiParam.create().addParam("id", id).addParam("type", type), a);
		if (r == null || r.optInt("code") != 100) {
			throw new AssertionError(endpoint + " " + id + ": " + r);
		}
	}

	/** The texts of each row the list's adapter holds (the pull-to-refresh header excluded). */
	static List<List<String>> rows(Activity a, int listId) {
		return App.rows(((PullToRefreshListView) a.findViewById(listId)).getRefreshableView());
	}

	/** The first text (title) of each row. */
	static List<String> titles(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		for (List<String> row : rows(a, listId)) {
			out.add(row.get(0));
		}
		return out;
	}

	/** The number in a text such as "订阅人数：532" or "1286人订阅". */
	static int number(String text) {
		return Integer.parseInt(text.replaceAll("\\D", ""));
	}

	/** Taps data row `index` (0-based; the list's header is position 0). */
	static void tapRow(Activity a, int listId, int index) {
		ListView lv = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		lv.performItemClick(null, index + 1, index);
		Backend.settle();
	}

	/** Scrolls to the end of the list and drags it up, as a finger does, so the list loads its next page. */
	static void pullUp(Activity a, int listId) {
		PullToRefreshListView p = a.findViewById(listId);
		App.pull(p, true);
		Backend.await("the next page", () -> !p.isRefreshing());
	}
}
