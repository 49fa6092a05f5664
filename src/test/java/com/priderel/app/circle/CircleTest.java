/*
 * Checks the circle page's entries and its title popup, the specialist list's pulls without a
 * network, and the server-driven checks behind the two application entries. Taps go through
 * Circle.tap, which settles the backend, and Circle.started consumes the next requested intent, so
 * each check sees only what the last tap asked for.
 */
package com.priderel.app.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.PopupWindow;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ApplyBeSpecialist;
import com.priderel.app.infox.activity.ApplyForColumnActivity;
import com.priderel.app.infox.activity.SelectAColumnActivity;
import com.priderel.app.infox.activity.SpecialistOnlineActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** The circle page (圈子 tab): its entries, its popup, and the application checks through apply/applyState. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class CircleTest {
	@Test
	public void entriesAndPopup() throws Exception {
		// App.texts returns the window's texts in layout order: the title, then the nine entry
		// labels.
		Activity circle = Circle.page(App.mainScreen());
		assertEquals(Arrays.asList("圈子", "群聊", "建群", "专家在线", "成为专家", "企业动态", "企业入驻", "精选专栏", "开设专栏"),
				App.texts(circle.getWindow().getDecorView()));

		// entries the app leaves unfinished say so and open nothing
		for (int id : new int[] { R.id.infox_circle_groupChat, R.id.infox_circle_buildingGroup, R.id.infox_circle_Enterprise,
				R.id.infox_circle_EnterpriseEntering }) {
			// Resetting first keeps a toast from the previous entry from satisfying the check.
			ShadowToast.reset();
			Circle.tap(circle, id);
			assertEquals("建设中", ShadowToast.getTextOfLatestToast());
			// Null means the tap asked for no screen at all.
			assertNull(Circle.started());
		}
		Circle.tap(circle, R.id.infox_circle_expertOnline);
		assertEquals(SpecialistOnlineActivity.class.getName(), Circle.started());
		Circle.tap(circle, R.id.infox_circle_selectColumn);
		assertEquals(SelectAColumnActivity.class.getName(), Circle.started());

		// signed out, the applications ask to sign in first
		Circle.tap(circle, R.id.infox_circle_applyExpert);
		// Signed out, the check fails before any request, so the toast is already there after the
		// tap settles.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Circle.tap(circle, R.id.infox_circle_openColumn);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Neither application entry asked for a screen.
		assertNull(Circle.started());

		// Circle.popup taps the title's "+" only when no popup is already showing.
		PopupWindow popup = Circle.popup(circle);
		assertTrue(popup.isShowing());
		assertEquals(Arrays.asList("发起群聊", "扫一扫"), App.texts(popup.getContentView()));
		ShadowToast.reset();
		popup.getContentView().findViewById(R.id.pupopWindow_GroupChart).performClick();
		// 发起群聊 is also unfinished and only shows 建设中.
		assertEquals("建设中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void specialistsOnlineEndEachPullWithoutANetwork() throws Exception {
		Activity circle = Circle.page(App.mainScreen());
		Circle.tap(circle, R.id.infox_circle_expertOnline);
		Activity online = App.next(circle);
		PullToRefreshListView list = online.findViewById(R.id.pullToRefresh);
		ConnectivityManager cm = (ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network reads as not connected.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Both pull directions must end the same way: a toast and the refresh indicator cleared.
		for (boolean up : new boolean[] { false, true }) {
			App.pull(list, up);
			assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
			assertFalse(list.isRefreshing());
		}
		shadowOf(cm).setActiveNetworkInfo(network);
		// The network is back but the request fails, and the pull must still stop refreshing.
		Backend.offline(() -> App.pull(list, false)); // connected, but the request fails
		assertFalse(list.isRefreshing());
	}

	@Test
	public void applyChecksFollowTheServer() throws Exception {
		// a member who has applied for nothing may open both forms (state 1)
		Activity circle = Circle.signedInPage("circle1");
		Circle.tap(circle, R.id.infox_circle_applyExpert);
		// awaitStarted is needed because the app asks the server for the application state first
		// and only then starts the form.
		assertEquals(ApplyBeSpecialist.class.getName(), Circle.awaitStarted().getComponent().getClassName());
		Circle.tap(circle, R.id.infox_circle_openColumn);
		assertEquals(ApplyForColumnActivity.class.getName(), Circle.awaitStarted().getComponent().getClassName());

		// a specialist is told so without asking the server
		App.signIn("13800000001", "123456");
		ShadowToast.reset();
		Circle.tap(circle, R.id.infox_circle_applyExpert);
		assertEquals("您已经是专家", ShadowToast.getTextOfLatestToast());
		// No screen follows the toast.
		assertNull(Circle.started());
	}
}
