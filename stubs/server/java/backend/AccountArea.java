/*
 * Stand-in for the app's backend (test scope): account endpoints of the stand-in server
 * (mobilecaptcha, register, login, valid, logout, me/pwd, me/forgotPwd).
 * Passwords arrive as lower-hex md5 and are kept as such; captcha codes are never sent anywhere.
 */
package backend;

import java.util.Arrays;

import backend.Model.Member;

public class AccountArea implements Area {
	static final String[] CAPTCHA_TYPES = { "register", "forget", "update", "specialist", "columnist" };

	@Override
	public void register(BackendServer s) {
		s.api("mobilecaptcha", c -> {
			String phone = mobile(c, "phone"), type = c.param("type");
			if (!Arrays.asList(CAPTCHA_TYPES).contains(type)) {
				throw new Fail(Fail.INVALID, "验证码类型错误");
			}
			Member owner = c.state.memberBy("mobile", phone);
			if ("register".equals(type) && owner != null) {
				throw new Fail(Fail.CONFLICT, "该手机号已注册");
			}
			if ("forget".equals(type) && owner == null) {
				throw new Fail(Fail.NOT_FOUND, "该手机号未注册");
			}
			if ("update".equals(type) && c.member() != owner) {
				throw new Fail(Fail.INVALID, "手机号与当前账号不符");
			}
			return c.ok(Json.obj("captcha_id", c.state.issueCaptcha(phone, type).id, "time", 60));
		});
		s.open("register", c -> {
			String mobile = mobile(c, "mobile"), password = md5Param(c, "password");
			if (c.state.memberBy("mobile", mobile) != null) {
				throw new Fail(Fail.CONFLICT, "该手机号已注册");
			}
			captcha(c, mobile, "register");
			Member m = c.state.newMember(mobile, password);
			Member inviter = c.state.memberBy("code", c.param("invitationCode"));
			if (inviter != null && !c.param("invitationCode").isEmpty()) {
				m.invitedBy = inviter.code;
				c.state.award(inviter, "InviteIntegral");
			}
			return c.ok(m.profile(c.state.openSession(m)));
		});
		s.open("login", c -> {
			Member m = c.state.memberBy("mobile", c.param("mobile"));
			if (m == null || !m.password.equals(c.param("password"))) {
				throw new Fail(Fail.PASSWORD, "手机号或密码错误");
			}
			return c.ok(m.profile(c.state.openSession(m)));
		});
		s.api("valid", c -> {
			if (!c.member().uid.equals(c.param("uid"))) {
				throw new Fail(Fail.INVALID, "登录已失效，请重新登录");
			}
			return c.ok();
		});
		s.api("logout", c -> {
			c.state.sessions.remove(c.token);
			return c.ok();
		});
		s.api("me/pwd", c -> {
			Member m = c.member();
			String newpass = md5Param(c, "newpass");
			if (!m.password.equals(c.param("oldpass"))) {
				throw new Fail(Fail.PASSWORD, "原密码错误");
			}
			captcha(c, m.mobile, "update");
			m.password = newpass;
			return c.ok();
		});
		s.open("me/forgotPwd", c -> {
			Member m = c.state.memberBy("mobile", mobile(c, "phone"));
			String newpass = md5Param(c, "newpass");
			if (m == null) {
				throw new Fail(Fail.NOT_FOUND, "该手机号未注册");
			}
			captcha(c, m.mobile, "forget");
			m.password = newpass;
			return c.ok();
		});
	}

	static String mobile(Call c, String key) {
		if (!c.param(key).matches("1\\d{10}")) {
			throw new Fail(Fail.INVALID, "请输入正确的手机号码");
		}
		return c.param(key);
	}

	static String md5Param(Call c, String key) {
		if (!c.param(key).matches("[0-9a-f]{32}")) {
			throw new Fail(Fail.INVALID, "密码格式不正确");
		}
		return c.param(key);
	}

	/** Checks captcha/captcha_id against a captcha issued for that phone and type (also used by apply/*). */
	public static void captcha(Call c, String phone, String type) {
		String error = c.state.useCaptcha(c.param("captcha_id"), c.param("captcha"), phone, type);
		if (error != null) {
			throw new Fail(Fail.CAPTCHA, error);
		}
	}
}
