package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.member;
import static com.priderel.app.me.MeSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ConversationListActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.MyCollectionActivity;
import com.priderel.app.infox.activity.MyMassageActivity;
import com.priderel.app.infox.activity.MyQuestionAndAnswerActivity;
import com.priderel.app.infox.activity.PerfectInformationActivity;
import com.priderel.app.infox.activity.SetFriendInvitedCode;
import com.priderel.app.infox.activity.SetNameAndIconActivity;
import com.priderel.app.infox.activity.SettingActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.fb.FeedbackActivity;

import backend.Model.Answer;
import backend.Model.Member;
import backend.State;

/** The Me page (我): the guest's way to sign in, the member's card and counters, and where each entry leads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class PersonalTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void guestIsSentToSignInAndThePageFillsAfterwards() throws Exception {
		String mobile = Backend.newMember("abc123");
		Member m = member(mobile);
		State st = Backend.server().state();
		synchronized (st) { // the member has points, gold and one accepted, agreed answer
			m.integral = 30;
			m.coin = 8;
			Answer a = new Answer();
			a.id = st.nextId();
			a.qid = st.questions.keySet().iterator().next();
			a.uid = m.uid;
			a.content = "SYS__TEXT:::及时喷药";
			a.accepted = true;
			a.votes.put("1", true);
			a.time = st.now();
			st.answers.put(a.id, a);
		}
		Activity main = App.mainScreen();
		Activity me = MeSteps.mePage(main);
		assertEquals(View.VISIBLE, me.findViewById(R.id.NoLoginLayout).getVisibility());
		assertEquals(View.GONE, me.findViewById(R.id.LoginLayout).getVisibility());
		for (int id : new int[] { R.id.personalMyAnswer, R.id.personalMyMessage, R.id.personalMyChat, R.id.personalMyCollection,
				R.id.personalFeiendCode, R.id.personalInviredFriend }) {
			me.findViewById(id).performClick();
			assertEquals(Const.UN_LOGIN_ALERT, toast());
			assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		}

		me.findViewById(R.id.login).performClick();
		Activity login = App.next(me);
		((EditText) login.findViewById(R.id.loginPhone)).setText(mobile);
		((EditText) login.findViewById(R.id.loginPassword)).setText("abc123");
		login.findViewById(R.id.loginButton).performClick();
		Backend.settle();
		assertEquals(View.VISIBLE, me.findViewById(R.id.LoginLayout).getVisibility()); // finishLogin
		assertEquals(m.name, text(me, R.id.userName));
		MeSteps.back(main); // back from the sign-in screen
		assertEquals(m.code, text(me, R.id.inviteCode));
		assertEquals("30", text(me, R.id.integralCount));
		assertEquals("8", text(me, R.id.goldCount));
		assertEquals("1", text(me, R.id.answerCount));
		assertEquals("1", text(me, R.id.acceptCount));
		assertEquals("1", text(me, R.id.agreeCount));
		assertEquals(View.INVISIBLE, me.findViewById(R.id.rankImg).getVisibility());

		me.findViewById(R.id.copyCode).performClick();
		assertEquals("已复制", toast());
		ClipboardManager clip = (ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(m.code, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aSpecialistSeesTheRankAndEachEntryOpensItsScreen() throws Exception {
		Activity me = MeSteps.page(MeSteps.signedIn("13800000001", "123456"));
		assertEquals("高级农艺师", text(me, R.id.rankName));
		assertEquals(View.VISIBLE, me.findViewById(R.id.rankImg).getVisibility());

		Map<Integer, Class<?>> entries = new LinkedHashMap<Integer, Class<?>>();
		entries.put(R.id.personalMyAnswer, MyQuestionAndAnswerActivity.class);
		entries.put(R.id.personalMyMessage, MyMassageActivity.class);
		entries.put(R.id.personalMyChat, ConversationListActivity.class);
		entries.put(R.id.personalMyCollection, MyCollectionActivity.class);
		entries.put(R.id.personalFeiendCode, SetFriendInvitedCode.class);
		entries.put(R.id.personalPerfectInformation, PerfectInformationActivity.class);
		entries.put(R.id.userImg, SetNameAndIconActivity.class);
		entries.put(R.id.personalPrizeFeedBack, FeedbackActivity.class);
		entries.put(R.id.infox_activitytitle_setting, SettingActivity.class);
		for (Map.Entry<Integer, Class<?>> e : entries.entrySet()) {
			me.findViewById(e.getKey()).performClick();
			assertEquals(e.getValue().getName(), started().getComponent().getClassName());
		}
		me.findViewById(R.id.userImg).performClick();
		Intent avatar = started();
		assertEquals("person", avatar.getStringExtra("personActivity"));
		assertEquals(text(me, R.id.userName), avatar.getStringExtra("name"));

		me.findViewById(R.id.personalGoodAssessment).performClick();
		Intent market = started();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + me.getPackageName(), market.getDataString());

		((ActivityTitle) me.findViewById(R.id.infox_personalTitle)).titleMsg.performClick();
		assertEquals(MyMassageActivity.class.getName(), started().getComponent().getClassName());
		me.findViewById(R.id.myQrCord).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
