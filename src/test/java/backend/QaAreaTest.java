/*
 * Starts its own BackendServer in the shared BackendServerTest.server field, so the borrowed call
 * and register helpers reach it. It then checks asking, listing, detail and answer acceptance
 * through the Q&A endpoints. The helpers always use whichever server was stored last in that
 * field.
 */
package backend;

import static backend.BackendServerTest.call;
import static backend.BackendServerTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Q&A rules of the stand-in server, through HTTP as the app sends it (BackendServerTest's helpers). */
public class QaAreaTest {
	@BeforeClass
	public static void start() throws Exception {
		BackendServerTest.server = BackendServer.start(0, Paths.get("stubs/server/data"));
	}

	@AfterClass
	public static void stop() {
		BackendServerTest.server.stop();
	}

	@Test
	public void askedQuestionIsListedAndDetailed() throws Exception {
		String token = register("13900000011", "secret1").getString("token");
		// The location is three colon-separated numbers; a gold of "0" passes.
		JSONObject asked = call("POST", "qa/ask", token, "name", "番茄", "content", "番茄叶子卷曲怎么办？", "gold", "0",
				"location", "36.95:36.95:118.6", "area", "寿光市");
		assertEquals(100, asked.getInt("code"));
		String id = asked.getJSONObject("data").getString("id");

		// The new question leads each of the three list types with state "0". Its tag "蔬菜" comes
		// from the server, since the request sends only the name.
		for (String type : new String[] { "new", "me", "nearby" }) {
			JSONObject row = call("GET", "qa/list", token, "type", type, "page", "1", "location", "36.95:36.95:118.6")
					.getJSONArray("datas").getJSONObject(0);
			assertEquals(id, row.getString("id"));
			assertEquals("0", row.getString("state"));
			assertEquals("蔬菜", row.getString("tag"));
		}
		// The detail shows the asker's default name, no answers and meAnswer false, and the
		// answers list is empty.
		JSONObject detail = call("POST", "qa/issueDetail", token, "id", id).getJSONObject("data");
		assertEquals("番茄叶子卷曲怎么办？", detail.getString("content"));
		assertEquals("农友0011", detail.getString("mname"));
		assertEquals(0, detail.getInt("answers"));
		assertFalse(detail.getBoolean("meAnswer"));
		assertEquals(0, call("POST", "qa/answers", token, "id", id).getJSONArray("datas").length());
	}

	@Test
	public void emptyQuestionIsRefused() throws Exception {
		String token = login("13800000007");
		// The member's own questions are counted first, so the last assertion proves neither
		// refused ask was stored.
		int mine = call("GET", "qa/list", token, "type", "me", "page", "1", "location", "0:0:0").getJSONArray("datas").length();
		JSONObject refused = call("POST", "qa/ask", token, "name", "小麦", "content", "", "gold", "0", "location", "0:0:0");
		assertEquals(Fail.INVALID, refused.getInt("code"));
		assertFalse(refused.getString("msg").isEmpty());
		// A gold of 1000 is refused with the same code as empty content.
		assertEquals(Fail.INVALID, call("POST", "qa/ask", token, "name", "小麦", "content", "要悬赏", "gold", "1000",
				"location", "0:0:0").getInt("code"));
		assertEquals(mine, call("GET", "qa/list", token, "type", "me", "page", "1", "location", "0:0:0")
				.getJSONArray("datas").length());
	}

	@Test
	public void acceptingAnAnswerChangesTheState() throws Exception {
		String asker = login("13800000002"), answerer = login("13800000005");
		int coin = call("GET", "me/details", answerer).getJSONObject("data").getInt("coin");
		// Accepting answer 502 on question 401 is refused for a member other than the asker.
		assertEquals(Fail.INVALID, call("POST", "qa/accept", login("13800000007"), "id", "502", "qid", "401").getInt("code"));

		assertEquals(100, call("POST", "qa/accept", asker, "id", "502", "qid", "401").getInt("code"));
		JSONArray answers = call("POST", "qa/answers", asker, "id", "401").getJSONArray("datas");
		// After acceptance, the accepted answer is listed first with state "true" and the next has
		// "false". The question's state becomes "1", and in the asker's list it carries the
		// accepted answer under "answer".
		assertEquals("502", answers.getJSONObject(0).getString("id"));
		assertEquals("true", answers.getJSONObject(0).getString("state"));
		assertEquals("false", answers.getJSONObject(1).getString("state"));
		assertEquals("1", call("POST", "qa/issueDetail", asker, "id", "401").getJSONObject("data").getString("state"));
		JSONArray mine = call("GET", "qa/list", asker, "type", "me", "page", "1", "location", "0:0:0").getJSONArray("datas");
		assertEquals("401", mine.getJSONObject(0).getString("id"));
		assertEquals("刘植保", mine.getJSONObject(0).getJSONObject("answer").getString("title"));
		// The answerer's coin rises by exactly 10, measured against the value read before
		// accepting.
		assertEquals(coin + 10, call("GET", "me/details", answerer).getJSONObject("data").getInt("coin"));
		// A question that already has an accepted answer refuses a second acceptance with
		// Fail.CONFLICT.
		assertEquals(Fail.CONFLICT, call("POST", "qa/accept", asker, "id", "501", "qid", "401").getInt("code"));
	}

	/**
	 * Seeded members share password "123456", sent as MD5 like the app does.
	 */
	static String login(String mobile) throws Exception {
		return call("POST", "login", "guest", "mobile", mobile, "password", State.md5("123456")).getJSONObject("data")
				.getString("token");
	}
}
