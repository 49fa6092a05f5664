package com.priderel.app.qa;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.*;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotsQa {
	static void shot(Activity a, String n) throws Exception {
		Backend.settle(1000);
		App.snapshot(a, new File("/tmp/qa-shots/" + n + ".png"));
	}

	@Test
	public void shots() throws Exception {
		Activity main = App.mainScreen();
		App.signIn("13800000002", "123456");
		((RadioButton) main.findViewById(R.id.infox_main_tab_agricultural)).performClick();
		shot(main, "list");
		android.content.Context c = RuntimeEnvironment.getApplication();
		shot(App.open(new Intent(c, QuestionContentActivity.class).putExtra("id", "401")), "detail");
		shot(App.open(new Intent(c, AnswerDetailActivity.class).putExtra("qid", "401").putExtra("tmid", "50001")), "answerdetail");
		shot(App.open(new Intent(c, AskQuestionActivity.class)), "ask");
		shot(App.open(new Intent(c, Selectcity.class)), "city");
		shot(App.open(new Intent(c, SpecialistOnlineActivity.class)), "specialists");
		shot(App.open(new Intent(c, UserDetailActivity.class).putExtra("userId", "1")), "userdetail");
		shot(App.open(new Intent(c, ApplyBeSpecialist.class)), "apply");
		shot(App.open(new Intent(c, MyQuestionAndAnswerActivity.class).putExtra("title", "我的问答")), "myqa");
		shot(App.open(new Intent(c, ImageshowActivity.class).putExtra("max", 6)), "imageshow");
		shot(App.open(new Intent(c, ExChangeActivity.class)), "exchange");
	}
}
