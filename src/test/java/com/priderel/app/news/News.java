package com.priderel.app.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;

/** What the news tests do as a user: pick a channel on the news page, read, tap and pull lists. */
final class News {
	private News() {
	}

	/** The page the main screen shows (first the news page, 资讯). */
	static Activity page(Activity main) {
		return ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a tab of the main screen's bottom bar; returns its page. */
	static Activity tab(Activity main, int id) {
		main.findViewById(id).performClick();
		Backend.settle();
		return page(main);
	}

	/** Taps channel `index` in the channel strip; returns that channel's page (its fragment's view). */
	static View channel(Activity news, int index) {
		((RadioGroup) news.findViewById(R.id.infox_information_channels)).getChildAt(index).performClick();
		Backend.settle();
		ViewPager pager = news.findViewById(R.id.infox_information_viewpager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	/** From the main screen: the article in data row `row` of channel `channel`. */
	static Activity article(Activity main, int channel, int row) throws Exception {
		Activity news = page(main);
		return tapRow(news, channel(news, channel), row);
	}

	/** The page's pull-to-refresh list. */
	static PullToRefreshListView list(View page) {
		View v = page.findViewById(R.id.pullToRefresh);
		return (PullToRefreshListView) (v != null ? v : page.findViewById(R.id.minelistView));
	}

	static List<String> titles(View page) {
		List<String> out = new ArrayList<String>();
		for (List<String> row : App.rows(list(page).getRefreshableView())) {
			out.add(row.get(0));
		}
		return out;
	}

	/** The view shown at list position `position`, scrolled into sight. */
	static View shown(ListView lv, int position) {
		lv.setSelection(position);
		Backend.settle();
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	static View rowView(View page, int index) {
		ListView lv = list(page).getRefreshableView();
		return shown(lv, index + lv.getHeaderViewsCount());
	}

	/** Taps list position `position`; returns the screen it opened (null if none). */
	static Activity tap(Activity from, ListView lv, int position) throws Exception {
		lv.performItemClick(shown(lv, position), position, position);
		Backend.settle();
		return App.next(from);
	}

	static Activity tapRow(Activity from, View page, int index) throws Exception {
		ListView lv = list(page).getRefreshableView();
		return tap(from, lv, index + lv.getHeaderViewsCount());
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The next screen the app started, without opening it. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
