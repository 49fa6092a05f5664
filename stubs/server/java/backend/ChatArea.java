/*
 * Stand-in for the app's backend (test scope): specialists and group chat of the stand-in server
 * (specialist/recommend, chatgroup/list, chatgroup/recommend, chatgroup/create) and the document
 * chat/group/r_<rid>.json for member groups and event discussion groups (an event's group is listed while the
 * event runs, and always to those who joined it). Groups start from
 * data/state/groups.json; a group made with chatgroup/create waits for approval (nobody approves it here):
 * until then only its creator may open it, while the members it invited see it listed, not yet joined.
 * tag_list.json is a plain file in data/.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Activity;
import backend.Model.Group;
import backend.Model.Member;
import backend.Model.Session;

public class ChatArea implements Area {
	static final int RECOMMEND_SIZE = 5;

	/** chatgroup/recommend (each call a fresh set): where each member's next set of suggestions starts, going round all members. */
	final Map<String, Integer> nextSuggestion = new HashMap<String, Integer>();

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		for (JSONObject row : st.seedRows("groups.json")) {
			Group g = new Group();
			g.id = row.getString("id");
			g.rid = "g" + g.id;
			g.title = row.getString("title");
			g.image = State.image(row.optString("image"));
			g.owner = row.getString("owner");
			g.members.addAll(Json.strings(row.optJSONArray("members")));
			g.tags.addAll(Json.strings(row.optJSONArray("tags")));
			g.approved = true;
			g.time = st.seedTime(row);
			st.seenId(g.id);
			st.groups.put(g.id, g);
		}

		s.api("specialist/recommend", c -> {
			List<Member> online = new ArrayList<Member>(), offline = new ArrayList<Member>();
			for (Member m : c.state.members.values()) {
				if ("Specialist".equals(m.type)) {
					(online(c.state, m) ? online : offline).add(m);
				}
			}
			online.addAll(offline);
			JSONArray out = new JSONArray();
			for (Member m : online) {
				out.put(Json.obj("uid", m.uid, "rid", m.rid, "title", m.name, "image", m.header, "rank", m.rank,
						"rankImage", m.rankImage, "isOnline", online(c.state, m) ? "1" : "0"));
			}
			return c.list(out);
		});
		s.api("chatgroup/list", c -> {
			Member me = c.memberOrNull();
			List<JSONObject> joined = new ArrayList<JSONObject>(), others = new ArrayList<JSONObject>();
			for (Group g : c.state.groups.values()) {
				boolean member = me != null && g.members.contains(me.uid);
				boolean open = member && (g.approved || g.owner.equals(me.uid));
				if (g.approved || member) {
					(open ? joined : others).add(Json.obj("id", g.id, "rid", g.rid, "title", g.title,
							"image", g.image, "type", "Group", "bid", "", "join", open, "time", g.time));
				}
			}
			for (Activity a : c.state.activities.values()) {
				boolean member = me != null && a.joined.containsKey(me.uid);
				if (!member && a.end <= c.state.now()) {
					continue;
				}
				(member ? joined : others).add(Json.obj("id", a.gid, "rid", a.rid, "title", a.title, "image", a.image,
						"type", "Activity", "bid", a.id, "join", member, "time", a.time));
			}
			joined.sort((x, y) -> Long.compare(y.optLong("time"), x.optLong("time")));
			others.sort((x, y) -> Long.compare(y.optLong("time"), x.optLong("time")));
			joined.addAll(others);
			return c.list(c.slice(joined, r -> r));
		});
		s.api("chatgroup/recommend", c -> {
			Member me = c.member();
			List<Member> others = new ArrayList<Member>();
			for (Member m : c.state.members.values()) {
				if (m != me) {
					others.add(m);
				}
			}
			Integer start = nextSuggestion.get(me.uid);
			int from = start == null ? 0 : start, n = Math.min(RECOMMEND_SIZE, others.size());
			JSONArray out = new JSONArray();
			for (int i = 0; i < n; i++) {
				Member m = others.get((from + i) % others.size());
				out.put(Json.obj("uid", m.uid, "rid", m.rid, "mid", m.mid, "title", m.name, "image", m.header));
			}
			nextSuggestion.put(me.uid, others.isEmpty() ? 0 : (from + n) % others.size());
			return c.list(out);
		});
		s.api("chatgroup/create", c -> {
			Member me = c.member();
			String title = c.param("title");
			if (title.isEmpty() || title.length() > 20) {
				throw new Fail(Fail.INVALID, "群名称为1到20个字");
			}
			Group g = new Group();
			Map<String, String> tags = MeArea.subIds(c.server.docArray("tag_list.json", c));
			for (String id : "null".equals(c.param("tags")) ? new String[0] : c.param("tags").split(",")) {
				if (!id.trim().isEmpty() && !tags.containsKey(id.trim())) {
					throw new Fail(Fail.NOT_FOUND, "标签不存在");
				}
				g.tags.add(id.trim());
			}
			g.tags.remove("");
			g.members.add(me.uid);
			for (String uid : c.param("members").split(",")) {
				if (!uid.trim().isEmpty() && c.state.member(uid.trim()) == null) {
					throw new Fail(Fail.NOT_FOUND, "成员不存在");
				}
				g.members.add(uid.trim());
			}
			g.members.remove("");
			g.id = c.state.nextId();
			g.rid = "g" + g.id;
			g.title = title;
			g.image = me.header;
			g.owner = me.uid;
			g.time = c.state.now();
			c.state.groups.put(g.id, g);
			return c.ok(Json.obj("id", g.id, "rid", g.rid));
		});

		s.doc("chat/group/", c -> {
			if (!c.rest.startsWith("r_")) {
				return null;
			}
			String rid = c.rest.substring(2).replaceAll("\\.json$", "");
			for (Group g : c.state.groups.values()) {
				if (g.rid.equals(rid)) {
					return Json.obj("title", g.title, "image", g.image);
				}
			}
			for (Activity a : c.state.activities.values()) {
				if (rid.equals(a.rid)) {
					return Json.obj("title", a.title, "image", a.image);
				}
			}
			return null;
		});
	}

	/** A member is online while one of its sessions is live. */
	static boolean online(State st, Member m) {
		for (Session x : st.sessions.values()) {
			if (x.uid.equals(m.uid) && x.expire > st.now()) {
				return true;
			}
		}
		return false;
	}
}
