/*
 * Stand-in for the app's backend (test scope): the stand-in server's in-memory state (members, sessions,
 * captchas, news, comments, questions, messages, uploads ...) and the seed loader for data/state/*.json.
 * Tests read what the app cannot see (the SMS captcha code) through captchaCode().
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Answer;
import backend.Model.Captcha;
import backend.Model.Comment;
import backend.Model.Member;
import backend.Model.Message;
import backend.Model.News;
import backend.Model.Question;
import backend.Model.Session;

public class State {
	public static final long SESSION_MS = 30L * 24 * 3600 * 1000, CAPTCHA_MS = 10L * 60 * 1000;
	public static final String[] INFO_KEYS = { "title", "sex", "bir", "addr", "mail", "qq", "pic1", "pic2", "memo",
			"area", "company", "profession", "cropNames" };

	public final Path dataDir;
	public final Map<String, Member> members = new LinkedHashMap<String, Member>();
	public final Map<String, Session> sessions = new HashMap<String, Session>();
	public final Map<String, Captcha> captchas = new HashMap<String, Captcha>();
	/** Channels as in data/state/channels.json (id, title, type, cancel, sort, show, categoryConfig). */
	public final List<JSONObject> channels = new ArrayList<JSONObject>();
	public final Map<String, News> news = new LinkedHashMap<String, News>();
	public final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	public final Map<String, Question> questions = new LinkedHashMap<String, Question>();
	public final Map<String, Answer> answers = new LinkedHashMap<String, Answer>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<JSONObject> reports = new ArrayList<JSONObject>();
	public final Map<String, Integer> searchCounts = new HashMap<String, Integer>();
	/** Events (FindArea; activity/join adds to joined, which the event's discussion group reflects). */
	public final Map<String, Model.Activity> activities = new LinkedHashMap<String, Model.Activity>();
	/** Chat groups made by members (ChatArea); an event's discussion group is its Activity. */
	public final Map<String, Model.Group> groups = new LinkedHashMap<String, Model.Group>();
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final long started = System.currentTimeMillis();
	private long lastId = 1000;

	State(Path dataDir) {
		this.dataDir = dataDir;
	}

	public long now() {
		return System.currentTimeMillis();
	}

	public String today() {
		return LocalDate.now().toString();
	}

	public synchronized String nextId() {
		return String.valueOf(++lastId);
	}

	/** data/state/<name> parsed (JSONObject or JSONArray), or null when the run's data has no such file. */
	public Object seed(String name) throws Exception {
		Path p = dataDir.resolve("state").resolve(name);
		return Files.isRegularFile(p) ? Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)) : null;
	}

	public List<JSONObject> seedRows(String name) throws Exception {
		Object o = seed(name);
		return o instanceof JSONArray ? Json.objects((JSONArray) o) : new ArrayList<JSONObject>();
	}

	/** A seed row's creation time: its "ago" minutes before the server started. */
	public long seedTime(JSONObject row) {
		return started - row.optLong("ago") * 60000L;
	}

	/** Seed ids are kept; new ids are numbered above every numeric seed id. */
	public synchronized void seenId(String id) {
		try {
			lastId = Math.max(lastId, Long.parseLong(id));
		} catch (NumberFormatException e) {
			// non-numeric seed ids cannot collide with generated ones
		}
	}

	// ---- members and sessions

	public Member member(String uid) {
		return uid == null ? null : members.get(uid);
	}

	public Member memberBy(String field, String value) {
		for (Member m : members.values()) {
			String v = "mobile".equals(field) ? m.mobile : "code".equals(field) ? m.code : m.rid;
			if (v != null && v.equals(value)) {
				return m;
			}
		}
		return null;
	}

	/** Creates a member with the given mobile and md5 password; ids, IM token and invite code are derived from a new number. */
	public Member newMember(String mobile, String md5) {
		Member m = new Member();
		String n = nextId();
		m.uid = n;
		m.mid = String.valueOf(Long.parseLong(n) + 50000);
		m.rid = "r" + n;
		// The IM stand-in takes the token it is connected with as the user id, so the IM token is the IM id.
		m.rtoken = m.rid;
		m.code = "YQ" + n;
		m.mobile = mobile;
		m.password = md5;
		m.name = "农友" + (mobile.length() > 4 ? mobile.substring(mobile.length() - 4) : mobile);
		m.header = BackendServer.IMAGE_BASE + "avatar.png";
		m.created = now();
		for (String k : INFO_KEYS) {
			m.info.put(k, "");
		}
		members.put(m.uid, m);
		return m;
	}

	/** Seed members from data/state/members.json; "password" there is plain text, kept as its md5. */
	void loadMembers() throws Exception {
		for (JSONObject row : seedRows("members.json")) {
			seenId(row.getString("uid"));
		}
		for (JSONObject row : seedRows("members.json")) {
			Member m = newMember(row.getString("mobile"), md5(row.getString("password")));
			members.remove(m.uid);
			m.uid = row.getString("uid");
			m.mid = String.valueOf(Long.parseLong(m.uid) + 50000);
			m.rid = "r" + m.uid;
			m.rtoken = m.rid;
			m.code = "YQ" + m.uid;
			m.name = row.optString("name", m.name);
			m.type = row.optString("type", m.type);
			m.header = image(row.optString("header", m.header));
			m.rank = row.optString("rank");
			m.rankImage = image(row.optString("rankImage"));
			m.myInfo = row.optString("myInfo");
			m.integral = row.optInt("integral");
			m.coin = row.optInt("coin");
			m.created = seedTime(row);
			JSONObject info = row.optJSONObject("info");
			for (String k : INFO_KEYS) {
				m.info.put(k, info == null ? "" : info.optString(k));
			}
			members.put(m.uid, m);
		}
	}

	public Session openSession(Member m) {
		Session s = new Session();
		s.token = token();
		s.uid = m.uid;
		s.expire = now() + SESSION_MS;
		sessions.put(s.token, s);
		return s;
	}

	/** The member a token names; null for an unknown or expired token. */
	public Member memberOf(String token) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null || s.expire < now()) {
			return null;
		}
		return members.get(s.uid);
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	// ---- captchas (no SMS here: the code stays in the server)

	public Captcha issueCaptcha(String phone, String type) {
		Captcha c = new Captcha();
		c.id = token().substring(0, 12);
		c.phone = phone;
		c.type = type;
		c.code = String.format("%06d", random.nextInt(1000000));
		c.expire = now() + CAPTCHA_MS;
		captchas.put(c.id, c);
		return c;
	}

	/** The code of an issued captcha, as the SMS would have told the user; for tests. */
	public synchronized String captchaCode(String captchaId) {
		Captcha c = captchas.get(captchaId);
		return c == null ? null : c.code;
	}

	/** Checks and uses up a captcha; phone null = any phone. Returns an error message or null. */
	public String useCaptcha(String id, String code, String phone, String type) {
		Captcha c = id == null ? null : captchas.get(id);
		if (c == null || c.expire < now() || !c.type.equals(type) || (phone != null && !phone.equals(c.phone))) {
			return "验证码已失效，请重新获取";
		}
		if (!c.code.equals(code)) {
			return "验证码错误";
		}
		captchas.remove(id);
		return null;
	}

	// ---- task centre

	/** Task definitions from data/state/tasks.json ({scoreChangeGold, tasks:[{integralCode, title, limit, score}]}). */
	public JSONObject tasks() throws Exception {
		Object o = seed("tasks.json");
		return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
	}

	public int doneToday(Member m, String integralCode) {
		if (!today().equals(m.taskDay)) {
			m.taskDay = today();
			m.tasksDone.clear();
		}
		Integer n = m.tasksDone.get(integralCode);
		return n == null ? 0 : n;
	}

	/** Counts one task done today and adds its score, unless the task's daily limit is reached. */
	public boolean award(Member m, String integralCode) throws Exception {
		JSONArray list = tasks().optJSONArray("tasks");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			if (integralCode.equals(t.optString("integralCode"))) {
				int done = doneToday(m, integralCode);
				if (t.optInt("limit") > 0 && done >= t.optInt("limit")) {
					return false;
				}
				m.tasksDone.put(integralCode, done + 1);
				m.integral += t.optInt("score");
				return true;
			}
		}
		return false;
	}

	// ---- Q&A counters of a member (me/details, me/searchDetails)

	public int[] answerCounts(String uid) {
		int accept = 0, agree = 0, total = 0;
		for (Answer a : answers.values()) {
			if (uid.equals(a.uid)) {
				total++;
				agree += a.agrees(true);
				if (a.accepted) {
					accept++;
				}
			}
		}
		return new int[] { accept, agree, total };
	}

	// ---- images

	/** Keeps an uploaded image and returns the URL it is served at. */
	public String saveImage(byte[] bytes, String ext) {
		String name = nextId() + "." + ext;
		uploads.put(name, bytes);
		return BackendServer.IMAGE_BASE + "upload/" + name;
	}

	/** A seed's image: a file name under data/images becomes its URL; "" and full URLs stay. */
	public static String image(String v) {
		return v == null || v.isEmpty() || v.startsWith("http") ? (v == null ? "" : v) : BackendServer.IMAGE_BASE + v;
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
