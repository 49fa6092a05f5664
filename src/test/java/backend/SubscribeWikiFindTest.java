/*
 * Starts its own BackendServer in the shared static field and registers a fresh member for each
 * test. It checks columnist follow and unfollow, one-time vote submission and wiki favourites
 * through the API. Expected numbers come from values read before the change, or from the seeded
 * votes, so the tests do not depend on the seed's exact counts.
 */
package backend;

import static backend.BackendServerTest.call;
import static backend.BackendServerTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Subscription, wiki and vote rules of the stand-in server, through HTTP as the app sends it (BackendServerTest's helpers). */
public class SubscribeWikiFindTest {
	@BeforeClass
	public static void start() throws Exception {
		BackendServerTest.server = BackendServer.start(0, Paths.get("stubs/server/data"));
	}

	@AfterClass
	public static void stop() {
		BackendServerTest.server.stop();
	}

	@Test
	public void followShowsInSubscriptionList() throws Exception {
		String token = register("13900000021", "secret1").getString("token");
		int count = call("GET", "columnist/details", token, "id", "705").getJSONObject("data").getInt("count");
		assertEquals(0, mine(token).length());

		// Following twice with type "1" succeeds both times, yet the list holds one entry and the
		// count rises by one.
		assertEquals(100, call("POST", "me/followColumnist", token, "id", "705", "type", "1").getInt("code"));
		assertEquals(100, call("POST", "me/followColumnist", token, "id", "705", "type", "1").getInt("code"));
		JSONArray mine = mine(token);
		assertEquals(1, mine.length());
		assertEquals("705:true", mine.getJSONObject(0).getString("id") + ":" + mine.getJSONObject(0).getString("isSubscribes"));
		JSONObject details = call("GET", "columnist/details", token, "id", "705").getJSONObject("data");
		assertEquals("true", details.getString("isSubscribes"));
		assertEquals(count + 1, details.getInt("count"));

		// Type "2" unfollows: the list empties, the flag turns "false" and the count returns to
		// the baseline.
		call("POST", "me/followColumnist", token, "id", "705", "type", "2");
		assertEquals(0, mine(token).length());
		details = call("GET", "columnist/details", token, "id", "705").getJSONObject("data");
		assertEquals("false", details.getString("isSubscribes"));
		assertEquals(count, details.getInt("count"));
	}

	@Test
	public void voteCastCountsOnce() throws Exception {
		String token = register("13900000022", "secret1").getString("token");
		int unjoined = call("GET", "me/findMeUnJoinInfo", token).getJSONObject("data").getInt("vote");

		// The answer is a comma-separated list of option ids. A second submit on the same vote
		// gets Fail.CONFLICT, even with a different option.
		assertEquals(100, call("POST", "vote/submit", token, "id", "921", "answer", "9234,9211").getInt("code"));
		assertEquals(Fail.CONFLICT, call("POST", "vote/submit", token, "id", "921", "answer", "9212").getInt("code"));

		JSONArray results = call("GET", "vote/view", token, "id", "921").getJSONArray("datas");
		assertTrue(results.getJSONObject(0).getBoolean("flag") && !results.getJSONObject(1).getBoolean("flag"));
		int votes = 0, total = 0;
		// The seed is read from server state, not over HTTP. Options are summed over the first
		// seeded vote: votes for option 9211, and votes for all options.
		JSONArray seeded = (JSONArray) BackendServerTest.server.state().seed("votes.json");
		for (JSONObject o : Json.objects(seeded.getJSONObject(0).getJSONArray("options"))) {
			votes += o.getString("id").equals("9211") ? o.getInt("votes") : 0;
			total += o.getInt("votes");
		}
		// One is added to both sums for this ballot, although it named two options. With 3 of 9
		// seeded votes, for example, this gives round(4 × 100 / 10) = 40.
		assertEquals(Math.round((votes + 1) * 100f / (total + 1)), results.getJSONObject(0).getInt("count"));
		assertEquals(unjoined - 1, call("GET", "me/findMeUnJoinInfo", token).getJSONObject("data").getInt("vote"));
		// List type "2" shows this vote first with join "yes", and the member's unjoined-vote
		// count drops by one.
		JSONObject joined = call("GET", "vote/list", token, "type", "2", "page", "1").getJSONArray("datas").getJSONObject(0);
		assertEquals("921:yes", joined.getString("id") + ":" + joined.getString("join"));
	}

	@Test
	public void wikiFavouriteShowsInWikiInfos() throws Exception {
		String token = register("13900000023", "secret1").getString("token");
		assertEquals(false, article(token, "863").getBoolean("fav"));

		// A type "5" favourite sets fav only for this member's token; the guest view still shows
		// false. Action "2" clears it again.
		assertEquals(100, call("POST", "me/favorite", token, "id", "863", "type", "5", "action", "1").getInt("code"));
		assertTrue(article(token, "863").getBoolean("fav"));
		assertEquals(false, article("guest", "863").getBoolean("fav"));
		JSONObject favorite = call("GET", "me/favorites", token, "page", "1").getJSONArray("datas").getJSONObject(0);
		assertEquals("863:5", favorite.getString("id") + ":" + favorite.getInt("type"));

		call("POST", "me/favorite", token, "id", "863", "type", "5", "action", "2");
		assertEquals(false, article(token, "863").getBoolean("fav"));
	}

	static JSONArray mine(String token) throws Exception {
		// Channel 4's subscription list filtered to the member's own entries with type "me".
		return call("GET", "channel/subscribes", token, "cid", "4", "page", "1", "type", "me").getJSONArray("datas");
	}

	static JSONObject article(String token, String id) throws Exception {
		// Only page 1 of wiki 832's article list is searched, so the article must appear there or
		// the AssertionError below fails the test.
		for (JSONObject row : Json.objects(call("GET", "wiki/infos", token, "id", "832", "page", "1").getJSONArray("datas"))) {
			if (row.getString("id").equals(id)) {
				return row;
			}
		}
		throw new AssertionError("no wiki article " + id);
	}
}
