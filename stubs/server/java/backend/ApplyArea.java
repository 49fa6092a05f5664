/*
 * Stand-in for the app's backend (test scope): applications of the stand-in server (apply/applyState,
 * apply/specialist, apply/columnist, apply/enterprise, apply/outlet). Each application is kept with its form
 * and the URLs of its uploaded pictures and stays under review (nobody reviews it here).
 * specialist_type_list.json and area_provincial.json are plain files in data/.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import backend.Model.Member;

public class ApplyArea implements Area {
	/** applyState codes the app reads: may apply, under review, approved. */
	static final int MAY_APPLY = 1, REVIEWING = 2, APPROVED = 3;

	/** "<uid>:<kind>" -> application {kind, uid, state, time, form:{...}, files:{name: url}}. */
	final Map<String, JSONObject> applications = new LinkedHashMap<String, JSONObject>();

	@Override
	public void register(BackendServer s) {
		s.api("apply/applyState", c -> {
			Member m = c.member();
			String kind = "1".equals(c.param("type")) ? "specialist" : "2".equals(c.param("type")) ? "columnist" : null;
			if (kind == null) {
				throw new Fail(Fail.INVALID, "参数错误");
			}
			JSONObject a = applications.get(m.uid + ":" + kind);
			int state = "specialist".equals(kind) && "Specialist".equals(m.type) ? APPROVED
					: a == null ? MAY_APPLY : a.getInt("state");
			return c.ok(Json.obj("state", state));
		});
		s.api("apply/specialist", c -> {
			Member m = open(c, "specialist", "Specialist", "您已经是专家");
			required(c, "请您完善所有必填项信息", "title", "specialistType", "plants", "area", "phone");
			pictures(c, "pic1", "请选择身份证正面照片", "pic2", "请选择身份证反面照片");
			required(c, "请输入简介信息", "memo");
			if (!Json.strings(c.server.docArray("specialist_type_list.json", c)).contains(c.param("specialistType"))) {
				throw new Fail(Fail.INVALID, "请选择专家类型");
			}
			Map<String, String> areas = new LinkedHashMap<String, String>();
			for (JSONObject p : Json.objects(c.server.docArray("area_provincial.json", c))) {
				areas.put(p.optString("areacode"), p.optString("title"));
			}
			for (String code : c.param("area").split(",")) {
				if (!areas.containsKey(code.trim())) {
					throw new Fail(Fail.INVALID, "请选择擅长地区");
				}
			}
			AccountArea.captcha(c, AccountArea.mobile(c, "phone"), "specialist");
			return store(c, m, "specialist", "pic1", "pic2");
		});
		s.api("apply/columnist", c -> {
			Member m = open(c, "columnist", null, null);
			required(c, "请您完善所有必填项信息", "title", "phone", "idcard", "name");
			pictures(c, "pic1", "请选择身份证正面照片", "pic2", "请选择身份证反面照片");
			required(c, "请输入简介信息", "memo");
			AccountArea.captcha(c, AccountArea.mobile(c, "phone"), "columnist");
			return store(c, m, "columnist", "pic1", "pic2", "logo");
		});
		s.api("apply/enterprise", c -> {
			Member m = open(c, "enterprise", "Enterprise", "您已经是企业会员");
			required(c, "请您填写全部必填项", "uname", "manage", "type", "date", "scope", "advertise");
			pictures(c, "pic", "请选择营业执照");
			required(c, "请输入简介信息", "memo");
			return store(c, m, "enterprise", "pic", "LOGO");
		});
		s.api("apply/outlet", c -> {
			Member m = open(c, "outlet", "Outlet", "您已经是农资店主");
			required(c, "必填项不能为空", "title", "manage", "phone", "addr");
			required(c, "请输入简介信息", "memo");
			pictures(c, "pic1", "请选择营业执照", "pic2", "请选择身份证照");
			AccountArea.mobile(c, "phone");
			return store(c, m, "outlet", "pic1", "pic2");
		});
	}

	/** The member, when it may apply for this kind: not already of that user type, no application under review. */
	Member open(Call c, String kind, String type, String isAlready) {
		Member m = c.member();
		if (type != null && type.equals(m.type)) {
			throw new Fail(Fail.CONFLICT, isAlready);
		}
		JSONObject a = applications.get(m.uid + ":" + kind);
		if (a != null && a.optInt("state") == REVIEWING) {
			throw new Fail(Fail.CONFLICT, "您的申请正在审核");
		}
		return m;
	}

	static void required(Call c, String msg, String... keys) {
		for (String k : keys) {
			if (c.param(k).isEmpty() || "null".equals(c.param(k))) {
				throw new Fail(Fail.INVALID, msg);
			}
		}
	}

	/** pairs of (file param, message when it is missing). */
	static void pictures(Call c, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			if (c.file(pairs[i]) == null || c.file(pairs[i]).bytes.length == 0) {
				throw new Fail(Fail.INVALID, pairs[i + 1]);
			}
		}
	}

	JSONObject store(Call c, Member m, String kind, String... files) throws Exception {
		JSONObject form = new JSONObject(c.params), urls = new JSONObject();
		form.remove("captcha");
		form.remove("captcha_id");
		for (String name : files) {
			Call.Upload u = c.file(name);
			if (u != null && u.bytes.length > 0) {
				urls.put(name, c.state.saveImage(u.bytes, u.extension()));
			}
		}
		applications.put(m.uid + ":" + kind, Json.obj("kind", kind, "uid", m.uid, "state", REVIEWING, "time",
				c.state.now(), "form", form, "files", urls));
		return c.ok();
	}
}
