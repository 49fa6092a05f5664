/*
 * Stand-in for the app's backend (test scope): the plant encyclopaedia of the stand-in server (wiki/subs,
 * wiki/infos with the member's favourite flag from me/favorite type 5; documents wiki_class_list.json and
 * wiki/<id>.json; articles are a `search` source, type 5). The class tree starts from data/state/wiki_classes.json,
 * the articles from data/state/wiki.json.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Member;

public class WikiArea implements Area {
	static final String FAV_TYPE = "5";

	/** An article of a (leaf) class cid. */
	static class Article {
		String id, cid, title, image, content;
		JSONArray images;
		long time;
	}

	final Map<String, Article> articles = new LinkedHashMap<String, Article>();

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		Object seeded = st.seed("wiki_classes.json");
		final JSONArray classes = seeded instanceof JSONArray ? (JSONArray) seeded : new JSONArray();
		images(classes);
		for (JSONObject row : st.seedRows("wiki.json")) {
			Article a = new Article();
			a.id = row.getString("id");
			a.cid = row.getString("cid");
			a.title = row.getString("title");
			a.image = State.image(row.optString("image"));
			a.content = row.optString("content");
			a.images = new JSONArray();
			for (String img : Json.strings(row.optJSONArray("images"))) {
				a.images.put(State.image(img));
			}
			a.time = st.seedTime(row);
			st.seenId(a.id);
			articles.put(a.id, a);
		}

		s.doc("wiki_class_list.json", c -> classes);
		s.api("wiki/subs", c -> {
			JSONObject node = find(classes, c.param("id"));
			if (node == null) {
				throw new Fail(Fail.NOT_FOUND, "分类不存在");
			}
			JSONArray out = new JSONArray();
			for (JSONObject sub : Json.objects(node.optJSONArray("sub"))) {
				out.put(Json.obj("id", sub.getString("id"), "title", sub.getString("title"), "image",
						sub.optString("image"), "leaf", sub.optBoolean("leaf")));
			}
			return c.list(out);
		});
		s.api("wiki/infos", c -> {
			Member m = c.memberOrNull();
			List<Article> list = new ArrayList<Article>();
			for (Article a : articles.values()) {
				if (a.cid.equals(c.param("id"))) {
					list.add(a);
				}
			}
			return c.list(c.page(list, a -> a.time, a -> Json.obj("id", a.id, "title", a.title, "image", a.image,
					"time", a.time, "fav", m != null && m.isFavorite(FAV_TYPE, a.id))));
		});
		s.doc("wiki/", c -> {
			Article a = articles.get(c.rest.replaceAll("\\.json$", ""));
			return a == null ? null
					: Json.obj("id", a.id, "title", a.title, "content", a.content, "images", a.images);
		});
		s.searchers.add((key, c) -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Article a : articles.values()) {
				if (a.title.contains(key) || a.content.contains(key)) {
					rows.add(Json.obj("id", a.id, "type", FAV_TYPE, "title", a.title, "time", a.time, "image", a.image));
				}
			}
			return rows;
		});
	}

	/** The class with this id anywhere in the tree, or null. */
	static JSONObject find(JSONArray classes, String id) {
		for (JSONObject node : Json.objects(classes)) {
			JSONObject hit = id.equals(node.optString("id")) ? node : find(node.optJSONArray("sub"), id);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	/** Seed image names become URLs, throughout the tree. */
	static void images(JSONArray classes) throws Exception {
		for (JSONObject node : Json.objects(classes)) {
			if (node.has("image")) {
				node.put("image", State.image(node.getString("image")));
			}
			images(node.optJSONArray("sub"));
		}
	}
}
