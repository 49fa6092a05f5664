package com.priderel.app.qa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;
import java.io.File;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowContentResolver;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import backend.Model.Member;
import backend.Model.Question;
import backend.State;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/** What the Q&A tests share: members, the main screen's pages, list rows, the device's gallery and the IM service. */
final class Qa {
	static final String PASSWORD = "abc123";

	private Qa() {
	}

	static Member member() {
		return Backend.server().state().memberBy("mobile", Backend.newMember(PASSWORD));
	}

	/** The app started from the launcher to its main screen, then `m` signed in. */
	static Activity mainScreenOf(Member m) throws Exception {
		Activity main = App.mainScreen();
		App.signIn(m.mobile, PASSWORD);
		return main;
	}

	/** Taps a tab of the main screen (or of the Q&A page's own tabs) and returns the main screen's page. */
	static Activity tab(Activity main, int tab) {
		Activity page = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		View button = page == null ? null : page.findViewById(tab);
		((RadioButton) (button != null ? button : main.findViewById(tab))).performClick();
		Backend.settle();
		return ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** Data rows (a pull-to-refresh list's header and footer left out). */
	static int count(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The texts of data row `i`, as the list's adapter shows it. */
	static List<String> row(ListView lv, int i) {
		return App.texts(lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv));
	}

	/** Taps data row `i` as a finger does. */
	static void tap(ListView lv, int i) {
		int position = i + lv.getHeaderViewsCount();
		lv.setSelection(position);
		Backend.settle();
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (!row.performClick()) {
			lv.performItemClick(row, position, position);
		}
		Backend.settle();
	}

	static void titleRight(Activity a, int titleId) {
		((ActivityTitle) a.findViewById(titleId)).rightText.performClick();
		Backend.settle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A fixture: a question `asker` asked just now, with a reward, a photo and a voice note. */
	static Question question(Member asker, String content) {
		State st = Backend.server().state();
		synchronized (st) {
			Question q = new Question();
			q.id = st.nextId();
			q.uid = asker.uid;
			q.name = "番茄";
			q.content = content;
			q.gold = 5;
			q.images.add(State.image("qa1.png"));
			q.voice = st.saveImage("#!AMR\n|||".getBytes(StandardCharsets.US_ASCII), "amr");
			q.time = st.now();
			st.questions.put(q.id, q);
			return q;
		}
	}

	/** The last question `m` asked, from the server's state. */
	static Question lastOf(Member m) {
		Question q = null;
		for (Question x : Backend.server().state().questions.values()) {
			q = m.uid.equals(x.uid) ? x : q;
		}
		return q;
	}

	/** The IM service's part: routes the private text message the app sent last to `to` on to the backend. */
	static void routeLast(String to) throws Exception {
		List<Message> sent = RongIMClient.getInstance().getLatestMessages(Conversation.ConversationType.PRIVATE, to);
		Message m = sent.get(sent.size() - 1);
		JSONObject content = new JSONObject(new String(m.getContent().encode(), StandardCharsets.UTF_8));
		route(m.getSenderUserId(), to, content.getString("content"), content.getString("extra"));
	}

	/** The IM service's message routing: a private text message from one IM user to another, with its extra. */
	static void route(String from, String to, String text, String extra) throws Exception {
		String content = new JSONObject().put("content", text).put("extra", extra).toString();
		String body = "objectName=RC:TxtMsg&fromUserId=" + URLEncoder.encode(from, "UTF-8") + "&toUserId="
				+ URLEncoder.encode(to, "UTF-8") + "&content=" + URLEncoder.encode(content, "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example/im/route").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		assertEquals(100, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("code"));
	}

	/** The device's part: its media store lists these picture files. */
	static void gallery(File... pictures) {
		final MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED });
		for (File f : pictures) {
			rows.addRow(new Object[] { f.getPath(), String.valueOf(f.lastModified()) });
		}
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new android.content.ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return rows;
			}

			public String getType(Uri uri) {
				return "image/jpeg";
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** The system's part when a screen started for a result closes: its result reaches the screen that started it. */
	static void result(Activity caller, Activity started) {
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		Backend.settle();
	}
}
