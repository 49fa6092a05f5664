/*
 * Stand-in for the app's backend (test scope): search of the stand-in server (searchKeyWord, search).
 * search matches news (types 1-3) and questions (4) here; other areas add sources through
 * BackendServer.searchers (e.g. wiki articles, type 5). Hot keywords start from
 * data/state/search_keywords.json ({"1": [...], "2": [...], "3": [...]}) and rise with the searches made.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Answer;
import backend.Model.Member;
import backend.Model.News;
import backend.Model.Question;

public class SearchArea implements Area {

	@Override
	public void register(BackendServer s) throws Exception {
		Object seeded = s.state().seed("search_keywords.json");
		final JSONObject keywords = seeded instanceof JSONObject ? (JSONObject) seeded : new JSONObject();

		s.api("searchKeyWord", c -> {
			List<String> keys = Json.strings(keywords.optJSONArray(c.param("type")));
			keys.sort((a, b) -> Integer.compare(count(c, b), count(c, a)));
			JSONArray out = new JSONArray();
			for (String k : keys) {
				out.put(Json.obj("key", k));
			}
			return c.list(out);
		});
		s.searchers.add((key, c) -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (News n : c.state.news.values()) {
				if (n.title.contains(key) || n.content.contains(key)) {
					rows.add(Json.obj("id", n.id, "type", n.type, "title", n.title, "source", n.source, "comments",
							NewsArea.commentCount(c.state, n.id), "time", n.time, "image", n.image));
				}
			}
			for (Question q : c.state.questions.values()) {
				if (q.content.contains(key) || q.name.contains(key)) {
					Member asker = c.state.member(q.uid);
					int answers = 0;
					for (Answer a : c.state.answers.values()) {
						answers += q.id.equals(a.qid) ? 1 : 0;
					}
					rows.add(Json.obj("id", q.id, "type", "4", "title", q.content, "comments", answers, "time", q.time,
							"image", asker == null ? "" : asker.header));
				}
			}
			return rows;
		});
		s.api("search", c -> {
			String key = c.param("key");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			if (!key.isEmpty()) {
				if (c.page() == 1) {
					c.state.searchCounts.put(key, count(c, key) + 1);
				}
				for (BackendServer.Searcher searcher : c.server.searchers) {
					rows.addAll(searcher.find(key, c));
				}
			}
			return c.list(c.page(rows, r -> r.optLong("time"), r -> r));
		});
	}

	static int count(Call c, String key) {
		Integer n = c.state.searchCounts.get(key);
		return n == null ? 0 : n;
	}
}
