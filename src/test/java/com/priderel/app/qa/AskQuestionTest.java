/*
 * Robolectric tests for asking a question, asking a chosen specialist, and applying to become a
 * specialist. The Microphone shadow stands in for MediaRecorder so that a recording leaves an AMR
 * file of the right length. holdVoice presses the voice button for real elapsed time, because both
 * the button and the shadow time the take by the clock. askScreen and confirmPopup are shared
 * steps: one opens the ask screen from the Q&A tab, the other confirms the latest popup by its
 * label. Each test signs in a fresh member from Qa.member() and checks what the backend stored
 * through Qa.lastOf or the server state.
 */
package com.priderel.app.qa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ApplyBeSpecialist;
import com.priderel.app.infox.activity.AskQuestionActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.*;
import backend.Model.Captcha;
import backend.Model.Member;
import backend.Model.Question;

/** Asking (text, photos from the gallery and the camera, a voice note, weather, place), asking a chosen specialist,
 * and applying to become one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, AskQuestionTest.Microphone.class })
public class AskQuestionTest {
	/** The host's part, the device's microphone: a take from the microphone in AMR-NB is silence, written to the
	 * output file when it stops (the AMR header, then one empty frame per 20 ms). */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Wall-clock milliseconds at start(); stop() measures the take from here.
		 */
		private long started;

		@Override
		@Implementation
		protected void start() {
			// The super call comes first so that the shadow keeps recording the source, format and
			// output path it reports later.
			super.start();
			started = System.currentTimeMillis();
		}

		@Override
		@Implementation
		protected void stop() {
			super.stop();
			// Only microphone takes in AMR-NB get a file; any other recording is left unwritten.
			if (getAudioSource() != MediaRecorder.AudioSource.MIC || getOutputFormat() != MediaRecorder.OutputFormat.AMR_NB) {
				return; // not what this microphone records
			}
			// The file holds the 6-byte header and then one frame byte per 20 ms elapsed. For
			// example, 1300 ms gives 65 frames and 71 bytes.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
				for (long ms = started; ms < System.currentTimeMillis(); ms += 20) {
					out.write(0x7C);
				}
			} catch (Exception e) {
				// stop() declares no checked exception, so a write failure is rethrown unchecked
				// and fails the test.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Holds the voice button for `ms` of real time, as a finger does (the button times the take itself). */
	private static void holdVoice(Activity ask, long ms) throws Exception {
		View button = ask.findViewById(R.id.askQuestion_voice);
		// Both events share a down time t; the up event's time t + ms matches the real time slept
		// between them.
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A real sleep, not a looper idle, because the button and the Microphone both time the
		// take by the clock.
		Thread.sleep(ms);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
		Backend.settle();
	}

	private static Activity askScreen(Activity main) throws Exception {
		// Opens the Q&A tab, then taps its title's right button, which starts the ask screen.
		Qa.titleRight(Qa.tab(main, R.id.infox_main_tab_agricultural), R.id.infox_agriculturalTitle);
		Activity ask = App.next(main);
		assertTrue(ask instanceof AskQuestionActivity);
		return ask;
	}

	private static void confirmPopup(String label) {
		// The labels differ only in spaces ("确   定" here, "确  定" elsewhere), so the exact string
		// is required.
		App.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), TextView.class, label)
				.performClick();
	}

	@Test
	public void askWithPhotosVoiceWeatherAndPlaceThenFindItListed() throws Exception {
		Member me = Qa.member();
		// The place is set only while the main screen is built and is cleared afterwards, so other
		// tests run without one.
		System.setProperty("location.latitude", "23.13");
		System.setProperty("location.longitude", "113.26");
		System.setProperty("location.city", "广州市");
		Activity main;
		try {
			main = Qa.mainScreenOf(me);
		} finally {
			for (String p : new String[] { "latitude", "longitude", "city" }) {
				System.clearProperty("location." + p);
			}
		}
		Activity ask = askScreen(main);
		assertEquals("广州市", App.text(ask, R.id.mylocation));

		File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "leaf.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 64×48 JPEG, so the gallery screen can decode it.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Qa.gallery(picture);
		ask.findViewById(R.id.askQuestion_chooseImg).performClick();
		Activity pick = App.next(ask);
		GridView grid = pick.findViewById(R.id.image_gridview);
		// The gallery fills its grid asynchronously; tapping before the adapter exists would hit
		// nothing.
		Backend.await("the gallery", () -> grid.getAdapter() != null);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// After one pick, "5 more" remain.
		assertEquals("还可以选择5张", App.text(pick, R.id.image_tishi));
		pick.findViewById(R.id.image_button).performClick();
		Qa.result(ask, pick);
		ask.findViewById(R.id.askQuestion_takePhoto).performClick();
		// The camera's result carries its bitmap in the "data" extra, as the capture intent
		// returns it.
		shadowOf(ask).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))); // the camera
		// One image from the gallery plus one from the camera.
		assertEquals(2, ((GridView) ask.findViewById(R.id.gridView1)).getAdapter().getCount());

		// 1300 ms is over a second, so the take is kept and the play button appears.
		holdVoice(ask, 1300);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.id_play).getVisibility());
		ask.findViewById(R.id.id_weatherlayout).performClick();
		confirmPopup("确   定");
		assertEquals("晴", App.text(ask, R.id.textViewweather));
		ask.findViewById(R.id.id_locationlayout).performClick();
		Activity city = App.next(ask);
		Qa.list(city, R.id.listView1).performItemClick(null, 3, 3); // 山东省
		Qa.list(city, R.id.listView2).performItemClick(null, 2, 2); // 潍坊市
		Qa.list(city, R.id.listView3).performItemClick(null, 2, 2); // 寿光市
		Qa.result(ask, city);
		// The three chosen levels are joined into the location text.
		assertEquals("山东省潍坊市寿光市", App.text(ask, R.id.mylocation));
		Qa.type(ask, R.id.plantName, "黄瓜");
		Qa.type(ask, R.id.editText1, "黄瓜叶片边缘干枯是怎么回事？");
		Qa.titleRight(ask, R.id.askQuesyionTitle);
		assertTrue(ask.isFinishing());

		Question q = Qa.lastOf(me);
		assertEquals("黄瓜叶片边缘干枯是怎么回事？", q.content);
		// The area stores only the city, 潍坊市, not the full text shown on screen.
		assertEquals(List.of("蔬菜", "晴", "潍坊市"), List.of(q.tag, q.weather, q.area));
		assertEquals(23.13, q.lat, 1e-9);
		assertEquals(2, q.images.size());
		byte[] voice = new URL(q.voice).openStream().readAllBytes();
		assertTrue(new String(voice, StandardCharsets.US_ASCII).startsWith("#!AMR\n"));
		// The 6-byte header plus more than 50 frames; the 65 frames expected from 1300 ms leave
		// slack for timing.
		assertTrue(voice.length > 6 + 50); // 1.3 s of 20 ms frames

		// Opening the tab again reloads its lists, and the new question heads the newest, mine and
		// nearby lists.
		Activity qa = Qa.tab(main, R.id.infox_main_tab_agricultural); // the lists reloaded
		assertTrue(Qa.row(Qa.list(qa, R.id.id_news_listview), 0).contains(q.content));
		assertTrue(Qa.row(Qa.list(qa, R.id.id_me_listview), 0).contains(q.content));
		assertTrue(Qa.row(Qa.list(qa, R.id.id_near_listview), 0).contains(q.content));
		Qa.tab(main, R.id.infox_main_tab_personal).findViewById(R.id.personalMyAnswer).performClick();
		assertTrue(Qa.row(Qa.list(App.next(main), R.id.minelistView), 0).contains(q.content)); // 我的问答
	}

	@Test
	public void theRewardStaysWithinTheCoinsAndAFileThatIsNoPictureIsLeftOut() throws Exception {
		Member me = Qa.member();
		// Changes to a member in the shared state hold its lock, as other writers do.
		synchronized (Backend.server().state()) {
			me.coin = 50;
		}
		Activity ask = askScreen(Qa.mainScreenOf(me));
		Editable gold = ((EditText) ask.findViewById(R.id.textGold)).getText();
		gold.append("1");
		// Inserting 9 before 1 would make 91, above the 50 coins, so the edit is rejected and "1"
		// stays.
		gold.insert(0, "9"); // 91: more than the coins
		assertEquals("1", gold.toString());
		gold.insert(0, "4");
		// 41 is within 50 and was accepted; replacing both digits with 7 leaves "7".
		gold.replace(0, 2, "7"); // typed over the selected 41
		assertEquals("7", gold.toString());
		gold.delete(0, 1);
		assertEquals("", gold.toString());

		// With strict decoding, a file that holds no picture decodes to null instead of a
		// placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is no picture decodes to nothing, as on a device
		File notAPicture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "notes.jpg");
		try (FileOutputStream out = new FileOutputStream(notAPicture)) {
			out.write("not a picture".getBytes(StandardCharsets.US_ASCII));
		}
		ask.findViewById(R.id.askQuestion_chooseImg).performClick();
		// Result code 100 with an "image" path extra, as the gallery screen answers the ask
		// screen.
		shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivityForResult().intent, 100,
				new Intent().putExtra("image", notAPicture.getPath())); // the gallery's choice
		assertEquals(0, ((GridView) ask.findViewById(R.id.gridView1)).getAdapter().getCount());
	}

	@Test
	public void anEmptyQuestionOrAShortTakeIsRefused() throws Exception {
		Member me = Qa.member();
		Activity ask = askScreen(Qa.mainScreenOf(me));
		// Taken before the refused attempts, so any question they stored would show up in the
		// count.
		int questions = Backend.server().state().questions.size();
		Qa.type(ask, R.id.plantName, "黄瓜");
		Qa.titleRight(ask, R.id.askQuesyionTitle);
		assertEquals("问题描述不能为空", ShadowToast.getTextOfLatestToast());
		Qa.type(ask, R.id.plantName, "");
		Qa.type(ask, R.id.editText1, "叶子黄了");
		Qa.titleRight(ask, R.id.askQuesyionTitle);
		assertEquals("植物名称不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(questions, Backend.server().state().questions.size());

		// Under a second the take is dropped and the play button stays GONE.
		holdVoice(ask, 300); // under a second: the take is dropped
		assertEquals(View.GONE, ask.findViewById(R.id.id_play).getVisibility());
		Qa.type(ask, R.id.plantName, "黄瓜");
		Qa.titleRight(ask, R.id.askQuesyionTitle);
		Question q = Qa.lastOf(me);
		// No location properties were set in this test, so the area is empty; no voice was kept
		// either.
		assertEquals(List.of("叶子黄了", "", ""), List.of(q.content, q.voice, q.area)); // no voice, no fix, no place
		assertTrue(q.images.isEmpty());
	}

	@Test
	public void askASpecialistChosenFromThoseOnline() throws Exception {
		Member me = Qa.member();
		Activity main = Qa.mainScreenOf(me);
		Qa.tab(main, R.id.infox_main_tab_circle).findViewById(R.id.infox_circle_expertOnline).performClick();
		Activity online = App.next(main);
		ListView list = Qa.list(online, R.id.pullToRefresh);
		assertEquals(3, Qa.count(list)); // the seeded specialists
		assertTrue(Qa.row(list, 0).containsAll(List.of("张农技", "高级农艺师", "问TA")));
		// The first data row lies after the header views; its avatar opens the specialist's card.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.imageView1).performClick();
		Activity card = App.next(online);
		assertFalse(((WebView) card.findViewById(R.id.detailWebview)).getSettings().getJavaScriptEnabled()); // the card's text runs no script
		int[] counts = Backend.server().state().answerCounts("1"); // accepted, agreed, answers
		List<String> texts = App.texts(card.getWindow().getDecorView());
		assertEquals(texts.get(1), "张农技");
		// Each count is the text just before its label. The array order is accepted, agreed,
		// answers, so counts[2] pairs with "回答".
		assertEquals(List.of("" + counts[2], "" + counts[0], "" + counts[1]), List.of(texts.get(texts.indexOf("回答") - 1),
				texts.get(texts.indexOf("被采纳") - 1), texts.get(texts.indexOf("获赞") - 1)));

		card.findViewById(R.id.askTA).performClick();
		Activity ask = App.next(card);
		Qa.type(ask, R.id.plantName, "苹果");
		Qa.type(ask, R.id.editText1, "苹果树腐烂病刮治后涂什么药？");
		Qa.titleRight(ask, R.id.askQuesyionTitle);
		assertEquals("苹果树腐烂病刮治后涂什么药？", Qa.lastOf(me).content);
		// answerUid is the specialist's id, the same "1" whose counts were read above.
		assertEquals("1", Qa.lastOf(me).answerUid); // it waits for that specialist
	}

	@Test
	public void applyToBecomeASpecialist() throws Exception {
		Member me = Qa.member();
		Activity main = Qa.mainScreenOf(me);
		// With the backend down the type list never loads, so confirming the empty type popup
		// leaves the type blank.
		Backend.offline(() -> { // the types do not load
			Activity early = App.open(new Intent(main, ApplyBeSpecialist.class));
			early.findViewById(R.id.specialistType).performClick();
			confirmPopup("确  定");
			assertEquals("", App.text(early, R.id.specialistGoodType));
		});
		Activity circle = Qa.tab(main, R.id.infox_main_tab_circle);
		circle.findViewById(R.id.infox_circle_applyExpert).performClick();
		Backend.settle();
		Activity form = App.next(main);
		assertTrue(form instanceof ApplyBeSpecialist);
		Qa.titleRight(form, R.id.infox_ApplyForSpecialistActivity_title);
		// Submitting the empty form is refused with the fill-all-required toast.
		assertEquals("请您完善所有必填项信息", ShadowToast.getTextOfLatestToast());

		Qa.type(form, R.id.specialistName, "周建国");
		Qa.type(form, R.id.specialistPhoneNumber, me.mobile);
		form.findViewById(R.id.getCode).performClick();
		Backend.settle();
		// The code is taken from the captcha the backend stored for this phone, as the SMS would
		// deliver it.
		for (Captcha c : Backend.server().state().captchas.values()) {
			if (c.phone.equals(me.mobile)) {
				Qa.type(form, R.id.specialistVerificationCode, c.code); // the SMS
			}
		}
		form.findViewById(R.id.specialistType).performClick();
		confirmPopup("确  定");
		Qa.type(form, R.id.specialistGoodForPlant, "番茄,黄瓜");
		form.findViewById(R.id.beGoodForAreaLayout).performClick();
		Dialog areas = ShadowDialog.getLatestDialog();
		// The dialog is taken before settling; its province list fills in once the backend has
		// answered.
		Backend.settle();
		((CheckBox) ((ListView) areas.findViewById(R.id.dataList)).getChildAt(0).findViewById(R.id.myProvinces)).setChecked(true);
		areas.findViewById(R.id.ensure).performClick();
		Qa.type(form, R.id.specialistMemo, "从事蔬菜植保十年");
		for (int side : new int[] { R.id.cardImgFrontage, R.id.cardImgback }) {
			form.findViewById(side).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 相册
			Backend.settle(); // then the device's gallery and crop screens:
			// Two results follow in order: the gallery returns a content URI, then the crop screen
			// returns a 250×250 bitmap in "data".
			shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/7")));
			shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));
		}
		Qa.type(form, R.id.specialistEmail, "zhou@");
		Qa.titleRight(form, R.id.infox_ApplyForSpecialistActivity_title);
		assertEquals("请输入正确的邮箱", ShadowToast.getTextOfLatestToast());
		// The email is optional; clearing it removes the bad-email refusal.
		Qa.type(form, R.id.specialistEmail, ""); // it is optional
		String code = App.text(form, R.id.specialistVerificationCode);
		// Any six digits other than the real code: "111111" if the code is "000000", otherwise
		// "000000".
		Qa.type(form, R.id.specialistVerificationCode, "000000".equals(code) ? "111111" : "000000");
		Qa.titleRight(form, R.id.infox_ApplyForSpecialistActivity_title);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// After a wrong code the submit button stays clickable, so the member can try again.
		assertTrue(((ActivityTitle) form.findViewById(R.id.infox_ApplyForSpecialistActivity_title)).rightText.isClickable()); // to try again
		Qa.type(form, R.id.specialistVerificationCode, code);
		Qa.titleRight(form, R.id.infox_ApplyForSpecialistActivity_title);
		assertTrue(form.isFinishing());
		circle.findViewById(R.id.infox_circle_applyExpert).performClick();
		Backend.settle();
		// Once an application is pending, opening the form again only shows the under-review
		// toast.
		assertEquals("您的申请正在审核", ShadowToast.getTextOfLatestToast());
	}
}
