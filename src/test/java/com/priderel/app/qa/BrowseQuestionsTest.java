/*
 * Drives the Q&A page's four lists against the test backend and checks what each list shows and
 * which qa/list requests it sends. Each test starts from App.mainScreen or a signed-in Qa.member
 * and opens the Q&A tab through Qa.tab. Rows are read through Qa.list, Qa.count and Qa.row, which
 * leave out pull-to-refresh headers and footers. Two tests swap the qa/list handler for
 * failingLists. Each removes that handler in a finally block, and the nearby test clears its
 * location properties the same way, so later tests see the normal server and no stored location.
 */
package com.priderel.app.qa;

import static org.junit.Assert.*;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AgriculturalTechnologyActivity;
import com.priderel.app.infox.activity.QuestionContentActivity;
import com.priderel.app.testing.*;
import backend.Model.Question;

/** The Q&A page's lists: newest questions page by page, nearby ones by the stored fix, and their empty states. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class BrowseQuestionsTest {
	/**
	 * Resource ids of the four lists the Q&A page hosts. Tests use each id both to find the view
	 * and, through Qa.list, to reach the inner ListView when a pull-to-refresh view wraps it.
	 */
	private static final int NEW = R.id.id_news_listview, NEAR = R.id.id_near_listview, MINE = R.id.id_me_listview,
			WAIT = R.id.id_wait_listview;

	/** Answers qa/list with a failure, noting each list's type and page asked for. */
	private static List<String> failingLists() {
		// The list is synchronized so that adds from the handler and reads from the test do not
		// race, whatever thread serves the request.
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// The replaced route records every request before failing it, so a test can check how many
		// requests a list sent and which page each asked for. The entry stays in place until the
		// caller removes it.
		Backend.server().replaced.put("qa/list", c -> {
			// Each entry reads like "new 2": the type param, a space, then the page param.
			asked.add(c.param("type") + " " + c.param("page"));
			// Every request fails, so the wanted page never arrives and the app has to ask for the
			// same page again.
			throw new backend.Fail(backend.Fail.INVALID, "busy");
		});
		return asked;
	}

	@Test
	public void newestQuestionsPageByPageAndATapOpensOne() throws Exception {
		Activity main = App.mainScreen();
		Activity qa = Qa.tab(main, R.id.infox_main_tab_agricultural);
		List<Question> newest = new ArrayList<Question>(Backend.server().state().questions.values());
		// Sorting by the negated time puts the newest first, the order the list must show.
		// List.sort is stable, so ties keep the map's order.
		newest.sort(Comparator.comparingLong((Question q) -> -q.time));
		ListView lv = Qa.list(qa, NEW);
		assertEquals(10, Qa.count(lv));
		assertTrue(Qa.row(lv, 0).contains(newest.get(0).content));
		// Each step loads one more page and checks two things: the count grows by ten, or to the
		// total on the last page, and the first new row is the next question in order. For
		// example, with 23 questions the counts go 20, then min(30, 23) = 23, and the loop ends at
		// shown = 30.
		for (int shown = 10; shown < newest.size(); shown += 10) {
			App.loadNext(qa.findViewById(NEW));
			assertEquals(Math.min(shown + 10, newest.size()), Qa.count(lv));
			assertTrue(Qa.row(lv, shown).contains(newest.get(shown).content));
		}
		App.loadNext(qa.findViewById(NEW)); // past the end: an empty page adds nothing
		assertEquals(newest.size(), Qa.count(lv));

		// Row 1 is tapped rather than row 0, so the detail check proves that the tapped row's
		// question opens, not simply the first one.
		Qa.tap(lv, 1);
		Activity detail = App.next(main);
		assertTrue(detail instanceof QuestionContentActivity);
		assertTrue(App.texts(detail.getWindow().getDecorView()).contains(newest.get(1).content));
	}

	@Test
	public void nearbyIsOrderedByDistanceFromTheStoredFix() throws Exception {
		// The stored location comes from these properties, so they are set before the app starts
		// and cleared in finally.
		System.setProperty("location.latitude", "37.46");
		System.setProperty("location.longitude", "121.45");
		try {
			Activity main = App.mainScreen();
			Qa.tab(main, R.id.infox_main_tab_agricultural);
			// The nearby tab lives inside the Q&A page, so the Q&A tab is opened first. Qa.tab
			// then finds the button on the current page before it looks on the main screen.
			ListView lv = Qa.list(Qa.tab(main, R.id.infox_agricultural_tab_near), NEAR);
			assertEquals(10, Qa.count(lv));
			assertTrue(Qa.row(lv, 0).contains("苹果树开花期遇到低温，怎样减少冻害？")); // asked at 37.46, 121.45
			assertTrue(Qa.row(lv, 9).contains("小麦返青后叶尖发黄，要不要现在追肥？")); // the 10th nearest seed: 34.75, 113.62
		} finally {
			System.clearProperty("location.latitude");
			System.clearProperty("location.longitude");
		}
	}

	@Test
	public void withoutAFixNearbyIsEmptyAndMineNeedsASignIn() throws Exception {
		Activity main = App.mainScreen();
		Activity qa = Qa.tab(main, R.id.infox_main_tab_agricultural);
		Qa.tab(main, R.id.infox_agricultural_tab_near);
		// With no location properties set, the nearby list loads no rows and shows its empty text
		// instead.
		assertEquals(0, Qa.count(Qa.list(qa, NEAR)));
		assertTrue(App.texts(qa.findViewById(NEAR)).contains("问题列表为空"));
		// No one is signed in here, so the mine list stays empty and shows a sign-in prompt
		// instead of rows.
		Qa.tab(main, R.id.infox_agricultural_tab_me);
		assertEquals(0, Qa.count(Qa.list(qa, MINE)));
		assertTrue(App.texts(qa.findViewById(MINE)).contains("您尚未登录"));
	}

	@Test
	public void aNextPageThatFailedIsAskedForAgain() throws Exception {
		// A signed-in member is needed so that the mine list can request pages too.
		Activity main = Qa.mainScreenOf(Qa.member());
		Activity qa = Qa.tab(main, R.id.infox_main_tab_agricultural);
		try {
			// All four lists run the same sequence in turn. A fresh failing handler is installed
			// for each list, so its count starts at zero.
			for (int id : new int[] { NEW, WAIT, NEAR, MINE }) {
				// A load while offline fails without reaching qa/list, yet the page it wanted must
				// still be the one asked for next.
				Backend.offline(true);
				App.loadNext(qa.findViewById(id)); // no network
				Backend.offline(false);
				List<String> asked = failingLists();
				App.loadNext(qa.findViewById(id)); // the server answers a failure
				App.loadNext(qa.findViewById(id));
				// Two loads produced two requests, both for page 2. Neither the offline failure
				// nor the server failure moved the list past the page it still lacks.
				assertEquals(2, asked.size());
				assertTrue(asked.toString(), asked.get(0).endsWith(" 2") && asked.get(1).endsWith(" 2"));
			}
		} finally {
			// Restores the network and the normal qa/list even when an assertion fails partway
			// through the loop.
			Backend.offline(false);
			Backend.server().replaced.remove("qa/list");
		}
	}

	@Test
	public void thePagesComeBackWhenTheSystemRecreatesThem() throws Exception {
		Qa.mainScreenOf(Qa.member());
		// Builds the Q&A page on its own, outside the main screen, so the controller can recreate
		// it.
		ActivityController<AgriculturalTechnologyActivity> c = Robolectric.buildActivity(AgriculturalTechnologyActivity.class).setup();
		Backend.settle();
		c.recreate(); // e.g. the screen turns
		Backend.settle();
		// After recreation the newest list shows its first page again: ten rows.
		assertEquals(10, Qa.count(Qa.list(c.get(), NEW)));
		// The handler is installed only after recreation, so it counts just the reloads that the
		// broadcast triggers.
		List<String> asked = failingLists();
		try {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("reflash")); // a question was asked
			Backend.settle();
		} finally {
			Backend.server().replaced.remove("qa/list");
		}
		// Sorted because the four requests may arrive in any order. The expected list has one
		// page-1 entry per list, so a second reload of any list would show up as an extra entry.
		Collections.sort(asked);
		assertEquals(Arrays.asList("me 1", "nearby 1", "new 1", "wait 1"), asked); // the shown pages only, once each
	}
}
