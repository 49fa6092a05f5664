/*
 * Tests the Me page: a guest is sent to sign in from each member entry, and the member's card
 * fills once they do. It also checks that a specialist sees a rank and that each entry starts its
 * screen. The invite-code form is checked for its validation and for the reward it gives. The
 * share sheet is checked for what it posts and copies. Server `Member` objects from
 * `member(mobile)` are changed in place before sign-in, so the page shows those values.
 */
package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.*;
import static com.priderel.app.testing.App.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.*;
import com.priderel.app.infox.myview.SettingImgView;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.fb.FeedbackActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import backend.Model.Member;

/** The Me page (我): signing in from it, the member's card and counters, its entries, and invite codes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class MePageTest {

	static String clip(Activity a) {
		// Throws if nothing was copied, since the primary clip is read without a check.
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void aGuestIsSentToSignInAndThePageFillsAfterwards() throws Exception {
		String mobile = Backend.newMember("abc123");
		Member m = member(mobile);
		// Set on the server model before sign-in, so the page must show `30` and `8` once signed
		// in.
		m.integral = 30; // the member's points and gold
		m.coin = 8;
		Activity main = App.mainScreen();
		Activity me = mePage(main);
		// A guest sees no member card.
		assertEquals(View.GONE, me.findViewById(R.id.LoginLayout).getVisibility());
		for (int id : new int[] { R.id.personalMyAnswer, R.id.personalMyMessage, R.id.personalMyChat, R.id.personalMyCollection,
				R.id.personalFeiendCode, R.id.personalInviredFriend }) {
			tap(me, id);
			// Each of the six entries toasts the sign-in alert and starts `LoginActivity` rather
			// than its own screen.
			assertEquals(Const.UN_LOGIN_ALERT, toast());
			assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		}
		tap(me, R.id.login);
		Activity login = App.next(me);
		type(login, R.id.loginPhone, mobile);
		type(login, R.id.loginPassword, "abc123");
		tap(login, R.id.loginButton);
		assertEquals(View.VISIBLE, me.findViewById(R.id.LoginLayout).getVisibility()); // finishLogin
		assertEquals(m.name, text(me, R.id.userName));
		// The invite code and counters are checked only after returning to the main screen.
		App.back(main);
		assertEquals(m.code, text(me, R.id.inviteCode));
		assertEquals("30", text(me, R.id.integralCount));
		assertEquals("8", text(me, R.id.goldCount));
		assertEquals("0", text(me, R.id.answerCount));
		// An ordinary member's rank image is invisible but keeps its space, unlike a specialist's.
		assertEquals(View.INVISIBLE, me.findViewById(R.id.rankImg).getVisibility());
		tap(me, R.id.copyCode);
		assertEquals("已复制", toast());
		assertEquals(m.code, clip(me));
	}

	@Test
	public void aSpecialistSeesTheRankAndEachEntryOpensItsScreen() throws Exception {
		// A preset specialist account that has the rank `高级农艺师`.
		Activity me = page(signedIn("13800000001", "123456"));
		assertEquals("高级农艺师", text(me, R.id.rankName));
		assertEquals(View.VISIBLE, me.findViewById(R.id.rankImg).getVisibility());
		Object[][] entries = { { R.id.personalMyAnswer, MyQuestionAndAnswerActivity.class },
				{ R.id.personalMyMessage, MyMassageActivity.class }, { R.id.personalMyChat, ConversationListActivity.class },
				{ R.id.personalMyCollection, MyCollectionActivity.class }, { R.id.personalFeiendCode, SetFriendInvitedCode.class },
				{ R.id.personalPerfectInformation, PerfectInformationActivity.class }, { R.id.userImg, SetNameAndIconActivity.class },
				{ R.id.personalPrizeFeedBack, FeedbackActivity.class }, { R.id.infox_activitytitle_setting, SettingActivity.class },
				{ R.id.infox_activitytitle_msg, MyMassageActivity.class } };
		for (Object[] e : entries) {
			tap(me, (Integer) e[0]);
			// Every entry's tap is matched by the class of the last started intent.
			assertEquals(((Class<?>) e[1]).getName(), started().getComponent().getClassName());
		}
		tap(me, R.id.userImg);
		// The edit-profile screen receives the name shown on the card.
		assertEquals(text(me, R.id.userName), started().getStringExtra("name"));
		tap(me, R.id.personalGoodAssessment);
		Intent market = started();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Rating opens the store page for the app's own package.
		assertEquals("market://details?id=" + me.getPackageName(), market.getDataString());
		tap(me, R.id.myQrCord);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	static void submit(Activity form, String code) {
		type(form, R.id.friendCode, code);
		// Submitting is the done action on the form's title bar.
		done(form, R.id.setFriendInvitedCodeTitle);
	}

	@Test
	public void aFriendsInviteCodeIsTakenOnceAndRewardsTheFriend() throws Exception {
		String friend = Backend.newMember("abc123"), mobile = Backend.newMember("abc123");
		int points = member(friend).integral;
		Activity main = signedIn(mobile, "abc123");
		Activity me = page(main);
		tap(me, R.id.personalFeiendCode);
		Activity form = App.next(me);
		// The refusals come in order: an empty code, the member's own code, then a code no one
		// has.
		submit(form, "");
		assertEquals("邀请码不能为空", toast());
		submit(form, member(mobile).code);
		assertEquals("不能填写自己的邀请码", toast());
		submit(form, "YQ0");
		assertEquals("邀请码不存在", toast());
		submit(form, member(friend).code);
		assertTrue(form.isFinishing());
		// Success records the friend's code on the member and gives the friend 20 more points, for
		// example 0 becoming 20.
		assertEquals(member(friend).code, member(mobile).invitedBy);
		assertEquals(points + 20, member(friend).integral);

		App.back(main);
		SettingImgView item = me.findViewById(R.id.personalFeiendCode);
		assertEquals("您已经填写邀请码：" + member(friend).code, item.getItem().getText().toString());
		// Once a code is taken, the entry shows it and can no longer be tapped.
		assertFalse(item.isClickable());
		form = App.open(new Intent(me, SetFriendInvitedCode.class)); // a screen left open from before
		submit(form, member(Backend.newMember("abc123")).code);
		// A form opened after the code was taken is refused by the server.
		assertEquals("您已经填写过邀请码", toast());
	}

	@Test
	public void theInviteSheetSharesTheDownloadLinkWithTheOwnCode() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity me = page(signedIn(mobile, "abc123"));
		tap(me, R.id.personalInviredFriend);
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.shareToWeixin).performClick();
		Backend.settle();
		// The shared link carries the member's invite code and mid.
		String link = "http://info.example/app?code=" + member(mobile).code + "&mid=" + member(mobile).mid;
		List<UMSocialService.Post> posted = UMServiceFactory.getUMSocialService("com.umeng.share").getPostedShares();
		// The last post made through the share service is the one checked.
		assertEquals(SHARE_MEDIA.WEIXIN, posted.get(posted.size() - 1).platform);
		assertEquals("农资想做好，带上金草帽！ " + link, posted.get(posted.size() - 1).content);
		assertEquals("分享成功", toast());
		sheet.findViewById(R.id.shareCopyLink).performClick();
		assertEquals(link, clip(me));
	}
}
