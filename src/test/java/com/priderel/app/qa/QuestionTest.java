/*
 * Exercises a question's detail page and the 我的问答 screen against the test backend, with the IM
 * service and push notifications driven by hand. Fixtures come from Qa.question and from Qa.route.
 * Route's extra field, "chat_issue:" then the question id and the sender's mid, ties a chat
 * message to a question, and answerOf then finds it among the server's answers. Pages open by
 * tapping list rows or through pushed, which taps a notification carrying a type and a question
 * id. Handlers and questions a test adds are removed in finally blocks, so later tests see the
 * shared server unchanged.
 */
package com.priderel.app.qa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.*;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AnswerDetailActivity;
import com.priderel.app.infox.activity.ImageViewActivity;
import com.priderel.app.infox.adapter.HistoryListviewAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.*;
import com.umeng.message.PushAgent;
import backend.Model.Answer;
import backend.Model.Member;
import backend.Model.Question;

/** A question's page (answering through the chat, accepting, voting, its other parts) and 我的问答. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class QuestionTest {
	/** Opens the question's page from a push notification the user taps. */
	private static Activity pushed(Activity main, String custom) throws Exception {
		// The custom string carries a type and a question id, such as "ISSUE_ANSWER:" followed by
		// q.id. The screen the tap opens is the next activity started from main.
		PushAgent.getInstance(RuntimeEnvironment.getApplication()).tapNotification(custom);
		Backend.settle();
		return App.next(main);
	}

	/** Types and sends a text in the chat screen that `from` opened; the IM service routes it to `to`. */
	private static void chat(Activity from, String text, String to) throws Exception {
		// The chat must already have been opened from `from`; the next activity it started is
		// taken as the chat screen.
		View chat = App.next(from).getWindow().getDecorView();
		App.find(chat, EditText.class, null).setText(text);
		App.find(chat, Button.class, "发送").performClick();
		// The sent message reaches the backend only when its routing is replayed here, so the
		// server holds the answer only after this call.
		Qa.routeLast(to);
	}

	/**
	 * A linear scan of the server's answers that returns the first match, or null when there is
	 * none. If a member answered twice, the result is whichever answer the map yields first.
	 */
	private static Answer answerOf(Question q, Member m) {
		for (Answer a : Backend.server().state().answers.values()) {
			if (a.qid.equals(q.id) && a.uid.equals(m.uid)) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void aMemberAnswersThroughTheChatAndTheAnswerShows() throws Exception {
		Member asker = Qa.member(), answerer = Qa.member();
		Question q = Qa.question(asker, "西瓜苗茎基部发黑倒伏，是什么病？");
		Activity main = Qa.mainScreenOf(answerer);
		Qa.tap(Qa.list(Qa.tab(main, R.id.infox_main_tab_agricultural), R.id.id_news_listview), 0);
		Activity detail = App.next(main);
		// A question someone else asked offers this member the answer button.
		assertEquals("我来回答", App.text(detail, R.id.myAnswer));
		detail.findViewById(R.id.myAnswer).performClick();
		chat(detail, "是猝倒病，苗床要控水", asker.rid);

		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(detail); // back
		// Once the resume settles, the server holds the answer and the page lists it.
		Backend.settle();
		// The server stores a text answer behind a "SYS__TEXT:::" prefix, while the row shows only
		// the bare text.
		assertEquals("SYS__TEXT:::是猝倒病，苗床要控水", answerOf(q, answerer).content);
		ListView answers = Qa.list(detail, R.id.answerList);
		assertEquals(1, answers.getAdapter().getCount());
		assertTrue(Qa.row(answers, 0).contains("是猝倒病，苗床要控水"));
	}

	@Test
	public void theAskerAcceptsOneAnswerAndOthersVoteOnce() throws Exception {
		Member asker = Qa.member(), answerer = Qa.member(), voter = Qa.member();
		Question q = Qa.question(asker, "葡萄叶片出现黄褐色斑点怎么办？");
		// The answer is routed before the asker signs in, so it already exists when the lists and
		// the page load.
		Qa.route(answerer.rid, asker.rid, "喷代森锰锌", "chat_issue:" + q.id + ":" + answerer.mid);
		Activity main = Qa.mainScreenOf(asker);
		Qa.tab(main, R.id.infox_main_tab_agricultural);
		ListView mine = Qa.list(Qa.tab(main, R.id.infox_agricultural_tab_me), R.id.id_me_listview);
		assertTrue(Qa.row(mine, 0).contains("未解决"));

		Activity detail = pushed(main, "ISSUE_ANSWER:" + q.id);
		assertFalse(detail.findViewById(R.id.myAnswer).isShown()); // the asker does not answer
		// The only answer sits in row 0, so its adopt label is the one to tap.
		TextView accept = Qa.list(detail, R.id.answerList).getChildAt(0).findViewById(R.id.id_adopted_text);
		assertEquals("采纳", accept.getText().toString());
		offline(accept); // an adoption that fails shows the answer as not adopted
		assertEquals("采纳", accept.getText().toString());
		accept.performClick();
		Backend.settle();
		// Adoption sets the question's state to "1" and flags the answer as accepted. It also
		// gives the answerer the 5 gold that Qa.question set as the reward.
		assertEquals("1", q.state);
		assertTrue(answerOf(q, answerer).accepted);
		assertEquals(5, answerer.coin); // the reward
		assertEquals("已采纳", accept.getText().toString());
		// A second tap is refused with a toast and adopts nothing again.
		accept.performClick();
		assertEquals("已有采纳", ShadowToast.getTextOfLatestToast());
		assertTrue(Qa.row(mine, 0).contains("已解决")); // the lists reloaded

		// The voter signs in on the same main screen, taking the asker's place.
		App.signIn(voter.mobile, Qa.PASSWORD);
		View row = Qa.list(pushed(main, "ISSUE_ACCEPT:" + q.id), R.id.answerList).getChildAt(0);
		offline(row.findViewById(R.id.id_goodlayout)); // a vote that fails is not counted, and may be cast again
		assertEquals("0同意", ((TextView) row.findViewById(R.id.id_agree_textview)).getText().toString());
		// One up vote turns "0同意" into "1同意".
		row.findViewById(R.id.id_goodlayout).performClick();
		Backend.settle();
		assertEquals("1同意", ((TextView) row.findViewById(R.id.id_agree_textview)).getText().toString());
		// A down vote after the up vote is refused. The server keeps exactly one vote, stored as
		// true under the voter's uid.
		row.findViewById(R.id.id_notgoodlayout).performClick();
		Backend.settle();
		assertEquals("您已进行评价", ShadowToast.getTextOfLatestToast());
		assertEquals(1, answerOf(q, answerer).votes.size());
		assertTrue(answerOf(q, answerer).votes.get(voter.uid));
	}

	/** Taps `v` while the network is down. */
	private static void offline(View v) throws Exception {
		// Settling inside the task lets the failed request finish while the network is still down.
		Backend.offline(() -> {
			v.performClick();
			Backend.settle();
		});
	}

	@Test
	public void aQuestionsPageOffersFollowUpsPicturesVoiceFavouriteAndShare() throws Exception {
		Member asker = Qa.member(), answerer = Qa.member(), reader = Qa.member();
		Question q = Qa.question(asker, "草莓灰霉病怎么防？");
		Qa.route(answerer.rid, asker.rid, "注意通风降湿", "chat_issue:" + q.id + ":" + answerer.mid);
		Activity main = Qa.mainScreenOf(asker);
		Activity detail = pushed(main, "ISSUE_NOTIFY:" + q.id);
		// The follow-up opens a chat with the answerer, which is why the message is routed to the
		// answerer's rid.
		Qa.list(detail, R.id.answerList).getChildAt(0).findViewById(R.id.id_asklayout).performClick(); // 追问
		chat(detail, "要喷药吗？", answerer.rid);

		App.signIn(reader.mobile, Qa.PASSWORD);
		// The same notification opens the page again, now for the reader, who neither asked nor
		// answered.
		detail = pushed(main, "ISSUE_NOTIFY:" + q.id);
		ActivityTitle title = detail.findViewById(R.id.questionContentTitle);
		// On this page the title's search view serves as the favourite button.
		title.titleSearch.performClick();
		Backend.settle();
		assertTrue(reader.isFavorite("4", q.id));
		title.titleOther.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shareToWeixin).performClick();
		Backend.settle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// Tapping the first picture opens ImageViewActivity with that picture's URL as its "image"
		// extra.
		App.find(detail.findViewById(R.id.questionContentImglist), ImageView.class, null).performClick();
		Activity picture = App.next(detail);
		assertTrue(picture instanceof ImageViewActivity);
		assertEquals(q.images.get(0), picture.getIntent().getStringExtra("image"));

		// The clip is expected in the infox folder of external storage, under the last segment of
		// q.voice. It must be 9 bytes, because Qa.question saved the nine ASCII characters
		// "#!AMR", a newline and "|||".
		File voice = new File(Environment.getExternalStorageDirectory(), "infox/" + q.voice.substring(q.voice.lastIndexOf('/') + 1));
		// The clip is stored in the background, so the test waits for the file instead of only
		// settling.
		Backend.await("the voice note", () -> voice.length() == 9);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Gives every source a length of 1000 ms and no preparation delay, so a player can start
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device plays it
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		detail.findViewById(R.id.id_voice).performClick();
		// The first player created must have started, and on the local file rather than on the
		// remote URL.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(voice.getPath()), players.get(0).getDataSource());

		Qa.tap(Qa.list(detail, R.id.answerList), 0);
		Activity thread = App.next(detail);
		assertTrue(thread instanceof AnswerDetailActivity);
		// Waits a fixed time for the thread's messages to load.
		Backend.settle(1000);
		List<String> texts = App.texts(thread.getWindow().getDecorView());
		// The follow-up was sent after the answer yet is listed above it, so the thread shows the
		// later message first.
		assertTrue(texts.indexOf("要喷药吗？") >= 0 && texts.indexOf("要喷药吗？") < texts.indexOf("注意通风降湿"));
	}

	@Test
	public void aRowBoundAgainShowsOnlyItsAnswerAndAClipThatCannotLoadDoesNotPlay() throws Exception {
		Member asker = Qa.member(), speaker = Qa.member(), writer = Qa.member();
		Question q = Qa.question(asker, "玉米叶片发红是缺什么？");
		Qa.route(speaker.rid, asker.rid, "语音", "chat_issue:" + q.id + ":" + speaker.mid);
		Qa.route(writer.rid, asker.rid, "缺磷，追施磷肥", "chat_issue:" + q.id + ":" + writer.mid);
		// Turns the speaker's stored answer into a voice answer whose clip cannot load. The number
		// after the last colon is what the row shows as 3″.
		answerOf(q, speaker).content = "SYS__VOICE:::http://data.service.example/images/none.amr:3";
		ListView answers = Qa.list(pushed(Qa.mainScreenOf(asker), "ISSUE_NOTIFY:" + q.id), R.id.answerList);
		// The order of the two rows is not fixed. The voice row is found by its 3″ label, and the
		// text row is the other one, 1 - voiceAt.
		int voiceAt = Qa.row(answers, 0).contains("3″") ? 0 : 1;
		View row = answers.getChildAt(voiceAt);
		TextView voice = row.findViewById(R.id.voiceContent);
		answers.getAdapter().getView(1 - voiceAt, row, answers); // the voice row's view bound for the text answer
		// Rebinding must hide the voice view and fill in the text, so nothing of the voice answer
		// remains.
		assertEquals(View.GONE, voice.getVisibility());
		assertEquals("缺磷，追施磷肥", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

		// Bound back to the voice answer, the same view hides its text view.
		answers.getAdapter().getView(voiceAt, row, answers);
		assertEquals(View.GONE, row.findViewById(R.id.tv_content).getVisibility());
		voice.performClick(); // the clip cannot be loaded: no player, and a later tap may try again
		assertTrue((boolean) voice.getTag(R.id.tag_2));
	}

	@Test
	public void myQuestionsAndAnswersListMyQuestionItsAnswerAndMyAnswer() throws Exception {
		Member me = Qa.member(), other = Qa.member();
		Question mine = Qa.question(me, "韭菜根蛆怎么治？");
		Qa.route(other.rid, me.rid, "用辛硫磷灌根", "chat_issue:" + mine.id + ":" + other.mid);
		Question theirs = Qa.question(other, "蒜苗叶尖发黄是缺什么？");
		Qa.route(me.rid, other.rid, "可能缺硫", "chat_issue:" + theirs.id + ":" + me.mid);
		Activity main = Qa.mainScreenOf(me);
		Qa.tab(main, R.id.infox_main_tab_personal).findViewById(R.id.personalMyAnswer).performClick();
		Activity screen = App.next(main);
		// The first text in the window is the screen's title.
		assertEquals("我的问答", App.texts(screen.getWindow().getDecorView()).get(0));
		ListView list = Qa.list(screen, R.id.minelistView);
		assertEquals(3, Qa.count(list)); // newest first:
		assertTrue(Qa.row(list, 0).containsAll(List.of(me.name, theirs.content))); // my answer
		assertTrue(Qa.row(list, 1).containsAll(List.of(other.name, mine.content))); // the answer to my question
		assertTrue(Qa.row(list, 2).containsAll(List.of(me.name, mine.content))); // my question
	}

	@Test
	public void myQuestionsAndAnswersAskAgainForAFailedPageAndStopThePullWhenOffline() throws Exception {
		Member me = Qa.member();
		List<Question> mine = new ArrayList<Question>();
		try {
			// Eleven questions make a full first page of ten plus one row on the second page.
			for (int i = 0; i < 11; i++) {
				mine.add(Qa.question(me, "第" + i + "问"));
			}
			Activity main = Qa.mainScreenOf(me);
			// While the screen opens, me/issue answers success with empty data, so the first load
			// shows the empty text.
			Backend.server().replaced.put("me/issue", c -> new JSONObject().put("code", 100).put("data", new JSONObject()));
			Activity screen;
			try {
				Qa.tab(main, R.id.infox_main_tab_personal).findViewById(R.id.personalMyAnswer).performClick();
				screen = App.next(main);
			} finally {
				Backend.server().replaced.remove("me/issue");
			}
			PullToRefreshListView ptr = screen.findViewById(R.id.minelistView);
			assertTrue(App.texts(ptr).contains("问题列表为空"));
			// With the normal server back, a pull fills page one: 10 of the 11 rows.
			App.pull(ptr, false);
			assertEquals(10, Qa.count(ptr.getRefreshableView()));

			// Page 2 is tried twice, first offline and then against a failing server. Neither
			// attempt may move the list past page 2.
			Backend.offline(() -> App.loadNext(ptr));
			Backend.server().replaced.put("me/issue", c -> {
				throw new backend.Fail(backend.Fail.INVALID, "服务器忙");
			});
			try {
				App.loadNext(ptr);
			} finally {
				Backend.server().replaced.remove("me/issue");
			}
			// The third try reaches the normal server and adds the eleventh row, which shows the
			// failures asked for page 2 again rather than skipping it.
			App.loadNext(ptr);
			assertEquals(11, Qa.count(ptr.getRefreshableView()));

			// With no active network, the pull must be refused with a toast and the refreshing
			// state ended rather than left running.
			shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			App.pull(ptr, true);
			assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
			assertFalse(ptr.isRefreshing());
		} finally {
			// Removes the eleven questions under the state's lock, so later list counts do not
			// include them.
			synchronized (Backend.server().state()) {
				for (Question q : mine) {
					Backend.server().state().questions.remove(q.id);
				}
			}
		}
	}

	/**
	 * Builds one history entry in the shape the adapter reads. It holds the sender, the receiver,
	 * the current time, the message type, and the content as a JSON string.
	 */
	private static JSONObject line(String from, String to, String type, JSONObject content) throws Exception {
		return new JSONObject().put("fromUserId", from).put("toUserId", to).put("timestamp", System.currentTimeMillis())
				.put("objectName", type).put("content", content.toString());
	}

	@Test
	public void aReusedThreadRowShowsOnlyItsOwnMessageAndAVoiceThatCannotPlayIsIgnored() throws Exception {
		Activity main = App.mainScreen();
		// Three entries: a text from r1 to r2, an info notice, and a voice message from r2 to r1.
		HistoryListviewAdapter adapter = new HistoryListviewAdapter(new JSONArray()
				.put(line("r1", "r2", "RC:TxtMsg", new JSONObject().put("content", "先浇水")))
				.put(line("r2", "r2", "RC:InfoNtf", new JSONObject().put("message", "对方已读")))
				.put(line("r2", "r1", "RC:VcMsg", new JSONObject().put("content", "AAAA"))), main);
		Backend.server().replaced.put("member/info/r_r1.json", c -> {
			c.state.wait(500); // 张农技's name comes late; the server answers the others meanwhile
			return new JSONObject().put("title", "张农技");
		});
		try {
			// Row 0's view is rebound to row 1 before r1's delayed lookup returns. The late result
			// must not write into a view that now shows row 1.
			View row = adapter.getView(0, null, null);
			adapter.getView(1, row, null); // the view is reused before the name comes
			Backend.settle();
			// The first three texts come from the info row alone, and the text message 先浇水 is
			// gone.
			assertEquals(List.of("李大姐", "回复", "李大姐"), App.texts(row).subList(0, 3));
			assertFalse(App.texts(row).contains("先浇水"));
		} finally {
			Backend.server().replaced.remove("member/info/r_r1.json");
		}
		View voice = adapter.getView(2, null, null).findViewById(R.id.id_voice);
		voice.performClick(); // the saved clip cannot be played
		// The view's own tag becomes true once playback fails, and that is what is checked here.
		assertEquals(true, voice.getTag());
	}
}
