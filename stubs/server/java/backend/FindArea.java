/*
 * Stand-in for the app's backend (test scope): the "发现" events, votes and surveys of the stand-in server
 * (activity/list, activity/join, vote/list, vote/details, vote/view, vote/submit, survey/list, survey/submit;
 * documents activity/<id>.json and survey/<id>.json; the me/findMeUnJoinInfo counts). Each item runs for
 * "lasts" minutes after it is published; they start from data/state/activities.json, votes.json, surveys.json.
 * A survey's choice questions must all be answered; its text questions may be left empty.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Activity;
import backend.Model.Member;

public class FindArea implements Area {

	/** A vote; options: id -> {title, votes (seed count)}; ballots: uid -> chosen option ids. */
	static class Vote {
		String id, title;
		long time, end;
		final Map<String, JSONObject> options = new LinkedHashMap<String, JSONObject>();
		final Map<String, List<String>> ballots = new LinkedHashMap<String, List<String>>();

		int votes(String option) {
			int n = options.get(option).optInt("votes");
			for (List<String> b : ballots.values()) {
				n += b.contains(option) ? 1 : 0;
			}
			return n;
		}
	}

	/** A survey; q as survey/<id>.json serves it; answers: uid -> (qid -> answer). */
	static class Survey {
		String id, title;
		long time, end;
		JSONArray q;
		final Map<String, Map<String, String>> answers = new LinkedHashMap<String, Map<String, String>>();
	}

	final Map<String, Vote> votes = new LinkedHashMap<String, Vote>();
	final Map<String, Survey> surveys = new LinkedHashMap<String, Survey>();

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		for (JSONObject row : st.seedRows("activities.json")) {
			Activity a = new Activity();
			a.id = row.getString("id");
			a.gid = row.getString("gid");
			a.rid = row.getString("rid");
			a.title = row.getString("title");
			a.memo = row.optString("memo");
			a.content = row.optString("content");
			a.image = State.image(row.optString("image"));
			a.time = st.seedTime(row);
			a.end = a.time + row.getLong("lasts") * 60000L;
			for (String uid : Json.strings(row.optJSONArray("joined"))) {
				a.joined.put(uid, a.time);
			}
			st.seenId(a.id);
			st.activities.put(a.id, a);
		}
		for (JSONObject row : st.seedRows("votes.json")) {
			Vote v = new Vote();
			v.id = row.getString("id");
			v.title = row.getString("title");
			v.time = st.seedTime(row);
			v.end = v.time + row.getLong("lasts") * 60000L;
			for (JSONObject o : Json.objects(row.getJSONArray("options"))) {
				v.options.put(o.getString("id"), o);
			}
			st.seenId(v.id);
			votes.put(v.id, v);
		}
		for (JSONObject row : st.seedRows("surveys.json")) {
			Survey v = new Survey();
			v.id = row.getString("id");
			v.title = row.getString("title");
			v.time = st.seedTime(row);
			v.end = v.time + row.getLong("lasts") * 60000L;
			v.q = row.getJSONArray("q");
			st.seenId(v.id);
			surveys.put(v.id, v);
		}

		s.api("activity/list", c -> {
			Member m = c.memberOrNull();
			List<Activity> list = filter(c, c.state.activities.values(), a -> a.end,
					a -> m != null && a.joined.containsKey(m.uid));
			return c.list(c.page(list, a -> a.time, a -> Json.obj("id", a.id, "title", a.title, "memo", a.memo, "time",
					a.time, "state", state(c, a.end), "join", yes(m != null && a.joined.containsKey(m.uid)), "gid", a.gid,
					"rid", a.rid)));
		});
		s.api("activity/join", c -> {
			Member m = c.member();
			Activity a = c.state.activities.get(c.param("id"));
			if (a == null) {
				throw new Fail(Fail.NOT_FOUND, "活动不存在");
			}
			if (a.end <= c.state.now()) {
				throw new Fail(Fail.INVALID, "活动已结束");
			}
			a.joined.putIfAbsent(m.uid, c.state.now());
			return c.ok();
		});
		s.doc("activity/", c -> {
			Activity a = c.state.activities.get(c.rest.replaceAll("\\.json$", ""));
			return a == null ? null : Json.obj("id", a.id, "time", a.time, "title", a.title, "content", a.content,
					"rid", a.rid);
		});

		s.api("vote/list", c -> {
			Member m = c.memberOrNull();
			return c.list(c.page(filter(c, votes.values(), v -> v.end, v -> m != null && v.ballots.containsKey(m.uid)),
					v -> v.time, v -> Json.obj("id", v.id, "title", v.title, "time", v.time, "state", state(c, v.end),
							"join", yes(m != null && v.ballots.containsKey(m.uid)))));
		});
		s.api("vote/details", c -> c.list(results(c, vote(c))));
		s.api("vote/view", c -> c.list(results(c, vote(c))));
		s.api("vote/submit", c -> {
			Member m = c.member();
			Vote v = vote(c);
			if (v.end <= c.state.now()) {
				throw new Fail(Fail.INVALID, "投票已结束");
			}
			if (v.ballots.containsKey(m.uid)) {
				throw new Fail(Fail.CONFLICT, "您已参与该项投票");
			}
			// the app keeps earlier votes' choices in its list: only this vote's options count
			Set<String> chosen = new LinkedHashSet<String>();
			for (String id : c.param("answer").split(",")) {
				if (v.options.containsKey(id.trim())) {
					chosen.add(id.trim());
				}
			}
			if (chosen.isEmpty()) {
				throw new Fail(Fail.INVALID, "请选择投票选项");
			}
			v.ballots.put(m.uid, new ArrayList<String>(chosen));
			return c.ok();
		});

		s.api("survey/list", c -> {
			Member m = c.memberOrNull();
			return c.list(c.page(filter(c, surveys.values(), v -> v.end, v -> m != null && v.answers.containsKey(m.uid)),
					v -> v.time, v -> Json.obj("id", v.id, "title", v.title, "time", v.time, "state", state(c, v.end),
							"join", yes(m != null && v.answers.containsKey(m.uid)))));
		});
		s.doc("survey/", c -> {
			Survey v = surveys.get(c.rest.replaceAll("\\.json$", ""));
			return v == null ? null : Json.obj("id", v.id, "title", v.title, "q", v.q);
		});
		s.api("survey/submit", c -> {
			Member m = c.member();
			Survey v = surveys.get(c.param("id"));
			if (v == null) {
				throw new Fail(Fail.NOT_FOUND, "问卷不存在");
			}
			if (v.end <= c.state.now()) {
				throw new Fail(Fail.INVALID, "调查已结束");
			}
			if (v.answers.containsKey(m.uid)) {
				throw new Fail(Fail.CONFLICT, "您已参与该项调查");
			}
			Map<String, String> answers = new LinkedHashMap<String, String>();
			for (JSONObject q : Json.objects(v.q)) {
				List<JSONObject> qr = Json.objects(q.getJSONArray("qr"));
				String qid = q.getString("qid");
				if ("3".equals(q.getString("qtype"))) {
					String text = qr.isEmpty() ? "" : c.param(qid + "_" + qr.get(0).getString("rid"));
					if (!text.isEmpty()) {
						answers.put(qid, text);
					}
				} else {
					List<String> sent = Arrays.asList(c.param(qid).split(","));
					List<String> picked = new ArrayList<String>();
					for (JSONObject r : qr) {
						if (sent.contains(r.getString("rid"))) {
							picked.add(r.getString("rid"));
						}
					}
					if (picked.isEmpty()) {
						throw new Fail(Fail.INVALID, "请回答：" + q.getString("qtitle"));
					}
					answers.put(qid, String.join(",", "1".equals(q.getString("qtype")) ? picked.subList(0, 1) : picked));
				}
			}
			if (answers.isEmpty()) {
				throw new Fail(Fail.INVALID, "请填写问卷");
			}
			v.answers.put(m.uid, answers);
			return c.ok();
		});

		s.unjoined.put("survey", m -> {
			int n = 0;
			for (Survey v : surveys.values()) {
				n += v.end > st.now() && !v.answers.containsKey(m.uid) ? 1 : 0;
			}
			return n;
		});
		s.unjoined.put("vote", m -> {
			int n = 0;
			for (Vote v : votes.values()) {
				n += v.end > st.now() && !v.ballots.containsKey(m.uid) ? 1 : 0;
			}
			return n;
		});
		s.unjoined.put("activity", m -> {
			int n = 0;
			for (Activity a : st.activities.values()) {
				n += a.end > st.now() && !a.joined.containsKey(m.uid) ? 1 : 0;
			}
			return n;
		});
	}

	static String state(Call c, long end) {
		return end > c.state.now() ? "Running" : "Finished";
	}

	static String yes(boolean b) {
		return b ? "yes" : "no";
	}

	/** List type 1 = running, 2 = joined by the member, 3 = finished. */
	static <T> List<T> filter(Call c, Iterable<T> items, ToLongFunction<T> end, Predicate<T> joined) {
		String type = c.param("type");
		List<T> out = new ArrayList<T>();
		for (T t : items) {
			boolean running = end.applyAsLong(t) > c.state.now();
			if ("1".equals(type) ? running : "2".equals(type) ? joined.test(t) : "3".equals(type) && !running) {
				out.add(t);
			}
		}
		return out;
	}

	Vote vote(Call c) {
		Vote v = votes.get(c.param("id"));
		if (v == null) {
			throw new Fail(Fail.NOT_FOUND, "投票不存在");
		}
		return v;
	}

	/** The options with their share of all votes (int percent) and whether the member chose them. */
	static JSONArray results(Call c, Vote v) throws Exception {
		Member m = c.memberOrNull();
		List<String> mine = m == null ? null : v.ballots.get(m.uid);
		int total = 0;
		for (String id : v.options.keySet()) {
			total += v.votes(id);
		}
		JSONArray out = new JSONArray();
		for (JSONObject o : v.options.values()) {
			String id = o.getString("id");
			out.put(Json.obj("id", id, "title", o.getString("title"), "count",
					total == 0 ? 0 : Math.round(v.votes(id) * 100f / total), "flag", mine != null && mine.contains(id)));
		}
		return out;
	}
}
