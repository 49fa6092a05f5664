package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.member;
import static com.priderel.app.me.MeSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.message.PushAgent;

import backend.Model.Member;
import backend.Model.Message;
import backend.State;

/** 我的消息: the unread count the push raises, the paged list and a message's text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class MessagesTest {

	/** The server sends a site message to the member. */
	static Message send(Member to, String title, String content) {
		State st = Backend.server().state();
		synchronized (st) {
			Message m = new Message();
			m.id = st.nextId();
			m.to = to.uid;
			m.title = title;
			m.from = "系统消息";
			m.content = content;
			m.time = st.now();
			st.messages.add(m);
			return m;
		}
	}

	@Test
	public void siteMessagePushRaisesUnreadCountUntilMessagesAreOpened() throws Exception {
		String mobile = Backend.newMember("abc123");
		Const.UNREADMESSAGE = 0; // a new process
		Activity main = MeSteps.signedIn(mobile, "abc123");
		Activity me = MeSteps.page(main);
		PushAgent push = PushAgent.getInstance(me);
		Backend.await("push enabled after sign-in", push::isEnabled);
		Message msg = send(member(mobile), "您的提问有了新回答", "专家回答了您关于小麦锈病的提问。");
		assertTrue(push.deliverCustomMessage("NEW_SITE_MSG:" + msg.id));
		assertTrue(push.deliverCustomMessage("NEW_SITE_MSG:" + msg.id));
		Backend.settle();
		TextView badge = ((ActivityTitle) me.findViewById(R.id.infox_personalTitle)).messagenumber;
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.infox_main_messagenumber)).getText().toString());

		me.findViewById(R.id.personalMyMessage).performClick();
		Activity list = App.next(me);
		assertTrue(rows(list).get(0).contains(msg.title));
		MeSteps.back(main);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.infox_main_messagenumber).getVisibility());

		MeSteps.tapRow(list, 0);
		Activity detail = App.next(list);
		assertEquals(msg.content, ((TextView) detail.findViewById(R.id.massageContent)).getText().toString());
	}

	@Test
	public void messagesComePagedAndOnlyTheMembersOwn() throws Exception {
		String mobile = Backend.newMember("abc123"), other = Backend.newMember("abc123");
		for (int i = 1; i <= 12; i++) {
			send(member(mobile), "第" + i + "条消息", "内容" + i);
		}
		send(member(other), "别人的消息", "不给你看");
		List<String> expected = new ArrayList<String>();
		synchronized (Backend.server().state()) {
			for (Message m : Backend.server().state().messages) {
				if (m.to.isEmpty() || m.to.equals(member(mobile).uid)) {
					expected.add(m.title);
				}
			}
		}
		Activity me = MeSteps.page(MeSteps.signedIn(mobile, "abc123"));
		me.findViewById(R.id.personalMyMessage).performClick();
		Activity list = App.next(me);
		assertEquals(10, rows(list).size());
		assertTrue(rows(list).get(0).contains("第12条消息"));

		MeSteps.pullUp(list);
		List<String> titles = new ArrayList<String>();
		for (List<String> row : rows(list)) {
			titles.add(row.get(1));
		}
		assertEquals(expected.size(), titles.size());
		assertTrue(titles.containsAll(expected));
		MeSteps.pullUp(list); // past the end: nothing more
		assertEquals(expected.size(), rows(list).size());
	}
}
