/*
 * Checks that Application's location client writes each fix to the "bd.location" preference. The
 * test describes a place in `location.*` system properties and advances the main looper by set
 * amounts. No fix exists at 900 ms. At 1100 ms a network fix stores coordinates, city, city code,
 * a joined address and a description. The properties are then cleared: the snapshot is unchanged
 * nine minutes later, and at ten minutes a failed fix replaces it. `noPlace` runs after each test
 * so no place leaks into other tests.
 */
package com.priderel.app.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.location.BDLocation;
import com.priderel.app.common.kit.SharedPreferencesKit;

/** Application.onCreate runs whole; its location client stores each fix under bd.location. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	/**
	 * Keys and values alternate in this array, so the loops step by two.
	 */
	private static final String[] PLACE = { "latitude", "36.651", "longitude", "117.12", "country", "中国", "province", "山东省",
			"city", "济南市", "district", "历下区", "cityCode", "288" };

	@After
	public void noPlace() {
		for (int i = 0; i < PLACE.length; i += 2) {
			System.clearProperty("location." + PLACE[i]);
		}
	}

	@Test
	public void locationFixesLandInBdLocation() throws Exception {
		for (int i = 0; i < PLACE.length; i += 2) {
			System.setProperty("location." + PLACE[i], PLACE[i + 1]);
		}
		Application app = (Application) RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		// At 900 ms no fix has been stored yet, so the snapshot has no "locType".
		assertFalse(SharedPreferencesKit.getJsonObject(app, "bd.location").has("locType"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		JSONObject fix = SharedPreferencesKit.getJsonObject(app, "bd.location");
		assertEquals(BDLocation.TypeNetWorkLocation, fix.getInt("locType"));
		assertEquals(36.651, fix.getDouble("latitude"), 1e-9);
		// The stored snapshot spells the key "lontitude".
		assertEquals(117.12, fix.getDouble("lontitude"), 1e-9);
		assertEquals("济南市", fix.getString("city"));
		assertEquals("288", fix.getString("cityCode"));
		// The address joins country, province, city and district with no separators.
		assertEquals("中国山东省济南市历下区", fix.getString("network_address"));
		assertEquals("网络定位成功", fix.getString("describe"));

		// the client stopped after that fix; ten minutes later it reports again, and a failed fix replaces the snapshot
		noPlace();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertEquals("288", SharedPreferencesKit.getJsonObject(app, "bd.location").getString("cityCode"));
		// Nine plus one minutes makes ten minutes after the first fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		fix = SharedPreferencesKit.getJsonObject(app, "bd.location");
		assertEquals(BDLocation.TypeCriteriaException, fix.getInt("locType"));
		assertTrue(fix.isNull("cityCode"));
	}
}
