package com.priderel.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.lidroid.xutils.HttpUtils;

import backend.BackendServer;
import backend.State;

/**
 * Test harness: starts the backend stand-in once on a free port, points the app's HTTP at it through the JVM
 * proxy properties, and runs the main looper until the app's callbacks have run.
 */
public final class Backend {
	private static BackendServer server;

	private Backend() {
	}

	public static synchronized BackendServer server() {
		if (server == null) {
			try {
				server = BackendServer.start(0, Paths.get("stubs/server/data"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		return server;
	}

	/** The network goes down (each request of the app fails to connect) or comes back. */
	public static void offline(boolean down) {
		System.setProperty("http.proxyPort", String.valueOf(down ? 1 : server().port()));
	}

	/** Runs `step` while the network is down, then brings it back. */
	public static void offline(Step step) throws Exception {
		offline(true);
		try {
			step.run();
		} finally {
			offline(false);
		}
	}

	/** A step of a test. */
	public interface Step {
		void run() throws Exception;
	}

	private static int phones;

	/** A fixture: a new member made in the server's state (as registration would), with a phone number no other test uses. */
	public static String newMember(String password) {
		BackendServer s = server();
		synchronized (s.state()) {
			String mobile = String.valueOf(13900000000L + (++phones) * 7919 % 100000000L);
			s.state().newMember(mobile, State.md5(password));
			return mobile;
		}
	}

	/** Runs the main looper (timers included, up to `ms` of clock) until no request is open and nothing is left to run. */
	public static void settle(long ms) {
		long clock = 0, end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = server().busy() > 0 || HttpUtils.openRequests() > 0;
			if (!busy && clock < ms) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				clock += 100;
			}
			quiet = busy || clock < ms || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			pause();
		}
	}

	public static void settle() {
		settle(0);
	}

	/** Runs the main looper until `done` holds; fails after 20 s. */
	public static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			pause();
		}
		settle();
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
