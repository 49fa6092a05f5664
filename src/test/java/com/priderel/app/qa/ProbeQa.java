package com.priderel.app.qa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowMicrophone.class })

public class ProbeQa {
	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity main = App.mainScreen();
		((RadioButton) main.findViewById(R.id.infox_main_tab_agricultural)).performClick();
		Backend.settle();
		Activity qa = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		System.out.println("QA: " + qa.getClass() + " " + App.texts(qa.getWindow().getDecorView()));
		App.snapshot(main, new File("/tmp/qa-shots/qa.png"));
		PullToRefreshListView l = (PullToRefreshListView) qa.findViewById(R.id.id_news_listview);
		ListView lv = l.getRefreshableView();
		System.out.println("rows " + lv.getAdapter().getCount() + " children " + lv.getChildCount());
		lv.getChildAt(1).performClick();
		Activity d = App.next(main);
		System.out.println("NEXT: " + d);
		if (d == null) d = App.next(qa);
		System.out.println("DETAIL: " + d.getClass() + " " + App.texts(d.getWindow().getDecorView()));
		App.snapshot(d, new File("/tmp/qa-shots/detail.png"));
	}

	@Test
	public void answer() throws Exception {
		Activity main = App.mainScreen();
		String mobile = Backend.newMember("abc123");
		App.signIn(mobile, "abc123");
		((RadioButton) main.findViewById(R.id.infox_main_tab_agricultural)).performClick();
		Backend.settle();
		Activity qa = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		ListView lv = ((PullToRefreshListView) qa.findViewById(R.id.id_news_listview)).getRefreshableView();
		lv.getChildAt(1).performClick();
		Activity d = App.next(main);
		d.findViewById(R.id.myAnswer).performClick();
		Activity chat = App.next(d);
		System.out.println("CHAT: " + chat.getClass() + " " + App.texts(chat.getWindow().getDecorView()));
		android.widget.EditText input = find(chat.getWindow().getDecorView(), android.widget.EditText.class);
		input.setText("试试叶面喷硫酸镁");
		for (android.view.View v : all(chat.getWindow().getDecorView())) if (v instanceof android.widget.Button && "发送".equals(((android.widget.Button) v).getText().toString())) v.performClick();
		Backend.settle();
		System.out.println("CHAT2: " + App.texts(chat.getWindow().getDecorView()));
		java.util.List<io.rong.imlib.model.Message> ms = io.rong.imlib.RongIMClient.getInstance().getLatestMessages(io.rong.imlib.model.Conversation.ConversationType.PRIVATE, "r2");
		for (io.rong.imlib.model.Message m : ms) System.out.println("MSG " + m.getSenderUserId() + " -> " + m.getTargetId() + " " + new String(m.getContent().encode(), "UTF-8"));
	}

	@Test
	public void ask() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		System.setProperty("location.latitude", "36.88");
		System.setProperty("location.longitude", "118.74");
		System.setProperty("location.city", "寿光市");
		Activity main = App.mainScreen();
		String mobile = Backend.newMember("abc123");
		App.signIn(mobile, "abc123");
		((RadioButton) main.findViewById(R.id.infox_main_tab_agricultural)).performClick();
		Backend.settle();
		Activity qa = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		((com.priderel.app.infox.myview.ActivityTitle) qa.findViewById(R.id.infox_agriculturalTitle)).rightText.performClick();
		Activity ask = App.next(main);
		System.out.println("ASK: " + ask.getClass() + " " + App.texts(ask.getWindow().getDecorView()));
		
		// gallery: two pictures on the device
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		final android.database.MatrixCursor cur = new android.database.MatrixCursor(new String[] { android.provider.MediaStore.Images.Media.DATA, android.provider.MediaStore.Images.Media.DATE_MODIFIED });
		for (int i = 0; i < 2; i++) {
			File f = new File(dir, "p" + i + ".jpg");
			android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
			b.eraseColor(0xff00aa00 + i);
			try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o); }
			cur.addRow(new Object[] { f.getPath(), "" + i });
		}
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new android.content.ContentProvider() {
			public boolean onCreate() { return true; }
			public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return cur; }
			public String getType(android.net.Uri u) { return null; }
			public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
			public int delete(android.net.Uri u, String s, String[] a) { return 0; }
			public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
		});
		ask.findViewById(R.id.askQuestion_chooseImg).performClick();
		Activity pick = App.next(ask);
		final Activity pk = pick;
		Backend.await("pictures", () -> ((android.widget.GridView) pk.findViewById(R.id.image_gridview)).getAdapter() != null);
		System.out.println("PICK: " + pick.getClass() + " " + App.texts(pick.getWindow().getDecorView()));
		android.widget.GridView g = (android.widget.GridView) pick.findViewById(R.id.image_gridview);
		System.out.println("grid " + g.getAdapter().getCount() + " children " + g.getChildCount());
		g.performItemClick(g.getChildAt(0), 0, 0);
		pick.findViewById(R.id.image_button).performClick();
		shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivityForResult().intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		System.out.println("files grid " + ((android.widget.GridView) ask.findViewById(R.id.gridView1)).getAdapter().getCount());
		// voice
		android.view.View rec = ask.findViewById(R.id.askQuestion_voice);
		long t = android.os.SystemClock.uptimeMillis();
		rec.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		rec.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1500, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		System.out.println("play visible " + ask.findViewById(R.id.id_play).getVisibility());
		// place
		ask.findViewById(R.id.id_locationlayout).performClick();
		Activity city = App.next(ask);
		ListView l3 = (ListView) city.findViewById(R.id.listView3);
		System.out.println("CITY: " + App.texts(city.getWindow().getDecorView()));
		l3.performItemClick(null, 1, 1);
		shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivityForResult().intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		((android.widget.EditText) ask.findViewById(R.id.plantName)).setText("番茄");
		((android.widget.EditText) ask.findViewById(R.id.editText1)).setText("番茄叶子卷了怎么办");
		((com.priderel.app.infox.myview.ActivityTitle) ask.findViewById(R.id.askQuesyionTitle)).rightText.performClick();
		Backend.settle();
		System.out.println("finished " + ask.isFinishing());
		for (backend.Model.Question q : Backend.server().state().questions.values()) System.out.println("Q " + q.id + " " + q.content + " " + q.area + " " + q.lat + " " + q.images + " " + q.voice);
		Backend.settle();
		System.out.println("QA now: " + App.texts(qa.getWindow().getDecorView()));
		((RadioButton) qa.findViewById(R.id.infox_agricultural_tab_me)).performClick();
		Backend.settle();
		System.out.println("QA me: " + App.texts(qa.getWindow().getDecorView()));
	}

	static String route(String from, String to, String text, String extra) throws Exception {
		String body = "fromUserId=" + java.net.URLEncoder.encode(from, "UTF-8") + "&toUserId=" + java.net.URLEncoder.encode(to, "UTF-8") + "&objectName=RC:TxtMsg&content="
				+ java.net.URLEncoder.encode(new org.json.JSONObject().put("content", text).put("extra", extra).toString(), "UTF-8");
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://api.service.example/im/route").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void detail() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity main = App.mainScreen();
		String ma = Backend.newMember("abc123"), mb = Backend.newMember("abc123");
		backend.State st = Backend.server().state();
		backend.Model.Member a = st.memberBy("mobile", ma), b = st.memberBy("mobile", mb);
		backend.Model.Question q = new backend.Model.Question();
		synchronized (st) {
			q.id = st.nextId(); q.uid = a.uid; q.name = "番茄"; q.tag = "蔬菜"; q.content = "测试问题内容"; q.time = st.now(); q.gold = 5;
			q.voice = st.saveImage("#!AMR\n".getBytes(), "amr");
			q.images.add(backend.State.image("qa1.png"));
			st.questions.put(q.id, q);
		}
		System.out.println("ROUTE " + route(b.rid, a.rid, "可能是缺钾", "chat_issue:" + q.id + ":" + b.mid));
		System.out.println("ROUTE2 " + route(a.rid, b.rid, "那该怎么补？", "chat_issue_ask:" + q.id + ":" + b.mid + ":" + a.mid));
		App.signIn(ma, "abc123");
		((RadioButton) main.findViewById(R.id.infox_main_tab_agricultural)).performClick();
		Backend.settle();
		Activity qa = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		((RadioButton) qa.findViewById(R.id.infox_agricultural_tab_me)).performClick();
		Backend.settle();
		ListView lv = ((PullToRefreshListView) qa.findViewById(R.id.id_me_listview)).getRefreshableView();
		System.out.println("ME rows " + lv.getAdapter().getCount() + " " + App.texts(lv));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Activity d = App.next(main);
		System.out.println("D " + d + " " + App.texts(d.getWindow().getDecorView()));
		Backend.settle(3000);
		ListView al = (ListView) d.findViewById(R.id.answerList);
		android.view.View row = al.getAdapter().getView(0, null, al);
		System.out.println("ROW " + App.texts(row));
		// accept
		al.getChildAt(0).findViewById(R.id.id_adopted_text).performClick();
		Backend.settle();
		System.out.println("after accept " + q.state + " list " + App.texts(lv));
		// voice
		d.findViewById(R.id.id_voice).performClick();
		// image tap
		android.view.ViewGroup strip = (android.view.ViewGroup) d.findViewById(R.id.questionContentImglist);
		System.out.println("strip children " + strip.getChildCount());
		if (strip.getChildCount() > 0) { find(strip.getChildAt(0), android.widget.ImageView.class).performClick(); Activity iv = App.next(d); System.out.println("IMG " + iv); }
		// favourite
		((com.priderel.app.infox.myview.ActivityTitle) d.findViewById(R.id.questionContentTitle)).titleSearch.performClick();
		Backend.settle();
		System.out.println("fav " + a.favorites.keySet());
		// sign in as b, open detail, tap answer row -> answerer chat
		App.signIn(mb, "abc123");
		Activity d2 = App.open(new android.content.Intent(RuntimeEnvironment.getApplication(), com.priderel.app.infox.activity.QuestionContentActivity.class).putExtra("id", q.id));
		System.out.println("D2 " + App.texts(d2.getWindow().getDecorView()));
		String mc = Backend.newMember("abc123");
		App.signIn(mc, "abc123");
		Activity d3 = App.open(new android.content.Intent(RuntimeEnvironment.getApplication(), com.priderel.app.infox.activity.QuestionContentActivity.class).putExtra("id", q.id));
		ListView al3 = (ListView) d3.findViewById(R.id.answerList);
		al3.getChildAt(0).findViewById(R.id.id_goodlayout).performClick();
		Backend.settle();
		System.out.println("votes " + st.answers.values().stream().filter(x -> x.qid.equals(q.id)).map(x -> x.votes.toString()).collect(java.util.stream.Collectors.toList()));
		al3.performItemClick(al3.getChildAt(0), 0, 0);
		Activity ad = App.next(d3);
		Backend.settle(2000);
		System.out.println("AD " + ad + " " + App.texts(ad.getWindow().getDecorView()));
	}

	@Test
	public void specialists() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity main = App.mainScreen();
		String ma = Backend.newMember("abc123");
		App.signIn(ma, "abc123");
		((RadioButton) main.findViewById(R.id.infox_main_tab_circle)).performClick();
		Backend.settle();
		Activity circle = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		circle.findViewById(R.id.infox_circle_expertOnline).performClick();
		Activity so = App.next(main);
		Backend.settle();
		ListView lv = ((PullToRefreshListView) so.findViewById(R.id.pullToRefresh)).getRefreshableView();
		System.out.println("SO " + lv.getAdapter().getCount() + " " + App.texts(so.getWindow().getDecorView()));
		lv.getChildAt(1).findViewById(R.id.imageView1).performClick();
		Activity ud = App.next(so);
		System.out.println("UD " + App.texts(ud.getWindow().getDecorView()));
		ud.findViewById(R.id.askTA).performClick();
		Activity ask = App.next(ud);
		System.out.println("ASK " + ask);
		circle.findViewById(R.id.infox_circle_applyExpert).performClick();
		Backend.settle();
		Activity ap = App.next(main);
		System.out.println("AP " + ap + " " + App.texts(ap.getWindow().getDecorView()));
		((android.widget.EditText) ap.findViewById(R.id.specialistName)).setText("周专家");
		((android.widget.EditText) ap.findViewById(R.id.specialistPhoneNumber)).setText("13912345678");
		ap.findViewById(R.id.getCode).performClick();
		Backend.settle();
		String code = null;
		for (backend.Model.Captcha c : Backend.server().state().captchas.values()) if (c.phone.equals("13912345678")) code = c.code;
		((android.widget.EditText) ap.findViewById(R.id.specialistVerificationCode)).setText(code);
		ap.findViewById(R.id.specialistType).performClick();
		android.widget.PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("popup " + pw + " " + App.texts(pw.getContentView()));
		for (android.view.View v : all(pw.getContentView())) if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith("确")) v.performClick();
		((android.widget.EditText) ap.findViewById(R.id.specialistGoodForPlant)).setText("番茄");
		ap.findViewById(R.id.beGoodForAreaLayout).performClick();
		android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Backend.settle();
		System.out.println("type " + ((android.widget.TextView) ap.findViewById(R.id.specialistGoodType)).getText());
		ListView dl = (ListView) dlg.findViewById(R.id.dataList);
		System.out.println("areas " + dl.getAdapter().getCount());
		((android.widget.CheckBox) dl.getChildAt(0).findViewById(R.id.myProvinces)).setChecked(true);
		dlg.findViewById(R.id.ensure).performClick();
		((android.widget.EditText) ap.findViewById(R.id.specialistMemo)).setText("从事蔬菜植保十年");
		for (int id : new int[] { R.id.cardImgFrontage, R.id.cardImgback }) {
			ap.findViewById(id).performClick();
			android.app.AlertDialog ad = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
			System.out.println("dialog " + ad + " " + App.texts(ad.getWindow().getDecorView()) + " btn " + ad.getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
			ad.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
			Backend.settle();
			android.content.Intent pickI = shadowOf(ap).getNextStartedActivityForResult().intent;
			System.out.println("pick " + pickI);
			shadowOf(ap).receiveResult(pickI, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
			android.content.Intent crop = shadowOf(ap).getNextStartedActivityForResult().intent;
			System.out.println("crop " + crop);
			android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(250, 250, android.graphics.Bitmap.Config.ARGB_8888);
			shadowOf(ap).receiveResult(crop, Activity.RESULT_OK, new android.content.Intent().putExtra("data", bm));
		}
		((com.priderel.app.infox.myview.ActivityTitle) ap.findViewById(R.id.infox_ApplyForSpecialistActivity_title)).rightText.performClick();
		Backend.settle();
		for (org.json.JSONObject o : Backend.server().state().seedRows("x")) {}
		System.out.println("finished " + ap.isFinishing() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	static android.content.Intent last(Activity a) {
		org.robolectric.shadows.ShadowActivity.IntentForResult r, n = null;
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) n = r;
		return n.intent;
	}

	static <T> T find(android.view.View v, Class<T> c) {
		for (android.view.View x : all(v)) if (c.isInstance(x)) return c.cast(x);
		return null;
	}

	static java.util.List<android.view.View> all(android.view.View v) {
		java.util.List<android.view.View> out = new java.util.ArrayList<android.view.View>();
		out.add(v);
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(all(((android.view.ViewGroup) v).getChildAt(i)));
		return out;
	}
}
