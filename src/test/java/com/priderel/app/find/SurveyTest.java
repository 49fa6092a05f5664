package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.priderel.app.infox.R;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** 调查问卷: the survey lists, a survey's questions, answering it; a choice question left open is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class SurveyTest {

	/** The newest running survey, opened from the 发现 page of a fresh member; [find page, list, survey]. */
	static Activity[] openSurvey() throws Exception {
		Activity find = Find.page(Find.signedIn(Backend.newMember("123456")));
		Activity surveys = Find.tap(find, R.id.id_survey_settingImgview);
		assertEquals(Arrays.asList("农户施肥习惯调查", "农业资讯阅读体验调查", "农机使用情况调查"),
				Find.titles(surveys, R.id.questionListview));
		return new Activity[] { find, surveys, Find.tapRow(surveys, R.id.questionListview, 0) };
	}

	static void submit(Activity survey) {
		survey.findViewById(R.id.commitSurvey).performClick();
		Backend.settle();
	}

	@Test
	public void answersASurvey() throws Exception {
		Activity[] s = openSurvey();
		Activity survey = s[2];
		ListView questions = (ListView) survey.findViewById(R.id.questionSurveyDetailListView);
		assertEquals(Arrays.asList("您家种植面积有多大？", "5亩以下", "5到20亩", "20亩以上"), App.texts(questions.getChildAt(0)));
		Find.click(questions.getChildAt(0), "5到20亩");
		Find.click(questions.getChildAt(1), "复合肥");
		Find.click(questions.getChildAt(1), "有机肥");
		questions.setSelection(2);
		Backend.settle(100);
		View text = questions.getChildAt(questions.getChildCount() - 1);
		assertEquals("您对施肥还有哪些疑问？", App.texts(text).get(0));
		((EditText) text.findViewById(R.id.parentLayout).getTouchables().get(0)).setText("如何减少化肥用量");
		submit(survey);
		assertTrue(survey.isFinishing());

		// joined: listed under 已参与, cannot be answered twice, and the badge counts one fewer
		s[1].findViewById(R.id.infox_question_takePartIn).performClick();
		Backend.settle();
		assertEquals(Arrays.asList(Arrays.asList("农户施肥习惯调查", "已参与")),
				Find.rows(s[1], R.id.questionListview).stream().map(r -> r.subList(0, 2)).collect(java.util.stream.Collectors.toList()));
		submit(Find.tapRow(s[1], R.id.questionListview, 0));
		assertEquals("您已参与该项调查", Find.toast());
		Instrumentation in = ReflectionHelpers.getField(s[0], "mInstrumentation");
		in.callActivityOnPause(s[0]);
		in.callActivityOnResume(s[0]);
		Backend.settle();
		assertEquals("2", Find.badge(s[0], R.id.id_survey_settingImgview));
	}

	@Test
	public void anUnansweredChoiceQuestionIsRefused() throws Exception {
		Activity[] s = openSurvey();
		Activity survey = s[2];
		ListView questions = (ListView) survey.findViewById(R.id.questionSurveyDetailListView);
		Find.click(questions.getChildAt(0), "5亩以下");
		submit(survey);
		assertEquals("请回答：您常用哪些肥料？（可多选）", Find.toast());
		assertFalse(survey.isFinishing());

		// nothing joined yet; the finished tab lists the surveys that have ended
		s[1].findViewById(R.id.infox_question_takePartIn).performClick();
		Backend.settle();
		assertEquals(View.VISIBLE, s[1].findViewById(R.id.noQuestionData).getVisibility());
		s[1].findViewById(R.id.infox_question_finish).performClick();
		Backend.settle();
		assertEquals(Arrays.asList(Arrays.asList("去年秋收情况调查", "已结束"), Arrays.asList("冬季养殖防疫调查", "已结束")),
				Find.rows(s[1], R.id.questionListview).stream().map(r -> r.subList(0, 2)).collect(java.util.stream.Collectors.toList()));
	}
}
