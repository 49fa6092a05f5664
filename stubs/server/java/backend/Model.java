/*
 * Stand-in for the app's backend (test scope): the shared in-memory model of the stand-in server.
 * Every area reads and writes these records through State; nothing here is persisted.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Model {
	private Model() {
	}

	/** A member. uid keys member/info/m_ and member/setting/, rid is the IM id, mid the public member id. */
	public static class Member {
		public String uid, mid, rid, rtoken, mobile, password, name, type = "Regular", header = "", rank = "",
				rankImage = "", code, invitedBy = "", identity = "", myInfo = "";
		public int integral, coin;
		public long created;
		/** member/info/m_<uid>.json fields (title, sex, bir, addr, mail, qq, pic1, pic2, memo, area, company, profession, cropNames). */
		public final Map<String, String> info = new LinkedHashMap<String, String>();
		/** me/setting key -> value, served as member/setting/<uid>.json. */
		public final Map<String, String> settings = new LinkedHashMap<String, String>();
		public final Set<String> tags = new LinkedHashSet<String>();
		public final List<String> channels = new ArrayList<String>();
		/** me/trash: hidden news ids, sources and tags. */
		public final Set<String> trashed = new LinkedHashSet<String>(), blockedSources = new LinkedHashSet<String>(),
				blockedTags = new LinkedHashSet<String>();
		/** "<type>:<id>" -> favourite. */
		public final Map<String, Favorite> favorites = new LinkedHashMap<String, Favorite>();
		/** Task centre: the day the counters below belong to, and integralCode -> times done that day. */
		public String taskDay = "";
		public final Map<String, Integer> tasksDone = new HashMap<String, Integer>();

		public boolean isFavorite(String type, String id) {
			return favorites.containsKey(type + ":" + id);
		}

		/** The profile AppKit.storeUserInfo reads, for a session token. */
		public JSONObject profile(Session s) throws Exception {
			return Json.obj("uid", uid, "mid", mid, "token", s.token, "name", name, "expire", s.expire, "type", type,
					"header", header, "rid", rid, "rtoken", rtoken);
		}
	}

	public static class Session {
		public String token, uid;
		public long expire;
	}

	public static class Captcha {
		public String id, phone, type, code;
		public long expire;
	}

	/** A news article (types "1" video, "2" audio, "3" text); column/enterprise name the owner of articles not in a channel. */
	public static class News {
		public String id, cid = "", type = "3", title, source = "", sourceid = "", author = "", image = "", content = "",
				tag = "", column = "", enterprise = "";
		public JSONArray tags = new JSONArray();
		public long time;
	}

	/** A comment on an article (parent null) or a reply to a comment (parent = the comment id). */
	public static class Comment {
		public String id, newsId, parent, uid, name, image, content;
		public long time;
		public final Set<String> praisedBy = new LinkedHashSet<String>();
	}

	public static class Question {
		public String id, uid, name = "", content = "", weather = "", measure = "", area = "", tag = "", voice = "",
				answerUid = "", state = "0", accepted = "";
		public int gold;
		public double lat, lon;
		public final List<String> images = new ArrayList<String>();
		public long time;
	}

	/** An answer; content is prefix-typed (SYS__TEXT:::...). votes: uid -> true agree / false disagree. */
	public static class Answer {
		public String id, qid, uid, content;
		public boolean accepted;
		public long time;
		public final Map<String, Boolean> votes = new LinkedHashMap<String, Boolean>();

		public int agrees(boolean agree) {
			int n = 0;
			for (Boolean v : votes.values()) {
				if (v == agree) {
					n++;
				}
			}
			return n;
		}
	}

	/** A site message; to = member uid, "" = every member. */
	public static class Message {
		public String id, to = "", title, from, content;
		public long time;
	}

	public static class Favorite {
		public String id, type, title;
		public long time;
	}

	/** An event (FindArea): running until end; rid is its discussion group's IM id; joined: uid -> time joined. */
	public static class Activity {
		public String id, gid, rid, title, memo = "", content = "", image = "";
		public long time, end;
		public final Map<String, Long> joined = new LinkedHashMap<String, Long>();
	}

	/** A chat group (ChatArea): rid is its IM group id; usable once approved, listed to its members before. */
	public static class Group {
		public String id, rid, title, image = "", owner;
		public boolean approved;
		public long time;
		public final Set<String> tags = new LinkedHashSet<String>(), members = new LinkedHashSet<String>();
	}
}
