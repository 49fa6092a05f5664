/*
 * Tests the main screen, whose bottom-bar tabs host pages through its `LocalActivityManager`. The
 * first test reads its expected values from the backend server state while holding the state's
 * monitor. It then taps each tab and compares what the hosted page shows. The second test delivers
 * custom push messages and follows the unread badge on the main screen and on the page titles.
 * `Const.UNREADMESSAGE` is static and shared by both tests, so it is reset after each one.
 */
package com.priderel.app.infox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.Nj_Pager_Adapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.message.PushAgent;

import backend.BackendServer;
import backend.Model.Member;
import backend.Model.Question;

/** The main screen: its five pages from the bottom bar, and the unread badge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class MainActivityTest {

	@After
	public void noUnread() {
		// Static, so without this reset a count raised by the push test would still show in the
		// next test.
		Const.UNREADMESSAGE = 0;
	}

	@Test
	public void eachTabOpensItsPageWithItsContentFromTheServer() throws Exception {
		BackendServer server = Backend.server();
		String mobile = Backend.newMember("123456");
		App.signIn(mobile, "123456");
		// Starts recorded during sign-in are dropped before the main screen opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		MainActivity main = (MainActivity) App.mainScreen();

		List<String> channels = new ArrayList<String>();
		Member m;
		String newest = null;
		int[] unjoined = new int[3];
		// All expected values are read in one pass under the state's monitor.
		synchronized (server.state()) {
			m = server.state().memberBy("mobile", mobile);
			for (JSONObject ch : server.state().channels) {
				// Only channels flagged `show` are expected, in the state's order, which must
				// match the strip's buttons left to right.
				if (ch.getBoolean("show")) {
					channels.add(ch.getString("title"));
				}
			}
			long time = 0;
			for (Question q : server.state().questions.values()) {
				// The strictly largest time wins, so on a tie the first question seen is kept.
				// Starting from 0 leaves `newest` null if no time is above 0.
				if (q.time > time) {
					time = q.time;
					newest = q.content;
				}
			}
			String[] kinds = { "survey", "vote", "activity" };
			for (int i = 0; i < 3; i++) {
				// Each kind maps to a function giving the member's unjoined count. The order
				// survey, vote, activity matches `targets` below.
				unjoined[i] = server.unjoined.get(kinds[i]).applyAsInt(m);
			}
		}

		Activity circle = tab(main, R.id.infox_main_tab_circle, CircleActivity.class);
		assertTrue(App.texts(circle.getWindow().getDecorView()).contains("圈子"));

		Activity qa = tab(main, R.id.infox_main_tab_agricultural, AgriculturalTechnologyActivity.class);
		ViewPager pages = qa.findViewById(R.id.infox_agricultural_viewpager);
		// Page 0 of the pager holds the newest questions.
		View latest = ((Nj_Pager_Adapter) pages.getAdapter()).getItem(0).getView();
		ListView list = ((PullToRefreshListView) latest.findViewById(R.id.id_news_listview)).getRefreshableView();
		// The pull-to-refresh list adds a header, so rows are read from the wrapped adapter.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(rows.getCount() > 0);
		assertTrue(App.texts(rows.getView(0, null, list)).contains(newest));

		Activity find = tab(main, R.id.infox_main_tab_find, FindActivity.class);
		int[] targets = { R.id.id_survey_settingImgview, R.id.id_vote_settingImgview, R.id.id_event_settingImgview };
		for (int i = 0; i < 3; i++) {
			// No badge for 0, `"n"` above 9, otherwise the digits. For example, 12 gives `"n"` and
			// 3 gives `"3"`.
			String count = unjoined[i] == 0 ? null : unjoined[i] > 9 ? "n" : String.valueOf(unjoined[i]);
			assertEquals(count, badgeOn(find.findViewById(targets[i])));
		}

		Activity me = tab(main, R.id.infox_main_tab_personal, PersonalActivity.class);
		List<String> texts = App.texts(me.getWindow().getDecorView());
		// The failure message carries every text on the page to show what was there instead.
		assertTrue(texts.toString(), texts.contains(m.name) && texts.contains(m.code));

		Activity news = tab(main, R.id.infox_main_tab_information, InformationActivity.class);
		RadioGroup strip = news.findViewById(R.id.infox_information_channels);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			shown.add(((RadioButton) strip.getChildAt(i)).getText().toString());
		}
		assertEquals(channels, shown);
	}

	@Test
	public void unreadBadgeFollowsPushedSiteMessages() throws Exception {
		MainActivity main = (MainActivity) App.mainScreen();
		TextView badge = main.findViewById(R.id.infox_main_messagenumber);
		// At start the hosted page is the information page, whose title has its own badge.
		TextView pageBadge = ((ActivityTitle) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.infox_informationTitle)).messagenumber;
		assertEquals(View.GONE, badge.getVisibility());

		// A site-message push raises the count by one, to 1, and shows it on both badges.
		PushAgent.getInstance(main).deliverCustomMessage("NEW_SITE_MSG:7");
		Backend.settle();
		assertEquals(1, Const.UNREADMESSAGE);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, pageBadge.getVisibility());
		assertEquals("1", pageBadge.getText().toString());

		// Only the second site message counts, so the badges go from 1 to 2: the channel push does
		// not add to them.
		PushAgent.getInstance(main).deliverCustomMessage("NEW_CHANNEL_UP:9");
		PushAgent.getInstance(main).deliverCustomMessage("NEW_SITE_MSG:8");
		Backend.settle();
		assertEquals("2", badge.getText().toString());
		assertEquals("2", pageBadge.getText().toString());

		// a page opened later shows the count too
		Activity circle = tab(main, R.id.infox_main_tab_circle, CircleActivity.class);
		assertEquals("2", ((ActivityTitle) circle.findViewById(R.id.infox_cricleTitle)).messagenumber.getText().toString());
	}

	private static Activity tab(MainActivity main, int id, Class<?> page) {
		main.findViewById(id).performClick();
		Backend.settle();
		// The hosted page, not a started intent, is checked, because tabs swap activities inside
		// the main screen.
		Activity shown = main.getLocalActivityManager().getCurrentActivity();
		assertEquals(page, shown.getClass());
		return shown;
	}

	/** The text of the badge shown on `target`, null when none is. */
	private static String badgeOn(View target) {
		// The badge is a sibling of `target` in the same parent. The first visible `BadgeView`
		// found there gives the text.
		ViewGroup frame = (ViewGroup) target.getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof BadgeView && frame.getChildAt(i).getVisibility() == View.VISIBLE) {
				return ((BadgeView) frame.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}
}
