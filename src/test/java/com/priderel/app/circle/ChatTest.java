/*
 * Drives the app's chat screens through the IM kit's client and checks what each chat shows and
 * sends. Each test signs in and reaches a conversation by tapping a group, by tapping a push
 * notification, or by having a message arrive from the server. It then reads the message rows that
 * Circle.list lays out and the extra string the app stamps on each sent message. The static chat
 * flags in Const carry state between screens, so they are reset before every test, and one test
 * sets IM_EXTRA on purpose. Sending goes through the send helper, which settles the backend before
 * any assertion runs.
 */
package com.priderel.app.circle;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.CircleGroupActivity;
import com.priderel.app.infox.activity.ConversationListActivity;
import com.priderel.app.infox.activity.EventDetailActivity;
import com.priderel.app.infox.activity.SubConversationListActivtiy;
import com.priderel.app.infox.im.IssueMessage;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.message.PushAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/**
 * Chat through the IM stand-in: ConversationActivity from rong:// URIs (group list, incoming messages, a push tap on
 * a question), the app's send and receive listeners, the issue message, the conversation lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ChatTest {
	/** The chat flags are statics: a new process starts with no chat open. */
	@Before
	public void newProcess() {
		// If an earlier test left a chat open, IS_CHAT would stay true, and incoming messages
		// would open nothing, as the received-messages test shows.
		Const.IS_CHAT = false;
		// A question chat's extra left here would otherwise be stamped on later plain replies; the
		// received-messages test checks that such a reply carries an empty extra.
		Const.IM_EXTRA = "";
	}

	@Test
	public void anEventChatSendsTextImageAndVoiceWithItsExtra() throws Exception {
		Activity circle = Circle.signedInPage("chat1");
		Activity event = App.open(new Intent(circle, EventDetailActivity.class).putExtra("id", "906"));
		ActivityTitle title = event.findViewById(R.id.eventDetailActivityTitle);
		title.rightText.performClick(); // 参加
		// The title switching to 参与讨论 shows the join request came back; only then does the event's
		// group count as joined and sit first in the group list.
		Backend.await("joined", () -> "参与讨论".equals(title.rightText.getText().toString()));

		Activity groups = App.open(new Intent(circle, CircleGroupActivity.class));
		Circle.row(Circle.loaded(groups.findViewById(R.id.groupList)), 0).performClick(); // joined groups come first
		Activity chat = App.next(groups);
		assertEquals("农资真假辨别有奖问答", App.text(chat, R.id.groupName));
		// The expected extra joins the event id with the signed-in member's mid from shared
		// preferences, e.g. "group_activity:906:" followed by that mid.
		String extra = "group_activity:906:" + SharedPreferencesKit.getString(chat, "user.mid");

		send(chat, "今天下午几点开始？");
		assertEquals(asList("今天下午几点开始？"), App.texts(Circle.list(chat)));
		App.find(chat.getWindow().getDecorView(), Button.class, "图片").performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		// The image button asks the system for ACTION_GET_CONTENT; no picker runs here, so the
		// chosen image's URI is handed back by hand on the next line.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Voice cannot be recorded in the test, so it is sent straight through RongIM; the app's
		// send listener must still add the extra.
		RongIM.getInstance().sendMessage(ConversationType.GROUP, "e906", VoiceMessage.obtain(Uri.parse("file:///voice.amr"), 4)); // the kit's voice input

		List<Message> sent = RongIMClient.getInstance().getLatestMessages(ConversationType.GROUP, "e906");
		// Messages come back in send order (text, image, voice), and each must carry the same
		// group_activity extra.
		assertEquals(asList(extra, extra, extra), asList(((TextMessage) sent.get(0).getContent()).getExtra(),
				((ImageMessage) sent.get(1).getContent()).getExtra(), ((VoiceMessage) sent.get(2).getContent()).getExtra()));
	}

	@Test
	public void aPushTapOnAQuestionOpensItsChatWithTheIssue() throws Exception {
		App.mainScreen();
		App.signIn("13800000001", "123456");
		// 李大姐 (r2, mid 50002) asks 张农技 (mid 50001) more about question 401
		assertTrue(PushAgent.getInstance(RuntimeEnvironment.getApplication()).tapNotification("ISSUE_ASK:401:50001:50002:r2:李大姐"));
		Backend.settle();
		// The push handler, not a screen, starts the chat, so the next screen is looked for with
		// no starting activity.
		Activity chat = App.next(null);
		assertEquals("[李大姐]的提问", App.text(chat, R.id.groupName));
		// Two messages are awaited: the issue message itself and the reply already in the
		// question's history.
		Backend.await("the issue and its chat", () -> RongIMClient.getInstance().getLatestMessages(ConversationType.PRIVATE, "r2").size() >= 2);
		List<String> shown = App.texts(Circle.list(chat));
		// The issue message renders as six rows: the question text, then area, crop, weather,
		// inputs and reward, each with its label.
		assertEquals(asList("大棚番茄下部叶片先发黄，叶脉间黄、叶脉还是绿的，慢慢往上长，这是什么原因？", "地区：寿光市", "作物：番茄",
				"天气：连阴雨", "药、肥：复合肥", "悬赏：10 个金币"), shown.subList(0, 6));
		assertTrue(shown.get(6).startsWith("从症状看像是缺镁"));
		View card = Circle.list(chat).getChildAt(0).findViewById(R.id.message_layout);
		// 260 is in dp, scaled by the display density, e.g. at density 1.0 the card must be at
		// least 260 px wide, so long text wraps instead of squeezing.
		assertTrue(card.getWidth() >= 260 * card.getResources().getDisplayMetrics().density); // the text runs in lines

		send(chat, "可以先喷一次硫酸镁");
		List<Message> messages = RongIMClient.getInstance().getLatestMessages(ConversationType.PRIVATE, "r2");
		// A reply in a question chat carries chat_issue_reply with the same ids, receiver and name
		// as the push payload.
		assertEquals("chat_issue_reply:401:50001:50002:r2:李大姐", ((TextMessage) messages.get(messages.size() - 1).getContent()).getExtra());
	}

	@Test
	public void aQuestionChatOpensInATurkishLocaleAndSkipsHistoryItKnowsNot() throws Exception {
		App.mainScreen();
		App.signIn("13800000001", "123456");
		// The history holds a message of a kind the app does not render (RC:LBSMsg with empty
		// content) followed by a plain text from r1.
		Backend.server().replaced.put("chat/history", c -> c.list(new JSONArray()
				.put(new JSONObject().put("fromUserId", "r2").put("objectName", "RC:LBSMsg").put("content", "{}"))
				.put(new JSONObject().put("fromUserId", "r1").put("objectName", "RC:TxtMsg").put("content", "{\"content\":\"先看叶背\"}"))));
		Locale locale = Locale.getDefault();
		// In Turkish, case mapping of the letter i differs from English, so any lookup that
		// changes case with the default locale would see different strings.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertTrue(PushAgent.getInstance(RuntimeEnvironment.getApplication()).tapNotification("ISSUE_ASK:401:50001:50002:r2:李大姐"));
			Backend.settle();
			App.next(null);
			Backend.settle();
		} finally {
			// Restoring the locale and dropping the replaced route in finally keeps both from
			// leaking into later tests even when a step throws.
			Locale.setDefault(locale);
			Backend.server().replaced.remove("chat/history");
		}
		List<Message> messages = RongIMClient.getInstance().getLatestMessages(ConversationType.PRIVATE, "r2");
		// Exactly two messages: the unknown history entry is skipped, and the text is stored once
		// even though the backend settles twice.
		assertEquals(2, messages.size()); // the issue and the text, once
		assertEquals("先看叶背", ((TextMessage) messages.get(1).getContent()).getContent());
	}

	@Test
	public void receivedMessagesOpenTheirChatAndTheListNamesThem() throws Exception {
		String mobile = Backend.newMember("chat2");
		Activity main = App.mainScreen();
		App.signIn(mobile, "chat2");
		RongIMClient im = RongIMClient.getInstance();
		assertTrue(im.receiveFromServer(ConversationType.PRIVATE, "r1", "r1", TextMessage.obtain("有问题可以问我")).get());
		Activity first = App.next(null);
		// A private chat's title names the sender, with two spaces around the name.
		assertEquals("与  张农技 对话中", App.text(first, R.id.groupName));
		Backend.await("the sender's name", () -> asList("张农技", "有问题可以问我").equals(App.texts(Circle.list(first))));
		// while a chat is open nothing else opens, nor for a message of a chat the app knows (with an extra)
		assertTrue(im.receiveFromServer(ConversationType.GROUP, "g601", "r2", TextMessage.obtain("明天浇水吗")).get());
		// With the first chat still open, the group message opens nothing.
		assertNull(App.next(null));
		first.findViewById(R.id.clooseChart).performClick();
		TextMessage followUp = TextMessage.obtain("叶背有白粉吗？");
		followUp.setExtra("chat_issue_ask:403:50005:50002");
		// A message with a chat_issue_ask extra belongs to a question chat the app already knows,
		// so it also opens nothing.
		assertTrue(im.receiveFromServer(ConversationType.PRIVATE, "r2", "r2", followUp).get());
		assertNull(App.next(null));

		assertTrue(im.receiveFromServer(ConversationType.GROUP, "g601", "r2", TextMessage.obtain("记得打药")).get());
		Activity chat = App.next(null);
		assertEquals("小麦种植交流群", App.text(chat, R.id.groupName));
		chat.findViewById(R.id.clooseChart).performClick();
		// an issue message with no text (a voice-only question)
		im.receiveFromServer(ConversationType.PRIVATE, "r2", "r2", IssueMessage.obtain(new JSONObject().put("area", "寿光市"))).get();
		chat = App.next(null);
		// With no question text, the area still shows, as the third row.
		assertEquals("地区：寿光市", App.texts(Circle.list(chat)).get(2));
		chat.findViewById(R.id.clooseChart).performClick();

		Const.IM_EXTRA = "chat_issue_ask:401:50001:50002"; // as an earlier question chat leaves it
		Activity me = App.tab(main, R.id.infox_main_tab_personal);
		me.findViewById(R.id.personalMyChat).performClick();
		Activity conversations = App.next(me);
		assertTrue(conversations instanceof ConversationListActivity);
		// Conversations are listed newest first, each name followed by its latest text; 李大姐's last
		// message is the textless issue, so her row has no preview line.
		List<String> rows = asList("我的会话", "李大姐", "小麦种植交流群", "记得打药", "张农技", "有问题可以问我");
		Backend.await("the names", () -> rows.equals(App.texts(conversations.getWindow().getDecorView())));
		// The sub-list screen shows the same rows.
		assertEquals(rows, App.texts(App.open(new Intent(main, SubConversationListActivtiy.class)).getWindow().getDecorView()));

		ListView list = Circle.list(conversations);
		// Position 2 is 张农技's conversation, the third in the list below the header.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		chat = App.next(conversations);
		assertEquals("张农技", App.text(chat, R.id.groupName));
		send(chat, "好的，谢谢");
		List<Message> messages = im.getLatestMessages(ConversationType.PRIVATE, "r1");
		// Two messages (the received one and the reply), and the reply's extra is empty despite
		// the leftover IM_EXTRA.
		assertEquals(asList(2, ""), asList(messages.size(), ((TextMessage) messages.get(1).getContent()).getExtra()));
	}

	@Test
	public void aVoiceQuestionPlayedAgainReleasesItsFinishedPlayer() throws Exception {
		String mobile = Backend.newMember("chat3");
		App.mainScreen();
		App.signIn(mobile, "chat3");
		IssueMessage voiceOnly = IssueMessage.obtain(new JSONObject().put("voiceUri", "http://data.service.example/images/q1.amr"));
		RongIMClient.getInstance().receiveFromServer(ConversationType.PRIVATE, "r2", "r2", voiceOnly).get();
		Activity chat = App.next(null);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every source reports a 1000 ms duration with no preparation delay, so 2000 ms of
		// settling plays it to the end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		View voice = Circle.list(chat).findViewById(R.id.iv_voice);
		voice.performClick();
		Backend.settle(2000); // played to its end
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
		voice.performClick();
		// A second tap releases the completed player, which moves it to END rather than replaying
		// it.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/** Types `text` into the chat's input and taps 发送. */
	private static void send(Activity chat, String text) {
		// The first EditText in the window is the chat input; its text is set directly, with no
		// typing events.
		App.find(chat.getWindow().getDecorView(), EditText.class, null).setText(text);
		App.find(chat.getWindow().getDecorView(), Button.class, "发送").performClick();
		// Settling lets the send listener stamp the message and store it before the caller reads
		// it back.
		Backend.settle();
	}
}
