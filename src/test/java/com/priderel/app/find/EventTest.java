/*
 * Covers the event list, the event detail screen, joining an event and opening its discussion
 * group. `running` takes the backend's events that have not ended and sorts them newest first; the
 * list's first page must match that order. `shown` reads the detail's title and right-hand action,
 * and `act` taps that action. `act` then returns the data URI of the activity it started, or null
 * when nothing started. A guest sees the list, an empty 已参与 tab and a login toast on joining.
 */
package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ConversationActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model;

/** 活动: the event list's two tabs, an event's page, joining it and its discussion group. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class EventTest {

	/** Running events, newest first. */
	static List<Model.Activity> running() {
		List<Model.Activity> out = new ArrayList<Model.Activity>();
		for (Model.Activity a : Backend.server().state().activities.values()) {
			// An event counts as running while its end lies after the backend's current time.
			if (a.end > Backend.server().state().now()) {
				out.add(a);
			}
		}
		// Sorting by `time` descending puts the newest event first.
		out.sort((x, y) -> Long.compare(y.time, x.time));
		return out;
	}

	/** The detail's title and its right-hand action (参加 / 参与讨论 / 已结束). */
	static List<String> shown(Activity detail) {
		return Arrays.asList(App.texts(detail.findViewById(R.id.eventDetailTitle)).get(0), action(detail).getText().toString());
	}

	static android.widget.TextView action(Activity detail) {
		return ((ActivityTitle) detail.findViewById(R.id.eventDetailActivityTitle)).rightText;
	}

	/** Taps the action; returns the chat the app asked the IM to open (rong://…/conversation/group?targetId=…), if any. */
	static Uri act(Activity detail) {
		action(detail).performClick();
		Backend.settle();
		// `getNextStartedActivity` removes the intent it returns, so each call sees only
		// activities started since the last one.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getData();
	}

	@Test
	public void joinsAnEventAndOpensItsDiscussion() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity events = Find.tap(Find.page(mobile), R.id.id_event_settingImgview);
		List<String> titles = new ArrayList<String>();
		for (Model.Activity a : running().subList(0, 10)) {
			titles.add(a.title);
		}
		assertEquals(titles, Find.titles(events, R.id.eventListview));
		Model.Activity event = running().get(1);
		// Row index 1 is the second running event, and its status reads 进行中.
		assertEquals(Arrays.asList(event.title, "进行中"), Find.rows(events, R.id.eventListview, 2).get(1));

		Activity detail = Find.tapRow(events, R.id.eventListview, 1);
		assertEquals(Arrays.asList(event.title, "参加"), shown(detail));
		// The first tap joins the event and starts no chat.
		assertEquals(null, act(detail));
		assertEquals("已成功参与", Find.toast());
		assertTrue(event.joined.containsKey(Find.member(mobile).uid));
		assertEquals(Arrays.asList(event.title, "参与讨论"), shown(detail));
		// Once joined, the same action opens the group chat whose targetId is the event's rid.
		assertEquals(event.rid, act(detail).getQueryParameter("targetId"));

		Find.tab(events, R.id.infox_takePartIn);
		// Only the event just joined appears under 已参与.
		assertEquals(Arrays.asList(Arrays.asList(event.title, "已参与")), Find.rows(events, R.id.eventListview, 2));
	}

	@Test
	public void aLinkOpensTheEventAndItsDiscussion() throws Exception {
		Find.page(Backend.newMember("123456"));
		Model.Activity event = running().get(2);
		Activity detail = App.open(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://info.portal.example/act/details?id=" + event.id)));
		assertEquals(Arrays.asList(event.title, "参加"), shown(detail));
		// The first tap joins the event; the second opens its chat.
		act(detail);
		Uri chat = act(detail);
		assertEquals(event.rid, chat.getQueryParameter("targetId"));
		// The chat title is the event title followed by " 活动讨论组".
		assertEquals(event.title + " 活动讨论组", chat.getQueryParameter("title"));
		// Opening the chat URI must resolve to ConversationActivity.
		assertTrue(App.open(new Intent(Intent.ACTION_VIEW, chat)) instanceof ConversationActivity);
	}

	@Test
	public void listPagesEmptyTabAndGuest() throws Exception {
		Activity events = Find.tap(Find.page(App.mainScreen()), R.id.id_event_settingImgview);
		PullToRefreshListView list = events.findViewById(R.id.eventListview);
		Backend.offline(() -> App.pull(list, true)); // the network is down: the pull ends and the page is asked again later
		assertFalse(list.isRefreshing());
		App.loadNext(list);
		// After the failed pull, loading further pages yields every running event.
		assertEquals(running().size(), Find.titles(events, R.id.eventListview).size());
		Find.tab(events, R.id.infox_takePartIn);
		// A guest has joined nothing, so the empty view replaces the list.
		assertEquals(View.VISIBLE, events.findViewById(R.id.noEventData).getVisibility());
		assertEquals(View.GONE, events.findViewById(R.id.eventListview).getVisibility());
		Find.tab(events, R.id.infox_inProgress);
		act(Find.tapRow(events, R.id.eventListview, 0));
		// A guest tapping the action gets a prompt to sign in.
		assertEquals("请先登录", Find.toast());
	}
}
