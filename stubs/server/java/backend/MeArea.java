/*
 * Stand-in for the app's backend (test scope): the member's own endpoints of the stand-in server
 * (me/*, todaySignIn) and the per-member documents member/setting/<uid>.json, member/info/m_<uid>.json,
 * member/info/r_<rid>.json, all computed from the member records. Site messages start from
 * data/state/messages.json; the task centre's tasks from data/state/tasks.json.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Answer;
import backend.Model.Favorite;
import backend.Model.Member;
import backend.Model.Message;
import backend.Model.News;
import backend.Model.Question;

public class MeArea implements Area {
	static final List<String> SETTINGS = Arrays.asList("NIGHT_MODE", "SWIPE_LOOP", "PIC_ONLY_WIFI", "ALLOW_PUSH",
			"SUB_SHARE", "FOL_SHARE", "FAV_SHARE", "CMT_SHARE", "textSize");
	static final List<String> TEXT_SIZES = Arrays.asList("min", "mid", "max", "max_big");

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		for (JSONObject row : st.seedRows("messages.json")) {
			Message m = new Message();
			m.id = row.getString("id");
			m.to = row.optString("to");
			m.title = row.getString("title");
			m.from = row.optString("from");
			m.content = row.optString("content");
			m.time = st.seedTime(row);
			st.seenId(m.id);
			st.messages.add(m);
		}

		s.api("me/info", c -> c.ok(Json.obj("channel",
				Json.arr(c.member().channels.isEmpty() ? defaults(c) : c.member().channels))));
		s.api("me/details", c -> {
			Member m = c.member();
			JSONObject d = card(c, m);
			d.put("integral", m.integral).put("coin", m.coin).put("code", m.code)
					.put("myQrCode", BackendServer.IMAGE_BASE + "qrcode.png").put("oinvitationCoded", m.invitedBy);
			return c.ok(d);
		});
		s.api("me/searchDetails", c -> {
			Member m = c.state.member(c.param("id"));
			if (m == null) {
				throw new Fail(Fail.NOT_FOUND, "用户不存在");
			}
			return c.ok(card(c, m).put("myInfo", myInfo(m)));
		});
		s.api("me/update", c -> {
			Member m = c.member();
			if (c.has("nickname")) {
				String name = c.param("nickname");
				if (name.isEmpty() || name.length() > 8) {
					throw new Fail(Fail.INVALID, "昵称为1到8个字");
				}
				m.name = name;
			}
			for (String k : new String[] { "profession", "company", "area", "title", "bir", "memo", "sex", "addr",
					"mail", "qq" }) {
				if (c.has(k)) {
					m.info.put(k, c.param(k));
				}
			}
			if (c.has("identity")) {
				m.identity = c.param("identity");
			}
			if (c.has("cropIds")) {
				m.info.put("cropNames", cropNames(c, Arrays.asList(c.param("cropIds").split(","))));
			}
			for (String k : new String[] { "pic1", "pic2" }) {
				if (c.file(k) != null) {
					m.info.put(k, c.state.saveImage(c.file(k).bytes, c.file(k).extension()));
				}
			}
			return c.ok();
		});
		s.api("me/uploadAvatar", c -> {
			Member m = c.member();
			if (c.file("file") == null || c.file("file").bytes.length == 0) {
				throw new Fail(Fail.INVALID, "请选择头像图片");
			}
			m.header = c.state.saveImage(c.file("file").bytes, c.file("file").extension());
			return c.ok(Json.obj("header", m.header));
		});
		s.api("me/addCode", c -> {
			Member m = c.member();
			Member inviter = c.state.memberBy("code", c.param("invitationCode"));
			if (!m.invitedBy.isEmpty()) {
				throw new Fail(Fail.CONFLICT, "您已经填写过邀请码");
			}
			if (inviter == null) {
				throw new Fail(Fail.NOT_FOUND, "邀请码不存在");
			}
			if (inviter == m) {
				throw new Fail(Fail.INVALID, "不能填写自己的邀请码");
			}
			m.invitedBy = inviter.code;
			c.state.award(inviter, "InviteIntegral");
			return c.ok();
		});
		s.api("me/setting", c -> {
			Member m = c.member();
			String key = c.param("key"), value = c.param("value");
			boolean valid = "textSize".equals(key) ? TEXT_SIZES.contains(value)
					: SETTINGS.contains(key) && ("true".equals(value) || "false".equals(value));
			if (!valid) {
				throw new Fail(Fail.INVALID, "设置项错误");
			}
			m.settings.put(key, value);
			return c.ok();
		});
		s.api("me/myMessage", c -> c.list(c.page(messages(c), x -> x.time,
				x -> Json.obj("id", x.id, "title", x.title, "from", x.from, "data", x.time))));
		s.api("me/messageDetail", c -> {
			for (Message x : messages(c)) {
				if (x.id.equals(c.param("id"))) {
					return c.ok(Json.obj("id", x.id, "title", x.title, "from", x.from, "data", x.time, "content",
							x.content));
				}
			}
			throw new Fail(Fail.NOT_FOUND, "消息不存在");
		});
		s.api("me/favorite", c -> {
			Member m = c.member();
			String id = c.param("id"), type = c.param("type"), key = type + ":" + id;
			if ("1".equals(c.param("action"))) {
				Favorite f = new Favorite();
				f.id = id;
				f.type = type;
				f.title = title(c, type, id);
				f.time = c.state.now();
				m.favorites.remove(key);
				m.favorites.put(key, f);
			} else if ("2".equals(c.param("action"))) {
				m.favorites.remove(key);
			} else {
				throw new Fail(Fail.INVALID, "参数错误");
			}
			return c.ok();
		});
		s.api("me/favorites", c -> c.list(c.page(new ArrayList<Favorite>(c.member().favorites.values()), f -> f.time,
				f -> Json.obj("id", f.id, "type", Integer.parseInt(f.type), "title", f.title, "time", f.time))));
		// My Q&A: my questions (the row's "answer" is then the asker, me) and the answers involving me (to my
		// questions, and mine), each row nesting its author and its question.
		s.api("me/issue", c -> {
			Member me = c.member();
			List<Object> mine = new ArrayList<Object>();
			for (Question q : c.state.questions.values()) {
				if (me.uid.equals(q.uid)) {
					mine.add(q);
				}
			}
			for (Answer a : c.state.answers.values()) {
				Question q = c.state.questions.get(a.qid);
				if (q != null && (me.uid.equals(a.uid) || me.uid.equals(q.uid))) {
					mine.add(a);
				}
			}
			return c.list(c.page(mine, o -> o instanceof Answer ? ((Answer) o).time : ((Question) o).time, o -> {
				Answer a = o instanceof Answer ? (Answer) o : null;
				Question q = a == null ? (Question) o : c.state.questions.get(a.qid);
				Member author = c.state.member(a == null ? q.uid : a.uid);
				return Json.obj("id", a == null ? q.id : a.id, "time", a == null ? q.time : a.time,
						"answer", Json.obj("uid", author == null ? "" : author.uid, "mname", author == null ? "" : author.name,
								"image", author == null ? "" : author.header, "content", a == null ? "" : a.content),
						"issue", Json.obj("id", q.id, "content", q.content));
			}));
		});
		s.api("me/findMeUnJoinInfo", c -> {
			JSONObject d = Json.obj("survey", 0, "vote", 0, "activity", 0);
			for (Map.Entry<String, ToIntFunction<Member>> e : c.server.unjoined.entrySet()) {
				d.put(e.getKey(), c.memberOrNull() == null ? 0 : e.getValue().applyAsInt(c.memberOrNull()));
			}
			return c.ok(d);
		});
		s.api("me/bindTag", c -> {
			Member m = c.member();
			String id = c.param("id");
			if (!subIds(c.server.docArray("tag_recommend_list.json", c)).containsKey(id)) {
				throw new Fail(Fail.NOT_FOUND, "标签不存在");
			}
			if ("1".equals(c.param("type"))) {
				JSONObject config = c.server.docObject("app_setting.json", c);
				int max = config == null ? 10 : config.optInt("member_tag_bind_max_limit", 10);
				if (!m.tags.contains(id) && m.tags.size() >= max) {
					throw new Fail(Fail.INVALID, "最多选" + max + "个标签");
				}
				m.tags.add(id);
			} else {
				m.tags.remove(id);
			}
			return c.ok();
		});
		s.api("me/trash", c -> {
			Member m = c.member();
			m.trashed.add(c.param("id"));
			for (String item : c.param("ids").split(",")) {
				String[] p = item.split(":");
				if (p.length == 2 && "source".equals(p[1]) && !p[0].isEmpty()) {
					m.blockedSources.add(p[0]);
				} else if (p.length == 2 && "tag".equals(p[1])) {
					m.blockedTags.add(p[0]);
				}
			}
			return c.ok();
		});
		s.api("todaySignIn", c -> {
			Member m = c.member();
			c.state.award(m, "TodaySignIntegral");
			JSONObject tasks = c.state.tasks();
			JSONArray list = new JSONArray();
			int obtainable = 0;
			for (JSONObject t : Json.objects(tasks.optJSONArray("tasks"))) {
				int num = c.state.doneToday(m, t.getString("integralCode"));
				// points still obtainable today: what the capped tasks have left (uncapped ones have no total)
				obtainable += Math.max(0, t.optInt("limit") - num) * t.optInt("score");
				list.put(Json.obj("title", t.getString("title"), "limit", t.optInt("limit"), "score", t.optInt("score"),
						"num", num, "integralCode", t.getString("integralCode")));
			}
			return c.ok(Json.obj("integral", obtainable, "gold", m.coin, "scoreChangeGold", tasks.optString("scoreChangeGold"),
					"integralList", list));
		});

		s.doc("member/setting/", c -> {
			Member m = c.state.member(c.rest.replaceAll("\\.json$", ""));
			return m == null ? null : new JSONObject(m.settings);
		});
		s.doc("member/info/", c -> {
			String name = c.rest.replaceAll("\\.json$", "");
			if (name.startsWith("m_")) {
				Member m = c.state.member(name.substring(2));
				return m == null ? null : new JSONObject(m.info);
			}
			Member m = name.startsWith("r_") ? c.state.memberBy("rid", name.substring(2)) : null;
			return m == null ? null : Json.obj("title", m.name, "head", m.header);
		});
	}

	/** Default channels of a member: the channels shown to guests. */
	static List<String> defaults(Call c) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject ch : c.state.channels) {
			if (ch.optBoolean("show")) {
				ids.add(ch.optString("id"));
			}
		}
		return ids;
	}

	/** The fields me/details and me/searchDetails share. */
	static JSONObject card(Call c, Member m) throws Exception {
		int[] n = c.state.answerCounts(m.uid);
		return Json.obj("uid", m.uid, "name", m.name, "header", m.header, "type", m.type, "rank", m.rank, "rankImage",
				m.rankImage, "accept", n[0], "agree", n[1], "answer", n[2]);
	}

	static String myInfo(Member m) {
		if (!m.myInfo.isEmpty()) {
			return m.myInfo;
		}
		StringBuilder sb = new StringBuilder();
		String[][] rows = { { "profession", "职业" }, { "company", "单位" }, { "area", "地区" }, { "cropNames", "关注作物" },
				{ "memo", "简介" } };
		for (String[] r : rows) {
			if (!m.info.get(r[0]).isEmpty()) {
				sb.append("<p>").append(r[1]).append("：").append(m.info.get(r[0])).append("</p>");
			}
		}
		return sb.length() == 0 ? "这个人很懒，什么都没有留下" : sb.toString();
	}

	/** Site messages the member can read. */
	static List<Message> messages(Call c) {
		Member m = c.member();
		List<Message> out = new ArrayList<Message>();
		for (Message x : c.state.messages) {
			if (x.to.isEmpty() || x.to.equals(m.uid)) {
				out.add(x);
			}
		}
		return out;
	}

	/** id -> title of every sub entry of a {title, sub:[{id, title}]} list (plant_list.json, tag lists). */
	static Map<String, String> subIds(JSONArray groups) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (JSONObject g : Json.objects(groups)) {
			for (JSONObject sub : Json.objects(g.optJSONArray("sub"))) {
				out.put(sub.optString("id"), sub.optString("title"));
			}
		}
		return out;
	}

	static String cropNames(Call c, List<String> ids) throws Exception {
		Map<String, String> plants = subIds(c.server.docArray("plant_list.json", c));
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (plants.containsKey(id.trim())) {
				sb.append(sb.length() == 0 ? "" : ",").append(plants.get(id.trim()));
			}
		}
		return sb.toString();
	}

	/** Title of a favourite target: news (types 1-3), question (4), wiki article (5). */
	static String title(Call c, String type, String id) throws Exception {
		String title = null;
		if (Arrays.asList("1", "2", "3").contains(type)) {
			News n = c.state.news.get(id);
			title = n == null ? null : n.title;
		} else if ("4".equals(type)) {
			Question q = c.state.questions.get(id);
			title = q == null ? null : q.content;
		} else if ("5".equals(type)) {
			JSONObject doc = c.server.docObject("wiki/" + id + ".json", c);
			title = doc == null ? null : doc.optString("title");
		}
		if (title == null) {
			throw new Fail(Fail.NOT_FOUND, "内容不存在");
		}
		return title;
	}
}
