package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.EventDetailActivity;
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
			if (a.end > Backend.server().state().now()) {
				out.add(a);
			}
		}
		out.sort((x, y) -> Long.compare(y.time, x.time));
		return out;
	}

	static ActivityTitle bar(Activity detail) {
		return (ActivityTitle) detail.findViewById(R.id.eventDetailActivityTitle);
	}

	/** Taps the detail's right-hand action (参加 / 参与讨论). */
	static void action(Activity detail) {
		bar(detail).rightText.performClick();
		Backend.settle();
	}

	/** The group chat the app asked the IM to open: rong://…/conversation/group?targetId=…&title=… */
	static Uri chat() {
		Intent i = Find.started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getData();
	}

	@Test
	public void joinsAnEventAndOpensItsDiscussion() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity find = Find.page(Find.signedIn(mobile));
		Activity events = Find.tap(find, R.id.id_event_settingImgview);
		List<Model.Activity> running = running();
		List<String> titles = new ArrayList<String>();
		for (Model.Activity a : running.subList(0, 10)) {
			titles.add(a.title);
		}
		assertEquals(titles, Find.titles(events, R.id.eventListview));
		assertEquals("进行中", Find.rows(events, R.id.eventListview).get(1).get(1));

		Model.Activity event = running.get(1);
		Activity detail = Find.tapRow(events, R.id.eventListview, 1);
		assertEquals(event.title, ((TextView) detail.findViewById(R.id.eventDetailTitle)).getText().toString());
		assertEquals("参加", bar(detail).rightText.getText().toString());
		action(detail);
		assertEquals("已成功参与", Find.toast());
		assertTrue(event.joined.containsKey(Find.member(mobile).uid));
		assertEquals("参与讨论", bar(detail).rightText.getText().toString());
		action(detail);
		assertEquals(event.rid, chat().getQueryParameter("targetId"));

		// the joined tab lists it as joined
		events.findViewById(R.id.infox_takePartIn).performClick();
		Backend.settle();
		List<List<String>> joined = Find.rows(events, R.id.eventListview);
		assertEquals(1, joined.size());
		assertEquals(event.title, joined.get(0).get(0));
		assertEquals("已参与", joined.get(0).get(1));
	}

	@Test
	public void aLinkOpensTheEventAndItsDiscussion() throws Exception {
		Activity main = Find.signedIn(Backend.newMember("123456"));
		Model.Activity event = running().get(2);
		Activity detail = App.open(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://info.portal.example/act/details?id=" + event.id)));
		assertTrue(detail instanceof EventDetailActivity);
		assertEquals(event.title, ((TextView) detail.findViewById(R.id.eventDetailTitle)).getText().toString());
		action(detail);
		action(detail);
		Uri chat = chat();
		assertEquals(event.rid, chat.getQueryParameter("targetId"));
		assertEquals(event.title + " 活动讨论组", chat.getQueryParameter("title"));
	}

	@Test
	public void listPagesEmptyTabGuestAndFinishedEvent() throws Exception {
		Activity events = Find.tap(Find.page(App.mainScreen()), R.id.id_event_settingImgview);
		Find.pullUp(events, R.id.eventListview);
		assertEquals(running().size(), Find.rows(events, R.id.eventListview).size());

		// a guest has joined nothing, and cannot join
		events.findViewById(R.id.infox_takePartIn).performClick();
		Backend.settle();
		assertEquals(View.VISIBLE, events.findViewById(R.id.noEventData).getVisibility());
		assertEquals(View.GONE, events.findViewById(R.id.eventListview).getVisibility());
		events.findViewById(R.id.infox_inProgress).performClick();
		Backend.settle();
		Activity detail = Find.tapRow(events, R.id.eventListview, 0);
		action(detail);
		assertEquals("请先登录", Find.toast());

		// a seeded member who joined an event that has ended
		App.signIn("13800000002", "123456");
		events.findViewById(R.id.infox_takePartIn).performClick();
		Backend.settle();
		Model.Activity ended = Backend.server().state().activities.get("912");
		int row = Find.titles(events, R.id.eventListview).indexOf(ended.title);
		assertEquals("已参与", Find.rows(events, R.id.eventListview).get(row).get(1));
		assertEquals("已结束", bar(Find.tapRow(events, R.id.eventListview, row)).rightText.getText().toString());
	}
}
