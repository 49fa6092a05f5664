package com.priderel.app;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.priderel.app.testing.App;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/**
 * The start command (README): launches the app's launcher activity under Robolectric against the backend
 * stand-in, lets the splash timers run (on a first run it taps the guide's button as a person does), prints the screen it reaches with its texts and saves it as
 * target/start.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity screen = App.mainScreen();
		System.out.println("Reached: " + screen.getClass().getSimpleName());
		for (String text : App.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		File png = new File("target/start.png");
		App.snapshot(screen, png);
		System.out.println("Screen saved as " + png.getPath());
	}
}
