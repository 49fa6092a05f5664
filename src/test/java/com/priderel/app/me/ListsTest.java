/*
 * Tests the Me page's favourites and messages lists: their paging, newest-first order, what
 * tapping a row opens, and the unread badge that site-message pushes raise. Favourites are added
 * through the app's own API client as the signed-in member. Messages are written straight into the
 * server state, and the client is told by a push. The steps shared with other Me tests (`page`,
 * `tap`, `rows`, `pullUp`, `tapRow`, `toast`, `member`) come from `MeSteps`.
 */
package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.*;
import static com.priderel.app.testing.App.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.message.PushAgent;

import backend.Model.Message;
import backend.State;

/** 我的收藏 and 我的消息: paged lists, what a row opens, and the unread count the push raises. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ListsTest {

	/** Fixture: the signed-in member adds a favourite, as the app's client does from the content screens. */
	static void favourite(Activity a, String type, String id) {
		// Action `"1"` adds the favourite, and the call must answer with code 100 or the fixture
		// fails.
		JSONObject r = Api.post("me/favorite", ApiParam.create().addParam("id", id).addParam("type", type).addParam("action", "1"), a);
		assertEquals(100, r.optInt("code"));
	}

	static Activity open(Activity me, int entry) throws Exception {
		tap(me, entry);
		// The screen the entry started is the one returned.
		return App.next(me);
	}

	static List<String> titles(Activity list, int column) {
		List<String> out = new ArrayList<String>();
		for (List<String> row : rows(list)) {
			// Favourite rows keep their title in column 0, message rows in column 1.
			out.add(row.get(column));
		}
		return out;
	}

	@Test
	public void favouritesComeNewestFirstAndANewsRowOpensItsArticle() throws Exception {
		Activity me = page(signedIn(Backend.newMember("abc123"), "abc123"));
		// Any question works; the first key is taken.
		String question = Backend.server().state().questions.keySet().iterator().next();
		favourite(me, "3", "101");
		favourite(me, "4", question);
		favourite(me, "5", "861");
		Activity list = open(me, R.id.personalMyCollection);
		// The expected order is the reverse of adding: type 5 (`"861"`) first, then the question,
		// then news `"101"`.
		assertEquals(Arrays.asList("小麦的生长习性", Backend.server().state().questions.get(question).content,
				"春耕备耕进入关键期，各地抓紧做好农资储备"), titles(list, 0));
		tapRow(list, 0); // a wiki entry: the list opens news only (types 1-3)
		assertNull(App.next(list));
		tapRow(list, 2);
		Activity article = App.next(list);
		assertEquals(InformationalContentActivity.class, article.getClass());
		assertEquals("101", article.getIntent().getStringExtra("newsId"));
	}

	@Test
	public void noFavouritesShowTheLabelAndManyComeInPages() throws Exception {
		Activity me = page(signedIn(Backend.newMember("abc123"), "abc123"));
		Activity list = open(me, R.id.personalMyCollection);
		assertEquals(View.VISIBLE, list.findViewById(R.id.noCollection).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.minelistView).getVisibility());
		// The first twelve news ids in key-set order, favourited in that order, so the last one
		// added is listed first.
		List<String> news = new ArrayList<String>(Backend.server().state().news.keySet()).subList(0, 12);
		for (String id : news) {
			favourite(me, "3", id);
		}
		list = open(me, R.id.personalMyCollection);
		// A page holds ten rows. The first pull adds the other two, and a third pull changes
		// nothing and toasts that all data is loaded.
		assertEquals(10, rows(list).size());
		pullUp(list);
		assertEquals(12, rows(list).size());
		pullUp(list);
		assertEquals(12, rows(list).size());
		assertEquals("数据加载完毕", toast());
		tapRow(list, 11);
		// Row 11 is the oldest favourite, the first id added.
		assertEquals(news.get(0), App.next(list).getIntent().getStringExtra("newsId"));
	}

	/** The server sends a site message to the member. */
	static Message send(String mobile, String title) {
		State st = Backend.server().state();
		// The message is built and appended under the state's monitor, with its id and time from
		// the state.
		synchronized (st) {
			Message m = new Message();
			m.id = st.nextId();
			m.to = member(mobile).uid;
			m.title = title;
			m.from = "系统消息";
			m.content = title + "：请查看详情。";
			m.time = st.now();
			st.messages.add(m);
			return m;
		}
	}

	@Test
	public void aSiteMessagePushRaisesTheUnreadCountAndTheMembersMessagesComePaged() throws Exception {
		String mobile = Backend.newMember("abc123");
		Const.UNREADMESSAGE = 0; // a new process
		Activity main = signedIn(mobile, "abc123");
		Activity me = page(main);
		PushAgent push = PushAgent.getInstance(me); // enabled by the sign-in
		// A message addressed to another member, which must not appear in this member's list.
		send(Backend.newMember("abc123"), "别人的消息");
		Message msg = null;
		for (int i = 1; i <= 12; i++) {
			// `msg` ends as the twelfth and newest message, the one expected at the top.
			String custom = "NEW_SITE_MSG:" + (msg = send(mobile, "第" + i + "条消息")).id;
			Backend.await("the push reaching the device", () -> push.deliverCustomMessage(custom));
		}
		Backend.settle();
		TextView badge = ((ActivityTitle) me.findViewById(R.id.infox_personalTitle)).messagenumber;
		// Twelve pushes show as `"12"` on both the page title and the main screen.
		assertEquals("12", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("12", text(main, R.id.infox_main_messagenumber));

		Activity list = open(me, R.id.personalMyMessage);
		App.back(main);
		// Returning to the main screen after opening the messages list hides both badges.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.infox_main_messagenumber).getVisibility());
		assertEquals(10, rows(list).size());
		assertEquals(msg.title, rows(list).get(0).get(1));
		List<String> mine = new ArrayList<String>();
		for (Message m : new ArrayList<Message>(Backend.server().state().messages)) {
			// Messages with an empty recipient count for every member, besides those sent to this
			// member's uid.
			if (m.to.isEmpty() || m.to.equals(member(mobile).uid)) {
				mine.add(m.title);
			}
		}
		Backend.offline(() -> pullUp(list)); // the network is down: page 2 is asked again by the next pull
		pullUp(list);
		pullUp(list); // past the end: nothing more
		// Every message addressed to this member ends up listed, including the page whose load
		// failed offline.
		assertEquals(mine.size(), rows(list).size());
		assertTrue(titles(list, 1).containsAll(mine));
		tapRow(list, 0);
		assertEquals(msg.content, text(App.next(list), R.id.massageContent));
		App.back(list); // back from the message: the first page afresh, no row twice
		assertEquals(10, rows(list).size());
		assertEquals(msg.title, rows(list).get(0).get(1));
	}
}
