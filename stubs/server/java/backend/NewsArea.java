/*
 * Stand-in for the app's backend (test scope): news and channels of the stand-in server
 * (channel/infos, inform; documents channel_list.json, showchannel_list.json, hot_news_list.json and the
 * article news/<id>.json). Channels start from data/state/channels.json, articles from data/state/news.json.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Comment;
import backend.Model.Member;
import backend.Model.News;

public class NewsArea implements Area {

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		st.channels.addAll(st.seedRows("channels.json"));
		for (JSONObject row : st.seedRows("news.json")) {
			News n = new News();
			n.id = row.getString("id");
			n.cid = row.optString("cid");
			n.type = row.optString("type", "3");
			n.title = row.getString("title");
			n.source = row.optString("source");
			n.sourceid = row.optString("sourceid");
			n.author = row.optString("author");
			n.image = State.image(row.optString("image"));
			n.content = row.optString("content");
			n.tag = row.optString("tag");
			n.tags = row.has("tags") ? row.getJSONArray("tags") : new JSONArray();
			n.column = row.optString("column");
			n.enterprise = row.optString("enterprise");
			n.time = st.seedTime(row);
			st.seenId(n.id);
			st.news.put(n.id, n);
		}

		s.api("channel/infos", c -> {
			Member m = c.memberOrNull();
			List<News> list = new ArrayList<News>();
			for (News n : c.state.news.values()) {
				if (n.cid.equals(c.param("cid")) && (m == null || !hidden(m, n))) {
					list.add(n);
				}
			}
			return c.list(c.page(list, n -> n.time, n -> row(c.state, n)));
		});
		s.api("inform", c -> {
			if (c.param("cause").isEmpty()) {
				throw new Fail(Fail.INVALID, "请选择举报原因");
			}
			c.state.reports.add(Json.obj("id", c.param("id"), "type", c.param("type"), "cause", c.param("cause"), "memo",
					c.param("memo"), "uid", c.memberOrNull() == null ? "" : c.memberOrNull().uid, "time", c.state.now()));
			return c.ok();
		});

		s.doc("channel_list.json", c -> channels(c, false));
		s.doc("showchannel_list.json", c -> channels(c, true));
		s.doc("hot_news_list.json", c -> {
			List<News> hot = new ArrayList<News>();
			for (News n : c.state.news.values()) {
				if ("_HOT".equals(n.tag)) {
					hot.add(n);
				}
			}
			hot.sort((a, b) -> Long.compare(b.time, a.time));
			JSONArray out = new JSONArray();
			for (News n : hot) {
				out.put(Json.obj("id", n.id, "title", n.title, "image", n.image, "time", n.time));
			}
			return out;
		});
		s.doc("news/", c -> {
			News n = c.state.news.get(c.rest.replaceAll("\\.json$", ""));
			if (n == null) {
				return null;
			}
			Member m = c.memberOrNull();
			return row(c.state, n).put("type", n.type).put("author", n.author).put("content", n.content)
					.put("fav", m != null && m.isFavorite(n.type, n.id)).put("categoryConfig", categoryConfig(c.state, n));
		});
	}

	/** A news row as the news lists read it (NewsAdapter; also columnist/enterprise article lists). */
	public static JSONObject row(State st, News n) throws Exception {
		return Json.obj("id", n.id, "title", n.title, "image", n.image, "source", n.source, "sourceid", n.sourceid,
				"comments", commentCount(st, n.id), "time", n.time, "tag", n.tag, "tags", n.tags);
	}

	public static int commentCount(State st, String newsId) {
		int count = 0;
		for (Comment x : st.comments.values()) {
			if (x.parent == null && newsId.equals(x.newsId)) {
				count++;
			}
		}
		return count;
	}

	/** Comment rules of the article's channel (its "categoryConfig"), all allowed when the channel sets none. */
	public static JSONObject categoryConfig(State st, News n) throws Exception {
		for (JSONObject ch : st.channels) {
			if (ch.optString("id").equals(n.cid) && ch.has("categoryConfig")) {
				return ch.getJSONObject("categoryConfig");
			}
		}
		return Json.obj("ac.comment_need_login", true, "ac.comment_can_reply", true, "ac.reply_can_reply", true);
	}

	static boolean hidden(Member m, News n) {
		if (m.trashed.contains(n.id) || m.blockedSources.contains(n.sourceid)) {
			return true;
		}
		for (int i = 0; i < n.tags.length(); i++) {
			if (m.blockedTags.contains(n.tags.optJSONObject(i).optString("tid"))) {
				return true;
			}
		}
		return false;
	}

	static JSONArray channels(Call c, boolean shownOnly) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject ch : c.state.channels) {
			if (!shownOnly || ch.optBoolean("show")) {
				out.put(Json.obj("id", ch.getString("id"), "title", ch.getString("title"), "type", ch.getString("type"),
						"cancel", ch.getString("cancel"), "sort", ch.getString("sort")));
			}
		}
		return out;
	}
}
