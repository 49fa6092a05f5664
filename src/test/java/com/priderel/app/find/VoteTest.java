package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.priderel.app.infox.R;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** 在线投票: the vote lists, a vote's options, casting a vote and its results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class VoteTest {

	/** On a vote's page: ticks the option and taps 投票. */
	static void vote(Activity detail, String option) {
		if (option != null) {
			Find.click(detail.findViewById(R.id.voteDetailListView), option);
		}
		detail.findViewById(R.id.onlineVoteDetailVoteing).performClick();
		Backend.settle();
	}

	@Test
	public void aVoteCastShowsInTheResultsAndTheBadge() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity main = Find.signedIn(mobile);
		Activity find = Find.page(main);
		assertEquals("n", Find.badge(find, R.id.id_vote_settingImgview));
		Activity votes = Find.tap(find, R.id.id_vote_settingImgview);
		List<String> titles = Find.titles(votes, R.id.onlineVoteListview);

		Activity detail = Find.tapRow(votes, R.id.onlineVoteListview, 0);
		List<List<String>> options = Find.rows(detail, R.id.voteDetailListView);
		assertEquals(titles.get(0), App.texts(detail.findViewById(R.id.voteTitle)).get(0));
		String mine = options.get(1).get(0);
		vote(detail, mine);
		assertEquals("投票成功", Find.toast());
		assertTrue(detail.isFinishing());
		Activity second = Find.tapRow(votes, R.id.onlineVoteListview, 1);
		vote(second, Find.rows(second, R.id.voteDetailListView).get(0).get(0));

		// the list was not reloaded: voting there again is refused by the server
		Activity again = Find.tapRow(votes, R.id.onlineVoteListview, 0);
		vote(again, mine);
		assertEquals("您已参与该项投票", Find.toast());
		assertFalse(again.isFinishing());

		// 已参与 lists both; the results show my choice and every option's share
		votes.findViewById(R.id.infox_vote_takePartIn).performClick();
		Backend.settle();
		assertEquals(2, Find.rows(votes, R.id.onlineVoteListview).size());
		assertEquals("已参与", Find.rows(votes, R.id.onlineVoteListview).get(1).get(1));
		Activity result = Find.tapRow(votes, R.id.onlineVoteListview, 0);
		ListView list = (ListView) result.findViewById(R.id.voteDetailListView);
		int sum = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = App.texts(list.getChildAt(i));
			assertEquals(row.get(0).equals(mine), ((CheckBox) list.getChildAt(i).findViewById(R.id.voteDetailItem)).isChecked());
			sum += Integer.parseInt(row.get(1).replaceAll("\\D", ""));
		}
		assertTrue(Math.abs(sum - 100) <= options.size());
		vote(result, null);
		assertEquals("您已参与该项投票", Find.toast());

		// back on the 发现 page the badge counts two fewer
		Activity page = Find.page(main);
		Instrumentation in = ReflectionHelpers.getField(page, "mInstrumentation");
		in.callActivityOnPause(page);
		in.callActivityOnResume(page);
		Backend.settle();
		assertEquals("9", Find.badge(page, R.id.id_vote_settingImgview));
	}

	@Test
	public void listPagesAndRefusedVotes() throws Exception {
		Activity votes = Find.tap(Find.page(Find.signedIn(Backend.newMember("123456"))), R.id.id_vote_settingImgview);
		assertEquals(10, Find.rows(votes, R.id.onlineVoteListview).size());
		Find.pullUp(votes, R.id.onlineVoteListview);
		assertEquals(11, Find.rows(votes, R.id.onlineVoteListview).size());
		Find.pullUp(votes, R.id.onlineVoteListview);
		assertEquals(11, Find.rows(votes, R.id.onlineVoteListview).size());

		// no option chosen
		Activity detail = Find.tapRow(votes, R.id.onlineVoteListview, 10);
		vote(detail, null);
		assertEquals("请选择投票选项", Find.toast());
		assertFalse(detail.isFinishing());

		// a vote that has ended
		votes.findViewById(R.id.infox_vote_finish).performClick();
		Backend.settle();
		List<List<String>> ended = Find.rows(votes, R.id.onlineVoteListview);
		assertEquals("已结束", ended.get(0).get(1));
		vote(Find.tapRow(votes, R.id.onlineVoteListview, 0), null);
		assertEquals("投票已结束", Find.toast());
	}
}
