/*
 * Stand-in for the app's backend (test scope): columns and enterprise accounts of the stand-in server
 * (channel/subscribes, me/followColumnist, me/followEnterprise, columnist/details, columnist/infos,
 * enterprise/details, enterprise/infos, enterprise/products, rankinglist; document
 * enterpriseProductContent/<id>.json). Accounts with their articles and products start from
 * data/state/subscribes.json; the articles join the news store (NewsArea) so they open as articles.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Model.Member;
import backend.Model.News;

public class SubscribeArea implements Area {
	static final String COLUMNIST = "Columnist", ENTERPRISE = "Enterprise";

	/** A column or an enterprise account (type); followers: uid -> time followed, on top of seedCount. */
	static class Account {
		String id, type, cid, title, memo, writerMemo, advertise, phone, service, image;
		int seedCount;
		boolean recommend;
		final Map<String, Long> followers = new LinkedHashMap<String, Long>();

		int count() {
			return seedCount + followers.size();
		}

		boolean columnist() {
			return COLUMNIST.equals(type);
		}
	}

	static class Product {
		String id, owner, title, memo, image, content;
		JSONArray images;
		long time;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Product> products = new LinkedHashMap<String, Product>();
	/** Time of the last follow; each follow is stamped later than the one before, so "me" lists newest first. */
	long lastFollow;

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		for (JSONObject row : st.seedRows("subscribes.json")) {
			Account a = new Account();
			a.id = row.getString("id");
			a.type = row.getString("type");
			a.cid = row.optString("cid");
			a.title = row.getString("title");
			a.memo = row.optString("memo");
			a.writerMemo = row.optString("writerMemo");
			a.advertise = row.optString("advertise");
			a.phone = row.optString("phone");
			a.service = row.optString("service");
			a.image = State.image(row.optString("image"));
			a.seedCount = row.optInt("followers");
			a.recommend = row.optBoolean("recommend");
			st.seenId(a.id);
			accounts.put(a.id, a);
			for (JSONObject r : Json.objects(row.optJSONArray("articles"))) {
				News n = new News();
				n.id = r.getString("id");
				n.title = r.getString("title");
				n.image = State.image(r.optString("image"));
				n.content = r.optString("content");
				n.source = a.title;
				n.author = a.title;
				n.column = a.columnist() ? a.id : "";
				n.enterprise = a.columnist() ? "" : a.id;
				n.time = st.seedTime(r);
				st.seenId(n.id);
				st.news.put(n.id, n);
			}
			for (JSONObject r : Json.objects(row.optJSONArray("products"))) {
				Product p = new Product();
				p.id = r.getString("id");
				p.owner = a.id;
				p.title = r.getString("title");
				p.memo = r.optString("memo");
				p.image = State.image(r.optString("image"));
				p.content = r.optString("content");
				p.images = new JSONArray();
				for (String img : Json.strings(r.optJSONArray("images"))) {
					p.images.put(State.image(img));
				}
				p.time = st.seedTime(r);
				st.seenId(p.id);
				products.put(p.id, p);
			}
		}

		s.api("channel/subscribes", c -> {
			Member m = c.memberOrNull();
			String type = c.param("type"), cid = c.param("cid");
			List<Account> list = new ArrayList<Account>();
			for (Account a : accounts.values()) {
				if (("cid".equals(cid) || cid.equals(a.cid)) && listed(a, type, m)) {
					list.add(a);
				}
			}
			if ("me".equals(type)) {
				list.sort((x, y) -> Long.compare(y.followers.get(m.uid), x.followers.get(m.uid)));
			}
			return c.list(c.slice(list, a -> row(a, m)));
		});
		s.api("me/followColumnist", c -> follow(c, COLUMNIST));
		s.api("me/followEnterprise", c -> follow(c, ENTERPRISE));
		s.api("columnist/details", c -> {
			Account a = account(c.param("id"), COLUMNIST);
			return c.ok(Json.obj("id", a.id, "title", a.title, "count", a.count(), "memo", a.memo, "writerMemo",
					a.writerMemo, "image", a.image, "isSubscribes", subscribed(a, c.memberOrNull())));
		});
		s.api("enterprise/details", c -> {
			Account a = account(c.param("id"), ENTERPRISE);
			return c.ok(Json.obj("id", a.id, "title", a.title, "advertise", a.advertise, "memo", a.memo, "phone",
					a.phone, "service", a.service, "count", a.count(), "image", a.image, "isSubscribes",
					subscribed(a, c.memberOrNull())));
		});
		s.api("columnist/infos", c -> articles(c, account(c.param("cid"), COLUMNIST)));
		s.api("enterprise/infos", c -> articles(c, account(c.param("cid"), ENTERPRISE)));
		s.api("enterprise/products", c -> {
			Account a = account(c.param("cid"), ENTERPRISE);
			List<Product> list = new ArrayList<Product>();
			for (Product p : products.values()) {
				if (p.owner.equals(a.id)) {
					list.add(p);
				}
			}
			return c.list(c.page(list, p -> p.time,
					p -> Json.obj("id", p.id, "title", p.title, "memo", p.memo, "image", p.image, "time", p.time)));
		});
		s.doc("enterpriseProductContent/", c -> {
			Product p = products.get(c.rest.replaceAll("\\.json$", ""));
			return p == null ? null
					: Json.obj("id", p.id, "title", p.title, "memo", p.memo, "content", p.content, "images", p.images);
		});
		s.api("rankinglist", c -> {
			if ("1".equals(c.param("type"))) {
				List<Account> list = new ArrayList<Account>();
				for (Account a : accounts.values()) {
					if (!a.columnist()) {
						list.add(a);
					}
				}
				list.sort((x, y) -> Integer.compare(y.count(), x.count()));
				return c.list(c.slice(list, a -> Json.obj("id", a.id, "title", a.title, "image", a.image, "memo",
						a.count() + "人关注 · " + a.advertise)));
			}
			if (!"2".equals(c.param("type"))) {
				throw new Fail(Fail.INVALID, "参数错误");
			}
			List<Member> list = new ArrayList<Member>();
			for (Member m : c.state.members.values()) {
				if ("Specialist".equals(m.type)) {
					list.add(m);
				}
			}
			list.sort((x, y) -> {
				int[] a = c.state.answerCounts(x.uid), b = c.state.answerCounts(y.uid);
				return a[0] != b[0] ? b[0] - a[0] : a[1] != b[1] ? b[1] - a[1] : y.integral - x.integral;
			});
			return c.list(c.slice(list, m -> {
				int[] n = c.state.answerCounts(m.uid);
				return Json.obj("id", m.uid, "title", m.name, "image", m.header, "memo",
						(m.rank.isEmpty() ? "专家" : m.rank) + " · 回答" + n[2] + "次，被采纳" + n[0] + "次");
			}));
		});
	}

	/** Whether an account belongs in the channel/subscribes list of this type. */
	static boolean listed(Account a, String type, Member m) {
		switch (type) {
		case "me":
			return m != null && a.followers.containsKey(m.uid);
		case "all":
			return true;
		case "c":
			return a.columnist();
		case "e":
			return !a.columnist();
		case "recommendC":
			return a.columnist() && a.recommend;
		case "recommendE":
			return !a.columnist() && a.recommend;
		default:
			throw new Fail(Fail.INVALID, "参数错误");
		}
	}

	static String subscribed(Account a, Member m) {
		return String.valueOf(m != null && a.followers.containsKey(m.uid));
	}

	static JSONObject row(Account a, Member m) throws Exception {
		return Json.obj("id", a.id, "type", a.type, "title", a.title, "memo", a.memo, "image", a.image, "count",
				a.count(), "isSubscribes", subscribed(a, m), "phone", a.phone, "service", a.service);
	}

	Account account(String id, String type) {
		Account a = accounts.get(id);
		if (a == null || !a.type.equals(type)) {
			throw new Fail(Fail.NOT_FOUND, COLUMNIST.equals(type) ? "专栏不存在" : "企业不存在");
		}
		return a;
	}

	/** type 1 follows, type 2 unfollows; following twice counts once. */
	JSONObject follow(Call c, String type) throws Exception {
		Member m = c.member();
		Account a = account(c.param("id"), type);
		if ("1".equals(c.param("type"))) {
			if (!a.followers.containsKey(m.uid)) {
				lastFollow = Math.max(c.state.now(), lastFollow + 1);
				a.followers.put(m.uid, lastFollow);
			}
		} else if ("2".equals(c.param("type"))) {
			a.followers.remove(m.uid);
		} else {
			throw new Fail(Fail.INVALID, "参数错误");
		}
		return c.ok();
	}

	/** The account's articles (news items), newest first. */
	static JSONObject articles(Call c, Account a) throws Exception {
		List<News> list = new ArrayList<News>();
		for (News n : c.state.news.values()) {
			if (a.id.equals(a.columnist() ? n.column : n.enterprise)) {
				list.add(n);
			}
		}
		return c.list(c.page(list, n -> n.time, n -> NewsArea.row(c.state, n)));
	}
}
