/*
 * Robolectric tests of registration and the steps after it, run against the test backend, whose
 * state the assertions read directly. The main test goes from the sign-in screen through the
 * register form, nickname, column and enterprise subscriptions and tags to the main screen, with
 * App.next giving the screen each step started. The other tests cover refused registrations, a
 * column row bound again or bound to another account while server routes are replaced by lambdas,
 * and the avatar and nickname edit from the Me page. Each click helper calls Backend.settle before
 * it returns.
 */
package com.priderel.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.LableBindingActivity;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.infox.activity.RegisterAgreeActivity;
import com.priderel.app.infox.activity.SetNameAndIconActivity;
import com.priderel.app.infox.activity.SubscriptionColumnActivity;
import com.priderel.app.infox.activity.SubscriptionColumntwoActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;
import backend.State;

/** Register, then nickname and avatar, then the optional steps of app_setting.json (columnist, enterprise, tag). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class RegisterTest {
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Backend.settle();
	}

	/**
	 * Presses the right-hand text of the screen's ActivityTitle, which these steps use to go on or
	 * to save.
	 */
	private static void titleRight(Activity a, int titleId) {
		((ActivityTitle) a.findViewById(titleId)).rightText.performClick();
		Backend.settle();
	}

	/**
	 * Types the code and both passwords, then presses register; the phone field must already hold
	 * the number the code was sent to.
	 */
	private static void fillForm(Activity reg, String phone, String code, String pwd, String again) {
		type(reg, R.id.infox_register_textcode, code);
		type(reg, R.id.edittextpsd, pwd);
		type(reg, R.id.editNewPsdAgain, again);
		tap(reg, R.id.infox_register_btnRegister);
	}

	/** The intent with this action that `a` started for a result (the gallery and the crop screen are the host's). */
	private static Intent started(Activity a, String action) {
		// Drains every intent started for a result and keeps the last one with this action, so
		// later calls only see intents started after this one.
		Intent found = null;
		for (Object r; (r = shadowOf(a).getNextStartedActivityForResult()) != null;) {
			Intent i = ((org.robolectric.shadows.ShadowActivity.IntentForResult) r).intent;
			found = action.equals(i.getAction()) ? i : found;
		}
		// Fails with the action as the message when no started intent matched.
		assertNotNull(action, found);
		return found;
	}

	@Test
	public void registerThenNameAndOptionalStepsEndOnMainScreen() throws Exception {
		State st = Backend.server().state();
		// The inviter's points are noted first, so a rise after registering shows the invitation
		// was credited.
		Member inviter = st.memberBy("mobile", Backend.newMember("123456"));
		int inviterPoints = inviter.integral;
		String phone = AccountSteps.freePhone();
		Activity login = AccountSteps.loginScreen();
		tap(login, R.id.loginRegister);
		Activity reg = App.next(login);

		tap(reg, R.id.infox_register_aggrement);
		Activity agreement = App.next(reg);
		assertTrue(agreement instanceof RegisterAgreeActivity);
		// The agreement page is loaded into its WebView as data; the check looks for the
		// agreement's title in that data.
		assertTrue(shadowOf((WebView) agreement.findViewById(R.id.id_webview)).getLastLoadData().data.contains("用户注册协议"));

		type(reg, R.id.infox_register_userPhone, phone);
		tap(reg, R.id.button1);
		// Once the code is sent, the button shows the countdown, starting at 60 seconds.
		assertEquals("60s后重新获取", ((TextView) reg.findViewById(R.id.button1)).getText().toString());
		// The inviter's code goes in the invitation field, and the new member's invitedBy must
		// equal it.
		type(reg, R.id.invitedit, inviter.code);
		fillForm(reg, phone, AccountSteps.smsCode(phone, "register"), "abc123", "abc123");
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		Member m = st.memberBy("mobile", phone);
		assertEquals(State.md5("abc123"), m.password);
		assertEquals(inviter.code, m.invitedBy);
		assertTrue(inviter.integral > inviterPoints);
		// After registering, the app keeps the uid and the hashed password in preferences, the
		// same MD5 the server holds.
		assertEquals(m.uid, SharedPreferencesKit.getString(RuntimeEnvironment.getApplication(), "user.id"));
		assertEquals(m.password, SharedPreferencesKit.getString(RuntimeEnvironment.getApplication(), "app.last_login_pwd")); // hashed

		// App.next gives the screen the register form started once registration succeeded.
		Activity name = App.next(reg);
		assertTrue(name instanceof SetNameAndIconActivity);
		type(name, R.id.setNameAndIconUserName, "小麦张");
		titleRight(name, R.id.setNameAndIconTitle);
		assertEquals("小麦张", m.name);

		Activity columns = App.next(name);
		assertTrue(columns instanceof SubscriptionColumnActivity);
		// inRow finds the TextView showing the column's title and walks up its parents to the
		// row's subscribe button.
		TextView follow = (TextView) AccountSteps.inRow(columns, "老张说农技", R.id.selecColumnSubscription);
		follow.performClick();
		Backend.settle();
		assertEquals("已订阅", follow.getText().toString());
		titleRight(columns, R.id.id_sub_title);

		Activity enterprises = App.next(columns);
		assertTrue(enterprises instanceof SubscriptionColumntwoActivity);
		enterprises.finish(); // back, and 继续 again: the same next step
		titleRight(columns, R.id.id_sub_title);
		enterprises = App.next(columns);
		assertTrue(enterprises instanceof SubscriptionColumntwoActivity);
		follow = (TextView) AccountSteps.inRow(enterprises, "绿丰农业", R.id.selecColumnSubscription);
		follow.performClick();
		Backend.settle();
		assertEquals("已订阅", follow.getText().toString());
		titleRight(enterprises, R.id.id_sub_title);

		Activity tags = App.next(enterprises);
		assertTrue(tags instanceof LableBindingActivity);
		titleRight(enterprises, R.id.id_sub_title); // back on this step, 继续 again goes to the same next step
		assertTrue(App.next(enterprises) instanceof LableBindingActivity);
		AccountSteps.text(tags.getWindow().getDecorView(), "玉米").performClick();
		Backend.settle();
		assertTrue(m.tags.contains("102"));
		titleRight(tags, R.id.lableBindingTitle);
		// Pressing the title on the tag step ends the steps on the main screen.
		assertTrue(App.next(tags) instanceof MainActivity);
	}

	@Test
	public void aColumnRowBoundAgainKeepsItsStateAndActsOnItsOwnAccount() throws Exception {
		String mobile = Backend.newMember("123456");
		// Signing in first makes the subscription taps act on this member.
		App.signIn(mobile, "123456");
		// columnStep opens the column screen on its own, with an empty list in the setpList extra.
		Activity columns = columnStep();
		AccountSteps.inRow(columns, "老张说农技", R.id.selecColumnSubscription).performClick();
		Backend.settle();
		ListView list = ((PullToRefreshListView) columns.findViewById(R.id.pullToRefresh)).getRefreshableView();
		BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		adapter.notifyDataSetChanged(); // the rows are bound again, as after scrolling
		Backend.settle();
		// The button is looked up again in the rebound list, not reused from before the rebinding.
		TextView follow = (TextView) AccountSteps.inRow(columns, "老张说农技", R.id.selecColumnSubscription);
		assertEquals("已订阅", follow.getText().toString());
		follow.performClick(); // the next tap unsubscribes
		Backend.settle();
		assertEquals("订阅", follow.getText().toString());

		// an account without memo and count, bound into the first row's view, is the one the button acts on
		List<String> sent = new ArrayList<String>();
		// The list route returns two accounts: a columnist with memo and count, not subscribed,
		// and an enterprise without them, already subscribed; both follow routes only record the
		// request.
		Backend.server().replaced.put("channel/subscribes", c -> c.list(new JSONArray()
				.put(new JSONObject("{id:'c1',type:'Columnist',title:'甲',memo:'甲的专栏',image:'',count:3,isSubscribes:'false'}"))
				.put(new JSONObject("{id:'e2',type:'Enterprise',title:'乙',image:'',isSubscribes:'true'}"))));
		Backend.server().replaced.put("me/followColumnist", c -> { sent.add("columnist " + c.param("id")); return c.ok(); });
		Backend.server().replaced.put("me/followEnterprise", c -> { sent.add("enterprise " + c.param("id")); return c.ok(); });
		// The finally block removes all three replacements, so later tests get the normal routes.
		try {
			list = ((PullToRefreshListView) columnStep().findViewById(R.id.pullToRefresh)).getRefreshableView();
			// The first data row's view, just after the list's header rows.
			View row = list.getChildAt(list.getHeaderViewsCount());
			// Binds adapter position headers+1, the second account e2, into that same view, as a
			// list does when it reuses a row.
			list.getAdapter().getView(list.getHeaderViewsCount() + 1, row, list);
			row.findViewById(R.id.selecColumnSubscription).performClick();
			Backend.settle();
			// Only the enterprise follow was sent, so the button acted on the account bound last,
			// with that account's type.
			assertEquals("[enterprise e2]", sent.toString());
		} finally {
			Backend.server().replaced.remove("channel/subscribes");
			Backend.server().replaced.remove("me/followColumnist");
			Backend.server().replaced.remove("me/followEnterprise");
		}
	}

	private static Activity columnStep() throws Exception {
		Activity columns = App.open(new Intent(RuntimeEnvironment.getApplication(), SubscriptionColumnActivity.class)
				.putStringArrayListExtra("setpList", new ArrayList<String>()));
		Backend.settle();
		return columns;
	}

	@Test
	public void refusesTakenPhoneWrongCodeAndMismatchedPasswords() throws Exception {
		// A number that already has a member, used for the refusal.
		String taken = Backend.newMember("123456");
		String phone = AccountSteps.freePhone();
		Activity login = AccountSteps.loginScreen();
		tap(login, R.id.loginRegister);
		Activity reg = App.next(login);

		type(reg, R.id.infox_register_userPhone, taken);
		tap(reg, R.id.button1);
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.infox_register_userPhone, phone);
		tap(reg, R.id.button1);
		String code = AccountSteps.smsCode(phone, "register");
		// The code is right, so only the second password differing by one character causes the
		// refusal.
		fillForm(reg, phone, code, "abc123", "abc124");
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		// Whichever of 000000 and 111111 differs from the real code.
		fillForm(reg, phone, code.equals("000000") ? "111111" : "000000", "abc123", "abc123");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

		// After three refusals no member exists for the number, and the form is still open.
		assertNull(Backend.server().state().memberBy("mobile", phone));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void avatarAndNicknameFromMePage() throws Exception {
		String mobile = Backend.newMember("123456");
		Member m = Backend.server().state().memberBy("mobile", mobile);
		// The Me page is opened before App.signIn; tapping the avatar then opens the edit screen,
		// filled in with the member's current name.
		Activity me = AccountSteps.mePage(App.mainScreen());
		App.signIn(mobile, "123456");
		tap(me, R.id.userImg);
		Activity set = App.next(me);
		assertEquals(m.name, ((EditText) set.findViewById(R.id.setNameAndIconUserName)).getText().toString());

		tap(set, R.id.setNameAndIconUserIcon);
		// The dialog's negative button chooses the gallery, which is answered here as the device's
		// app would answer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Backend.settle();
		Intent pick = started(set, Intent.ACTION_PICK);
		// The gallery returns a content Uri, after which the app starts the crop screen; its
		// result carries a 250 by 250 bitmap in "data".
		shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = started(set, "com.android.camera.action.CROP");
		shadowOf(set).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));
		Backend.settle();
		// The uploaded picture becomes the member's header, a path under /images/upload/, and the
		// same path is kept in preferences.
		assertTrue(m.header.contains("/images/upload/"));
		assertEquals(m.header, SharedPreferencesKit.getString(set, "user.header"));

		// A single space counts as no nickname.
		type(set, R.id.setNameAndIconUserName, " ");
		titleRight(set, R.id.setNameAndIconTitle);
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		type(set, R.id.setNameAndIconUserName, "老李");
		titleRight(set, R.id.setNameAndIconTitle);
		assertEquals("老李", m.name);
		assertTrue("back to the Me page", set.isFinishing());
	}
}
