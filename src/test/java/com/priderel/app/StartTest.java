/*
 * Runs the real app under Robolectric through App's helpers against the BackendServer from
 * Backend, asserting which screen each launch reaches and what it shows or stores. Tests change
 * server answers by putting functions into server.replaced, keyed by document or endpoint, and
 * serverDocumentsBack clears them after each test. Member settings and sessions are changed
 * directly on server state while holding its lock. seenGuide and signedIn prepare
 * SharedPreferences so a launch skips the guide or starts signed in.
 */
package com.priderel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AdvertisementActivity;
import com.priderel.app.infox.activity.AdvertisementContentActivity;
import com.priderel.app.infox.activity.GuideActivity;
import com.priderel.app.infox.activity.InformationActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.infox.activity.SplashActivity;
import com.priderel.app.infox.bean.ChannelManage;
import com.priderel.app.infox.adapter.Nj_Pager_Adapter;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.BackendServer;
import backend.Model.Member;
import backend.Model.News;
import io.rong.imlib.RongIMClient;

/** The launch: from the launcher through Splash (and its branches) to the main screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class StartTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void serverDocumentsBack() {
		// Clears every override so the next test starts without them.
		Backend.server().replaced.clear();
	}

	@Test
	public void launcherReachesTheMainScreenWithTheFirstChannelsNews() throws Exception {
		Activity main = App.mainScreen();
		assertTrue(main instanceof MainActivity);
		InformationActivity page = (InformationActivity) ((MainActivity) main).getLocalActivityManager().getCurrentActivity();

		BackendServer server = Backend.server();
		List<String> titles = new ArrayList<String>(), news = new ArrayList<String>();
		String cid = null;
		// Expected values come from server state under its lock: the titles of channels with show
		// true in order, the first such channel's id, and that channel's news newest first, capped
		// at the 10 rows of a first page.
		synchronized (server.state()) {
			for (JSONObject ch : server.state().channels) {
				if (ch.getBoolean("show")) {
					cid = cid == null ? ch.getString("id") : cid;
					titles.add(ch.getString("title"));
				}
			}
			List<News> list = new ArrayList<News>();
			for (News n : server.state().news.values()) {
				if (n.cid.equals(cid)) {
					list.add(n);
				}
			}
			// Newest first, the order the rows must appear on screen.
			list.sort((a, b) -> Long.compare(b.time, a.time));
			for (News n : list.subList(0, Math.min(10, list.size()))) {
				news.add(n.title);
			}
		}
		// Each radio button in the channel strip must show a shown channel's title in server
		// order, and the first must be checked.
		RadioGroup strip = (RadioGroup) InformationActivity.mRadioGroup_content;
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			shown.add(((RadioButton) strip.getChildAt(i)).getText().toString());
		}
		assertEquals(titles, shown);
		assertTrue(((RadioButton) strip.getChildAt(0)).isChecked());

		ViewPager pager = page.findViewById(R.id.infox_information_viewpager);
		assertEquals(0, pager.getCurrentItem());
		View first = ((Nj_Pager_Adapter) pager.getAdapter()).getItem(0).getView();
		ListView list = ((PullToRefreshListView) first.findViewById(R.id.pullToRefresh)).getRefreshableView();
		// The ListView wraps its adapter in a HeaderViewListAdapter when header or footer views
		// are added, so the row adapter is unwrapped before rows are counted.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(news.size(), rows.getCount());
		for (int i = 0; i < news.size(); i++) {
			// Row i must contain news title i, which checks both content and order.
			assertTrue(App.texts(rows.getView(i, null, list)).contains(news.get(i)));
		}
	}

	@Test
	public void guestAccessOffSendsToSignIn() throws Exception {
		// With guest access switched off, the splash goes to sign-in and stores the config it
		// received under "app.config_json".
		Backend.server().replaced.put("app_setting.json", c -> appSetting().put("guest_access_switch", false));
		Activity next = App.next(App.launch());
		assertTrue(next instanceof LoginActivity);
		assertFalse(SharedPreferencesKit.getJsonObject(ctx, "app.config_json").getBoolean("guest_access_switch"));
	}

	@Test
	public void aConfigWithoutTheGuestFlagStillLeavesTheSplash() throws Exception {
		JSONObject setting = appSetting();
		setting.remove("guest_access_switch");
		// The lambda ignores its argument and always returns this copy without the key.
		Backend.server().replaced.put("app_setting.json", c -> setting);
		assertTrue(App.next(App.launch()) instanceof MainActivity);
	}

	@Test
	public void aGuestsChannelsAreNotRepeatedByASecondSplashInTheSameProcess() throws Exception {
		seenGuide();
		// The second splash runs in the same process. The channel count must stay the same, both
		// in the static default list and in the stored user channels.
		App.follow(App.launch(), 5000);
		int shown = ChannelManage.defaultUserChannels.size();
		assertTrue(shown > 0);
		App.follow(App.open(new Intent(ctx, SplashActivity.class)), 5000);
		assertEquals(shown, ChannelManage.defaultUserChannels.size());
		assertEquals(shown, ChannelManage.getManage(Application.getInstance().getSQLHelper()).getUserChannel().size());
	}

	@Test
	public void aMemberWithoutSubscribedChannelsKeepsEveryChannelToChooseFrom() throws Exception {
		signedIn();
		// me/info answers with an empty channel array, so every server channel must land among the
		// other channels and none among the user channels.
		Backend.server().replaced.put("me/info", c -> new JSONObject().put("code", 100).put("data", new JSONObject().put("channel", new JSONArray())));
		App.follow(App.launch(), 5000);
		synchronized (Backend.server().state()) {
			assertEquals(Backend.server().state().channels.size(), ChannelManage.defaultOtherChannels.size());
		}
		assertEquals(0, ChannelManage.defaultUserChannels.size());
	}

	@Test
	public void firstRunAndUpgradeShowTheGuideThenMain() throws Exception {
		// With fresh preferences, the first launch shows the guide and records firstOpen and the
		// current version code.
		Activity guide = App.next(App.launch());
		assertTrue(guide instanceof GuideActivity);
		assertTrue(SharedPreferencesKit.getBoolean(ctx, "firstOpen"));
		assertEquals(AppKit.getAppVersionCode(ctx), SharedPreferencesKit.getInt(ctx, "app.last_version", -1));

		ViewPager pager = guide.findViewById(R.id.infox_guide_viewpager);
		View enter = guide.findViewById(R.id.infox_guide_enter);
		// There is one indicator per guide page. The enter button stays hidden until the last
		// page, reached here without smooth scrolling.
		assertEquals(pager.getAdapter().getCount(), ((LinearLayout) guide.findViewById(R.id.infox_guide_pointGroup)).getChildCount());
		assertEquals(View.GONE, enter.getVisibility());
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		assertTrue(App.next(guide) instanceof MainActivity);

		// the next launch has seen the guide; after an upgrade it shows again
		assertTrue(App.next(App.launch()) instanceof AdvertisementActivity);
		// Storing the previous version code makes the next launch count as an upgrade.
		SharedPreferencesKit.putInt(ctx, "app.last_version", AppKit.getAppVersionCode(ctx) - 1);
		assertTrue(App.next(App.launch()) instanceof GuideActivity);
	}

	@Test
	public void adsCountDownOrAreSkippedOrOpenTheirContent() throws Exception {
		seenGuide();
		// Read from the same seed file the server serves when nothing is replaced.
		JSONArray ads = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/startad.json")), StandardCharsets.UTF_8));

		Activity ad = App.next(App.launch());
		assertTrue(ad instanceof AdvertisementActivity);
		assertEquals(ads.length(), ((ViewPager) ad.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(ads.length(), ((LinearLayout) ad.findViewById(R.id.pointGroup)).getChildCount());
		TextView countdown = ad.findViewById(R.id.downTime);
		String shown = countdown.getText().toString();
		assertTrue(shown, shown.matches("\\d秒"));
		// Two seconds start nothing and lower the single-digit count by two, for example from 5秒
		// to 3秒. Two more seconds start the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(App.next(ad));
		assertEquals(shown.charAt(0) - 2, countdown.getText().charAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(App.next(ad) instanceof MainActivity);

		ad = App.next(App.launch());
		ad.findViewById(R.id.infox_splashJumpOver).performClick();
		assertTrue(App.next(ad) instanceof MainActivity);

		ad = App.next(App.launch());
		ad.onBackPressed(); // the user leaves during the countdown, and the screen goes
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnDestroy(ad);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull("the countdown stopped with the screen", App.next(ad));

		ad = App.next(App.launch());
		// The page tagged with Integer 1 is the second ad. Its click passes the ad's action value
		// in the extra "vlaue", and the web view loads the same value.
		ad.findViewById(R.id.viewpager).findViewWithTag(1).performClick();
		Activity content = App.next(ad);
		assertTrue(content instanceof AdvertisementContentActivity);
		String target = ads.getJSONObject(1).getJSONObject("action").getString("value");
		assertEquals(target, content.getIntent().getStringExtra("vlaue"));
		assertEquals(target, shadowOf((WebView) content.findViewById(R.id.infox_advertisementContent_web)).getLastLoadedUrl());
		content.onBackPressed();
		assertTrue(App.next(content) instanceof MainActivity);
		// Leaving the content screen goes to main once, and the ad's timer starts nothing more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull("the ad's countdown was stopped", App.next(content));
	}

	@Test
	public void noAdsOrAFailedRequestGoStraightToMain() throws Exception {
		seenGuide();
		BackendServer server = Backend.server();
		server.replaced.put("startad.json", c -> new JSONArray());
		Activity splash = App.launch();
		// With an empty ad list nothing starts at once, and main follows within 500 ms.
		assertNull(App.next(splash));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(App.next(splash) instanceof MainActivity);

		// A null ad document, and after it a null settings document, still lead straight to main.
		server.replaced.put("startad.json", c -> null);
		assertTrue(App.next(App.launch()) instanceof MainActivity);

		server.replaced.put("app_setting.json", c -> null);
		assertTrue(App.next(App.launch()) instanceof MainActivity);
	}

	@Test
	public void storedLoginIsCheckedAndMemberSettingsAreStored() throws Exception {
		Member m = signedIn();
		synchronized (Backend.server().state()) {
			// Settings are changed on the server's member. PIC_ONLY_WIFI is removed to see how a
			// missing setting is handled.
			m.settings.put("NIGHT_MODE", "true");
			m.settings.put("SWIPE_LOOP", "true");
			m.settings.put("textSize", "max");
			m.settings.remove("PIC_ONLY_WIFI");
		}
		// Logging out of the IM client first means the current user id checked below can only come
		// from this launch.
		RongIMClient.getInstance().logout();
		App.follow(App.launch(), 5000);

		assertEquals(m.uid, SharedPreferencesKit.getString(ctx, "user.id"));
		assertEquals(m.rid, RongIMClient.getInstance().getCurrentUserId());
		assertTrue(SharedPreferencesKit.getBoolean(ctx, "NIGHT_MODE"));
		assertTrue(SharedPreferencesKit.getBoolean(ctx, "SWIPE_LOOP"));
		// FAV_SHARE is read with default true, so false proves the app stored a false value.
		assertFalse(SharedPreferencesKit.getBoolean(ctx, "FAV_SHARE", true));
		assertEquals("max", SharedPreferencesKit.getString(ctx, "textSize"));
		// a setting the server lacks takes its default here and there
		assertTrue(SharedPreferencesKit.getBoolean(ctx, "PIC_ONLY_WIFI", false));
		synchronized (Backend.server().state()) {
			assertEquals("true", m.settings.get("PIC_ONLY_WIFI"));
		}
	}

	@Test
	public void anExpiredSessionIsForgotten() throws Exception {
		Member m = signedIn();
		synchronized (Backend.server().state()) {
			// The stored session expires one unit before the server's current time. The launch
			// must clear user.id and user.token but keep the mobile number under
			// "app.last_login_key".
			Backend.server().state().sessions.get(SharedPreferencesKit.getString(ctx, "user.token")).expire = Backend.server().state().now() - 1;
		}
		App.follow(App.launch(), 5000);
		assertTrue(TextUtils.isEmpty(SharedPreferencesKit.getString(ctx, "user.id")));
		assertTrue(TextUtils.isEmpty(SharedPreferencesKit.getString(ctx, "user.token")));
		assertEquals(m.mobile, SharedPreferencesKit.getString(ctx, "app.last_login_key"));
	}

	/** A fresh member signed in through the sign-in screen, with the guide seen. */
	private Member signedIn() throws Exception {
		String mobile = Backend.newMember("123456");
		App.signIn(mobile, "123456");
		// Clearing the queued activities from sign-in keeps App.next after the next launch from
		// seeing them.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		seenGuide();
		synchronized (Backend.server().state()) {
			return Backend.server().state().memberBy("mobile", mobile);
		}
	}

	private void seenGuide() {
		// firstOpen plus the current version code mark the guide as seen for this version.
		SharedPreferencesKit.putBoolean(ctx, "firstOpen", true);
		SharedPreferencesKit.putInt(ctx, "app.last_version", AppKit.getAppVersionCode(ctx));
	}

	private static JSONObject appSetting() throws Exception {
		// Read fresh on every call, so a test can change its copy without affecting others.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/app_setting.json")), StandardCharsets.UTF_8));
	}
}
