/*
 * Stand-in for the app's backend (test scope): article comments of the stand-in server
 * (comment/list, comment/add, comment/replys, comment/reply, comment/praise), gated by the comment rules
 * (categoryConfig) of the article's channel. Comments start from data/state/comments.json.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import backend.Model.Comment;
import backend.Model.Member;
import backend.Model.News;

public class CommentArea implements Area {

	@Override
	public void register(BackendServer s) throws Exception {
		State st = s.state();
		for (JSONObject row : st.seedRows("comments.json")) {
			Comment x = seed(st, row, row.getString("newsId"), null);
			for (JSONObject reply : Json.objects(row.optJSONArray("replies"))) {
				seed(st, reply, x.newsId, x.id);
			}
		}

		s.api("comment/list", c -> c.list(c.page(children(c.state, c.param("id"), null), x -> x.time, x -> row(c, x))));
		s.api("comment/add", c -> {
			News n = c.state.news.get(c.param("id"));
			if (n == null) {
				throw new Fail(Fail.NOT_FOUND, "文章不存在");
			}
			return c.ok(row(c, write(c, n, null, "")));
		});
		s.api("comment/replys", c -> c.list(c.page(children(c.state, null, c.param("id")), x -> x.time, x -> row(c, x))));
		s.api("comment/reply", c -> {
			Comment target = c.state.comments.get(c.param("id"));
			boolean toReply = "2".equals(c.param("type"));
			if (target == null || toReply != (target.parent != null)) {
				throw new Fail(Fail.NOT_FOUND, "评论不存在");
			}
			News n = c.state.news.get(target.newsId);
			if (!NewsArea.categoryConfig(c.state, n).optBoolean(toReply ? "ac.reply_can_reply" : "ac.comment_can_reply")) {
				throw new Fail(Fail.INVALID, "暂不允许回复");
			}
			Comment x = write(c, n, toReply ? target.parent : target.id, toReply ? "回复 " + name(c.state, target) + "：" : "");
			return c.ok(row(c, x));
		});
		s.api("comment/praise", c -> {
			Member m = c.member();
			Comment x = c.state.comments.get(c.param("id"));
			if (x == null || "2".equals(c.param("type")) != (x.parent != null)) {
				throw new Fail(Fail.NOT_FOUND, "评论不存在");
			}
			if ("1".equals(c.param("action")) && x.praisedBy.add(m.uid)) {
				c.state.award(m, "PraiseIntegral");
				if (c.state.member(x.uid) != null) {
					c.state.award(c.state.member(x.uid), "CommentPraisedIntegral");
				}
			} else if ("2".equals(c.param("action"))) {
				x.praisedBy.remove(m.uid);
			}
			return c.ok();
		});
	}

	/** Stores a comment (parent null) or reply by the caller, after the article channel's login rule. */
	static Comment write(Call c, News n, String parent, String prefix) throws Exception {
		if (c.param("content").isEmpty()) {
			throw new Fail(Fail.INVALID, "请输入评论内容");
		}
		Member m = NewsArea.categoryConfig(c.state, n).optBoolean("ac.comment_need_login") ? c.member() : c.memberOrNull();
		Comment x = new Comment();
		x.id = c.state.nextId();
		x.newsId = n.id;
		x.parent = parent;
		x.uid = m == null ? "" : m.uid;
		x.content = prefix + c.param("content");
		x.time = c.state.now();
		c.state.comments.put(x.id, x);
		return x;
	}

	static Comment seed(State st, JSONObject row, String newsId, String parent) throws Exception {
		Comment x = new Comment();
		x.id = row.getString("id");
		x.newsId = newsId;
		x.parent = parent;
		x.uid = row.optString("uid");
		x.content = row.getString("content");
		x.time = st.seedTime(row);
		x.praisedBy.addAll(Json.strings(row.optJSONArray("praisedBy")));
		st.seenId(x.id);
		st.comments.put(x.id, x);
		return x;
	}

	/** Comments of an article (parent null) or replies of a comment (newsId null). */
	static List<Comment> children(State st, String newsId, String parent) {
		List<Comment> out = new ArrayList<Comment>();
		for (Comment x : st.comments.values()) {
			if (parent == null ? x.parent == null && x.newsId.equals(newsId) : parent.equals(x.parent)) {
				out.add(x);
			}
		}
		return out;
	}

	static String name(State st, Comment x) {
		Member m = st.member(x.uid);
		return m == null ? "游客" : m.name;
	}

	/** A comment row (CommentAdapter) or reply row (ReplyCommentAdapter: the same keys but "comments"). */
	static JSONObject row(Call c, Comment x) throws Exception {
		Member author = c.state.member(x.uid), me = c.memberOrNull();
		return Json.obj("id", x.id, "name", name(c.state, x), "content", x.content, "time", x.time, "image",
				author == null ? BackendServer.IMAGE_BASE + "avatar.png" : author.header, "praises", x.praisedBy.size(),
				"isPraises", me != null && x.praisedBy.contains(me.uid), "comments",
				x.parent == null ? children(c.state, null, x.id).size() : 0);
	}
}
