/*
 * Stand-in for the app's backend (test scope): Q&A of the stand-in server (qa/list, qa/issueDetail, qa/answers,
 * qa/ask, qa/accept, qa/agree, chat/history, im/route). Questions, their answers and the follow-up chat start from
 * data/state/questions.json. In the app, answers and follow-ups are IM messages that no API call creates: they
 * reach this server through im/route, the IM service's message routing; questions come from qa/ask.
 * plant_list.json, weather_type_list.json and fertilizer_list.json are plain files in data/.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Answer;
import backend.Model.Member;
import backend.Model.Question;

public class QaArea implements Area {
	/** A follow-up message of a Q&A chat (IM side) between the asker and one answerer; content is prefix-typed. */
	static class Line {
		String qid, from, to, content;
		long time;
	}

	final List<Line> chats = new ArrayList<Line>();

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		for (JSONObject row : st.seedRows("questions.json")) {
			Question q = new Question();
			q.id = row.getString("id");
			q.uid = row.getString("uid");
			q.name = row.getString("name");
			q.tag = row.optString("tag", q.name);
			q.content = row.getString("content");
			q.weather = row.optString("weather");
			q.measure = row.optString("measure");
			q.area = row.optString("area");
			q.answerUid = row.optString("answer");
			q.gold = row.optInt("gold");
			q.lat = row.optDouble("lat", 0);
			q.lon = row.optDouble("lon", 0);
			for (String image : Json.strings(row.optJSONArray("images"))) {
				q.images.add(State.image(image));
			}
			q.time = st.seedTime(row);
			st.seenId(q.id);
			st.questions.put(q.id, q);
			for (JSONObject ar : Json.objects(row.optJSONArray("answers"))) {
				Answer a = new Answer();
				a.id = ar.getString("id");
				a.qid = q.id;
				a.uid = ar.getString("uid");
				a.content = "SYS__TEXT:::" + ar.getString("content");
				a.time = st.seedTime(ar);
				for (String uid : Json.strings(ar.optJSONArray("agree"))) {
					a.votes.put(uid, true);
				}
				for (String uid : Json.strings(ar.optJSONArray("disagree"))) {
					a.votes.put(uid, false);
				}
				if (ar.optBoolean("accepted")) {
					a.accepted = true;
					q.state = "1";
					q.accepted = a.id;
				}
				st.seenId(a.id);
				st.answers.put(a.id, a);
				for (JSONObject cr : Json.objects(ar.optJSONArray("chat"))) {
					Line l = new Line();
					l.qid = q.id;
					l.from = "asker".equals(cr.getString("from")) ? q.uid : a.uid;
					l.to = l.from.equals(q.uid) ? a.uid : q.uid;
					l.content = "SYS__TEXT:::" + cr.getString("content");
					l.time = st.seedTime(cr);
					chats.add(l);
				}
			}
		}

		s.api("qa/list", c -> {
			String type = c.param("type");
			Member me = "me".equals(type) ? c.member() : c.memberOrNull();
			List<Question> list = new ArrayList<Question>();
			if ("nearby".equals(type)) {
				final double[] at = location(c.param("location"));
				long anchor = c.anchor();
				for (Question q : c.state.questions.values()) {
					if (at != null && (q.lat != 0 || q.lon != 0) && q.time <= anchor) {
						list.add(q);
					}
				}
				list.sort(Comparator.comparingDouble(q -> distance(at, q)));
				return c.list(c.slice(list, q -> row(c, q)));
			}
			if (!"new".equals(type) && !"me".equals(type) && !"wait".equals(type)) {
				throw new Fail(Fail.INVALID, "参数错误");
			}
			for (Question q : c.state.questions.values()) {
				if ("new".equals(type) || "me".equals(type) && q.uid.equals(me.uid) || "wait".equals(type) && waits(c, q, me)) {
					list.add(q);
				}
			}
			return c.list(c.page(list, q -> q.time, q -> row(c, q)));
		});
		s.api("qa/issueDetail", c -> {
			Question q = question(c, c.param("id"));
			Member me = c.memberOrNull(), asker = c.state.member(q.uid);
			boolean answered = false;
			for (Answer a : answers(c, q)) {
				answered |= me != null && me.uid.equals(a.uid);
			}
			return c.ok(row(c, q).put("rid", asker == null ? "" : asker.rid).put("voice", q.voice)
					.put("weather", q.weather).put("measure", q.measure)
					.put("fav", me != null && me.isFavorite("4", q.id)).put("meAnswer", answered));
		});
		s.api("qa/answers", c -> {
			Question q = question(c, c.param("id"));
			Member me = c.memberOrNull();
			List<Answer> list = answers(c, q);
			list.sort(Comparator.comparing((Answer a) -> !a.accepted).thenComparingLong(a -> a.time));
			JSONArray out = new JSONArray();
			for (Answer a : list) {
				Boolean vote = me == null ? null : a.votes.get(me.uid);
				out.put(Json.obj("id", a.id, "time", a.time, "state", String.valueOf(a.accepted), "content", a.content,
						"agree", a.agrees(true), "unagree", a.agrees(false),
						"canagree", me != null && vote == null && !me.uid.equals(a.uid),
						"meagree", vote == null ? "" : vote.toString(), "answer", author(c.state.member(a.uid))));
			}
			return c.list(out);
		});
		s.api("qa/ask", c -> {
			Member m = c.member();
			int gold = c.intParam("gold", -1);
			if (c.param("name").isEmpty()) {
				throw new Fail(Fail.INVALID, "植物名称不能为空");
			}
			if (c.param("content").isEmpty()) {
				throw new Fail(Fail.INVALID, "问题描述不能为空");
			}
			if (gold < 0) {
				throw new Fail(Fail.INVALID, "悬赏金币数不正确");
			}
			if (gold > m.coin) {
				throw new Fail(Fail.INVALID, "金币不足");
			}
			Member to = c.param("answer").isEmpty() ? null : c.state.member(c.param("answer"));
			if (!c.param("answer").isEmpty() && (to == null || to == m)) {
				throw new Fail(Fail.NOT_FOUND, to == null ? "提问对象不存在" : "不能向自己提问");
			}
			Question q = new Question();
			q.id = c.state.nextId();
			q.uid = m.uid;
			q.name = c.param("name");
			q.tag = category(c, q.name);
			q.content = c.param("content");
			q.weather = c.param("weather");
			q.measure = c.param("measure");
			q.area = "null".equals(c.param("area")) ? "" : c.param("area");
			q.answerUid = to == null ? "" : to.uid;
			q.gold = gold;
			double[] at = location(c.param("location"));
			if (at != null) {
				q.lat = at[0];
				q.lon = at[1];
			}
			for (Map.Entry<String, Call.Upload> e : c.files.entrySet()) {
				if (e.getKey().matches("pic_\\d+") && e.getValue().bytes.length > 0) {
					q.images.add(c.state.saveImage(e.getValue().bytes, e.getValue().extension()));
				}
			}
			Call.Upload voice = c.file("voice");
			if (voice != null && voice.bytes.length > 0) {
				String ext = voice.filename != null && voice.filename.contains(".") ? voice.extension() : "amr";
				q.voice = c.state.saveImage(voice.bytes, ext);
			}
			q.time = c.state.now();
			m.coin -= gold;
			c.state.questions.put(q.id, q);
			c.state.award(m, "AskIntegral");
			return c.ok(Json.obj("id", q.id));
		});
		s.api("qa/accept", c -> {
			Member m = c.member();
			Question q = c.state.questions.get(c.param("qid"));
			Answer a = c.state.answers.get(c.param("id"));
			if (q == null || a == null || !a.qid.equals(q.id)) {
				throw new Fail(Fail.NOT_FOUND, "回答不存在");
			}
			if (!q.uid.equals(m.uid)) {
				throw new Fail(Fail.INVALID, "只有提问者可以采纳");
			}
			if (!"0".equals(q.state)) {
				throw new Fail(Fail.CONFLICT, "已有采纳");
			}
			a.accepted = true;
			q.state = "1";
			q.accepted = a.id;
			Member author = c.state.member(a.uid);
			if (author != null && author != m) {
				author.coin += q.gold;
				c.state.award(author, "RewardIntegral");
			}
			return c.ok();
		});
		s.api("qa/agree", c -> {
			Member m = c.member();
			Answer a = c.state.answers.get(c.param("id"));
			String action = c.param("action");
			if (a == null) {
				throw new Fail(Fail.NOT_FOUND, "回答不存在");
			}
			if (!"1".equals(action) && !"2".equals(action)) {
				throw new Fail(Fail.INVALID, "参数错误");
			}
			if (m.uid.equals(a.uid)) {
				throw new Fail(Fail.INVALID, "不能评价自己的回答");
			}
			if (a.votes.containsKey(m.uid)) {
				throw new Fail(Fail.CONFLICT, "您已经评价过了");
			}
			a.votes.put(m.uid, "1".equals(action));
			if ("1".equals(action) && c.state.member(a.uid) != null) {
				c.state.award(c.state.member(a.uid), "GoodReputationIntegral");
			}
			return c.ok();
		});
		// The IM server's message routing (the IM service hands this server each private text message the app
		// sent): a message whose extra names a question chat (chat_issue:<qid>:..., chat_issue_reply:...,
		// chat_issue_ask:...) between the asker and another member. That member's first message is their answer;
		// every later one, either way, is a line of their follow-up chat (chat/history).
		s.open("im/route", c -> {
			Member from = c.state.memberBy("rid", c.param("fromUserId")), to = c.state.memberBy("rid", c.param("toUserId"));
			JSONObject msg = new JSONObject(c.param("content").isEmpty() ? "{}" : c.param("content"));
			String[] extra = msg.optString("extra").split(":");
			if (!"RC:TxtMsg".equals(c.param("objectName")) || !extra[0].startsWith("chat_issue") || extra.length < 2
					|| from == null || to == null || from == to) {
				throw new Fail(Fail.INVALID, "不是问答消息");
			}
			Question q = question(c, extra[1]);
			Member other = from.uid.equals(q.uid) ? to : to.uid.equals(q.uid) ? from : null;
			if (other == null) {
				throw new Fail(Fail.INVALID, "不是提问者的会话");
			}
			Answer answer = null;
			for (Answer a : answers(c, q)) {
				answer = a.uid.equals(other.uid) ? a : answer;
			}
			if (answer == null && other != from) {
				throw new Fail(Fail.NOT_FOUND, "回答不存在");
			}
			if (answer == null) {
				answer = new Answer();
				answer.id = c.state.nextId();
				answer.qid = q.id;
				answer.uid = from.uid;
				answer.content = "SYS__TEXT:::" + msg.optString("content");
				answer.time = c.state.now();
				c.state.answers.put(answer.id, answer);
				c.state.award(from, "AnswerIntegral");
				return c.ok(Json.obj("id", answer.id));
			}
			Line l = new Line();
			l.qid = q.id;
			l.from = from.uid;
			l.to = to.uid;
			l.content = "SYS__TEXT:::" + msg.optString("content");
			l.time = c.state.now();
			chats.add(l);
			return c.ok();
		});
		s.api("chat/history", c -> {
			Question q = question(c, c.param("bid"));
			List<Line> lines = new ArrayList<Line>();
			for (Answer a : answers(c, q)) {
				Member author = c.state.member(a.uid);
				if (author != null && author.mid.equals(c.param("tmid"))) {
					Line first = new Line();
					first.qid = q.id;
					first.from = a.uid;
					first.to = q.uid;
					first.content = a.content;
					first.time = a.time;
					lines.add(first);
					for (Line l : chats) {
						if (l.qid.equals(q.id) && (l.from.equals(a.uid) || l.to.equals(a.uid))) {
							lines.add(l);
						}
					}
				}
			}
			return c.list(c.page(lines, l -> l.time, l -> Json.obj("fromUserId", rid(c, l.from), "toUserId", rid(c, l.to),
					"timestamp", l.time, "objectName", "RC:TxtMsg",
					"content", Json.obj("content", l.content.replaceFirst("^SYS__TEXT:::", "")).toString())));
		});
	}

	static Question question(Call c, String id) {
		Question q = c.state.questions.get(id);
		if (q == null) {
			throw new Fail(Fail.NOT_FOUND, "问题不存在");
		}
		return q;
	}

	static List<Answer> answers(Call c, Question q) {
		List<Answer> out = new ArrayList<Answer>();
		for (Answer a : c.state.answers.values()) {
			if (q.id.equals(a.qid)) {
				out.add(a);
			}
		}
		return out;
	}

	/** "wait": unsolved questions of others, addressed to the member or to nobody and not yet answered by the member. */
	static boolean waits(Call c, Question q, Member me) {
		if (!"0".equals(q.state) || me != null && me.uid.equals(q.uid)) {
			return false;
		}
		if (!q.answerUid.isEmpty()) {
			return me != null && me.uid.equals(q.answerUid);
		}
		for (Answer a : answers(c, q)) {
			if (me != null && me.uid.equals(a.uid)) {
				return false;
			}
		}
		return true;
	}

	/** A question row as the question lists read it (NewListViewAdapter); the detail adds to it. */
	static JSONObject row(Call c, Question q) throws Exception {
		Member asker = c.state.member(q.uid);
		JSONObject r = Json.obj("id", q.id, "uid", q.uid, "mname", asker == null ? "" : asker.name, "image",
				asker == null ? "" : asker.header, "time", q.time, "content", q.content, "name", q.name, "tag", q.tag,
				"area", q.area, "answers", answers(c, q).size(), "images", Json.arr(q.images), "state", q.state, "gold",
				q.gold);
		Answer accepted = c.state.answers.get(q.accepted);
		if (!"0".equals(q.state) && accepted != null) {
			r.put("answer", author(c.state.member(accepted.uid)));
		}
		return r;
	}

	/** The author of an answer as the answer rows and the solved question rows read it. */
	static JSONObject author(Member m) throws Exception {
		if (m == null) {
			return Json.obj("uid", "", "mid", "", "rid", "", "title", "", "image", "", "type", "Regular", "rank", "",
					"rankImage", "");
		}
		return Json.obj("uid", m.uid, "mid", m.mid, "rid", m.rid, "title", m.name, "image", m.header, "type", m.type,
				"rank", m.rank, "rankImage", m.rankImage);
	}

	static String rid(Call c, String uid) {
		Member m = c.state.member(uid);
		return m == null ? "" : m.rid;
	}

	/** The plant's group title in plant_list.json (the question's tag); a name not in the list is its own tag. */
	static String category(Call c, String name) throws Exception {
		for (JSONObject g : Json.objects(c.server.docArray("plant_list.json", c))) {
			if (name.equals(g.optString("title")) || MeArea.subIds(new JSONArray().put(g)).containsValue(name)) {
				return g.optString("title");
			}
		}
		return name;
	}

	/** The app's stored fix "lat:lat:lon" (latitude sent twice): the last two parts; null when there is no fix ("0:0:0",
	 * or the location SDK's 4.9E-324 of a failed fix). */
	static double[] location(String value) {
		String[] p = value.split(":");
		try {
			double lat = Double.parseDouble(p[p.length - 2]), lon = Double.parseDouble(p[p.length - 1]);
			return Math.abs(lat) < 1e-9 && Math.abs(lon) < 1e-9 ? null : new double[] { lat, lon };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in km. */
	static double distance(double[] at, Question q) {
		double dLat = Math.toRadians(q.lat - at[0]), dLon = Math.toRadians(q.lon - at[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(q.lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}
}
