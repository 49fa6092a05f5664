package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.OnlineVoteDetailActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** 在线投票 and 调查问卷: the lists, casting a vote and its results, answering a survey; refused answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class VoteAndSurveyTest {

	/** On a vote's page: ticks the option and taps 投票. */
	static void vote(Activity detail, String option) {
		if (option != null) {
			Find.click(detail.findViewById(R.id.voteDetailListView), option);
		}
		Find.tab(detail, R.id.onlineVoteDetailVoteing);
	}

	@Test
	public void aVoteCastShowsInTheResultsAndTheBadge() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity find = Find.page(mobile);
		assertEquals("n", Find.badge(find, R.id.id_vote_settingImgview));
		Activity votes = Find.tap(find, R.id.id_vote_settingImgview);
		List<String> titles = Find.titles(votes, R.id.onlineVoteListview);

		Activity detail = Find.tapRow(votes, R.id.onlineVoteListview, 0);
		List<List<String>> options = Find.rows(detail, R.id.voteDetailListView, 1);
		assertEquals(titles.get(0), App.texts(detail.findViewById(R.id.voteTitle)).get(0));
		String mine = options.get(1).get(0);
		// the ticked row's view bound for another option shows that option's own state
		ListView opts = detail.findViewById(R.id.voteDetailListView);
		Find.click(opts, mine);
		View ticked = opts.getChildAt(1);
		opts.getAdapter().getView(0, ticked, opts);
		assertFalse(((CheckBox) ticked.findViewById(R.id.voteDetailItem)).isChecked());
		opts.getAdapter().getView(1, ticked, opts);
		assertTrue(((CheckBox) ticked.findViewById(R.id.voteDetailItem)).isChecked());
		vote(detail, null);
		assertEquals("投票成功", Find.toast());
		assertTrue(detail.isFinishing());
		Activity second = Find.tapRow(votes, R.id.onlineVoteListview, 1);
		vote(second, Find.titles(second, R.id.voteDetailListView).get(0));

		// the list was not reloaded: voting there again is refused by the server
		Activity again = Find.tapRow(votes, R.id.onlineVoteListview, 0);
		vote(again, mine);
		assertEquals("您已参与该项投票", Find.toast());
		assertFalse(again.isFinishing());

		// 已参与 lists both; the results show my choice and every option's share
		Find.tab(votes, R.id.infox_vote_takePartIn);
		assertEquals(Arrays.asList(Arrays.asList(titles.get(0), "已参与"), Arrays.asList(titles.get(1), "已参与")),
				Find.rows(votes, R.id.onlineVoteListview, 2));
		Activity result = Find.tapRow(votes, R.id.onlineVoteListview, 0);
		ListView list = result.findViewById(R.id.voteDetailListView);
		int sum = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = App.texts(list.getChildAt(i));
			assertEquals(row.get(0).equals(mine), ((CheckBox) list.getChildAt(i).findViewById(R.id.voteDetailItem)).isChecked());
			sum += Integer.parseInt(row.get(1).replaceAll("\\D", ""));
		}
		assertTrue(Math.abs(sum - 100) <= options.size());
		// binding a result row's view for another option leaves the selection as it is
		List<String> chosen = new ArrayList<String>(OnlineVoteDetailActivity.chooseList);
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getAdapter().getView(i, list.getChildAt((i + 1) % list.getChildCount()), list);
		}
		assertEquals(chosen, OnlineVoteDetailActivity.chooseList);

		// back on the 发现 page the badge counts two fewer
		App.back(find);
		assertEquals("9", Find.badge(find, R.id.id_vote_settingImgview));
	}

	@Test
	public void listPagesAndRefusedVotes() throws Exception {
		Activity votes = Find.tap(Find.page(Backend.newMember("123456")), R.id.id_vote_settingImgview);
		assertEquals(10, Find.titles(votes, R.id.onlineVoteListview).size());
		App.loadNext(votes.findViewById(R.id.onlineVoteListview));
		assertEquals(11, Find.titles(votes, R.id.onlineVoteListview).size());
		App.loadNext(votes.findViewById(R.id.onlineVoteListview));
		assertEquals(11, Find.titles(votes, R.id.onlineVoteListview).size());

		// no option chosen
		Activity detail = Find.tapRow(votes, R.id.onlineVoteListview, 10);
		vote(detail, null);
		assertEquals("请选择投票选项", Find.toast());
		assertFalse(detail.isFinishing());

		// a vote that has ended
		Find.tab(votes, R.id.infox_vote_finish);
		assertEquals("已结束", Find.rows(votes, R.id.onlineVoteListview, 2).get(0).get(1));
		vote(Find.tapRow(votes, R.id.onlineVoteListview, 0), null);
		assertEquals("投票已结束", Find.toast());
	}

	@Test
	public void aFailedPageIsAskedForAgainAndALateAnswerStaysInItsTab() throws Exception {
		Activity votes = Find.tap(Find.page(Backend.newMember("123456")), R.id.id_vote_settingImgview);
		PullToRefreshListView list = votes.findViewById(R.id.onlineVoteListview);
		Backend.offline(() -> App.pull(list, true));
		assertFalse(list.isRefreshing());
		App.loadNext(list);
		assertEquals(11, Find.titles(votes, R.id.onlineVoteListview).size());

		// the answer for 已结束 comes after 进行中 was chosen again (and failed to load)
		votes.findViewById(R.id.infox_vote_finish).performClick();
		Find.answered();
		Backend.offline(() -> Find.tab(votes, R.id.infox_vote_inProgress));
		assertEquals(0, Find.titles(votes, R.id.onlineVoteListview).size());
	}

	/** The newest running survey, opened from the 发现 page of a fresh member; [find page, list, survey]. */
	static Activity[] openSurvey() throws Exception {
		Activity find = Find.page(Backend.newMember("123456"));
		Activity surveys = Find.tap(find, R.id.id_survey_settingImgview);
		assertEquals(Arrays.asList("农户施肥习惯调查", "农业资讯阅读体验调查", "农机使用情况调查"),
				Find.titles(surveys, R.id.questionListview));
		return new Activity[] { find, surveys, Find.tapRow(surveys, R.id.questionListview, 0) };
	}

	static void submit(Activity survey) {
		Find.tab(survey, R.id.commitSurvey);
	}

	@Test
	public void answersASurvey() throws Exception {
		Activity[] s = openSurvey();
		Activity survey = s[2];
		ListView questions = survey.findViewById(R.id.questionSurveyDetailListView);
		assertEquals(Arrays.asList("您家种植面积有多大？", "5亩以下", "5到20亩", "20亩以上"), App.texts(questions.getChildAt(0)));
		Find.click(questions.getChildAt(0), "5到20亩");
		Find.click(questions.getChildAt(1), "复合肥");
		// rows bound again, as after scrolling, keep their answers, and a further tick adds to them
		((BaseAdapter) questions.getAdapter()).notifyDataSetChanged();
		Backend.settle(100);
		assertTrue(App.find(questions.getChildAt(0), RadioButton.class, "5到20亩").isChecked());
		assertTrue(App.find(questions.getChildAt(1), CheckBox.class, "复合肥").isChecked());
		Find.click(questions.getChildAt(1), "有机肥");
		((BaseAdapter) questions.getAdapter()).notifyDataSetChanged();
		Backend.settle(100);
		assertTrue(App.find(questions.getChildAt(1), CheckBox.class, "复合肥").isChecked());
		assertTrue(App.find(questions.getChildAt(1), CheckBox.class, "有机肥").isChecked());
		questions.setSelection(2);
		Backend.settle(100);
		View text = questions.getChildAt(questions.getChildCount() - 1);
		assertEquals("您对施肥还有哪些疑问？", App.texts(text).get(0));
		((EditText) text.findViewById(R.id.parentLayout).getTouchables().get(0)).setText("如何减少化肥用量");
		submit(survey);
		assertTrue(survey.isFinishing());

		// joined: listed under 已参与, cannot be answered twice, and the badge counts one fewer
		Find.tab(s[1], R.id.infox_question_takePartIn);
		assertEquals(Arrays.asList(Arrays.asList("农户施肥习惯调查", "已参与")), Find.rows(s[1], R.id.questionListview, 2));
		submit(Find.tapRow(s[1], R.id.questionListview, 0));
		assertEquals("您已参与该项调查", Find.toast());
		App.back(s[0]);
		assertEquals("2", Find.badge(s[0], R.id.id_survey_settingImgview));
	}

	@Test
	public void anUnansweredChoiceQuestionIsRefused() throws Exception {
		Activity[] s = openSurvey();
		Activity survey = s[2];
		ListView questions = survey.findViewById(R.id.questionSurveyDetailListView);
		Find.click(questions.getChildAt(0), "5亩以下");
		submit(survey);
		assertEquals("请回答：您常用哪些肥料？（可多选）", Find.toast());
		assertFalse(survey.isFinishing());

		// nothing joined yet
		Find.tab(s[1], R.id.infox_question_takePartIn);
		assertEquals(View.VISIBLE, s[1].findViewById(R.id.noQuestionData).getVisibility());
	}
}
