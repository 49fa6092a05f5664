/*
 * Checks how ApiResult reads a response body and how ApiParam stores values. A body with a "code"
 * is read as an envelope of code, msg, time and either a "data" object or a "datas" array. A bare
 * JSON object or array counts as code 100 with that data. Any body that is not JSON makes the
 * constructor throw. `parse` wraps each body in a status-200 ResponseInfo with no headers.
 */
package com.priderel.app.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lidroid.xutils.http.Header;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

public class ApiResultTest {

	private static ApiResult parse(String body) throws Exception {
		return new ApiResult(new ResponseInfo<String>(200, new ArrayList<Header>(), body));
	}

	@Test
	public void envelopeGivesCodeMessageTimeAndList() throws Exception {
		ApiResult r = parse("{\"code\":100,\"msg\":\"\",\"time\":1700000000000,\"datas\":[{\"id\":\"7\"}]}");
		assertEquals(100, r.getCode());
		assertEquals(1700000000000L, r.getTime());
		assertEquals("7", r.getDatas().getJSONObject(0).getString("id"));

		r = parse("{\"code\":100,\"data\":{\"captcha_id\":\"c1\",\"time\":60}}");
		assertEquals("c1", r.getData().getString("captcha_id"));
		// Only the key present in the body is filled; an envelope with "data" leaves `getDatas`
		// null.
		assertNull(r.getDatas());

		r = parse("{\"code\":201,\"msg\":\"验证码错误\"}");
		assertEquals(201, r.getCode());
		assertEquals("验证码错误", r.getMsg());
		assertNull(r.getData());
	}

	@Test
	public void bareDocumentsAreSuccessfulData() throws Exception {
		ApiResult obj = parse("{\"title\":\"张三\",\"head\":\"h.png\"}");
		assertEquals(100, obj.getCode());
		assertEquals("张三", obj.getData().getString("title"));

		// The leading space still lets the body be read as an array.
		ApiResult arr = parse(" [{\"id\":\"1\"},{\"id\":\"2\"}]");
		assertEquals(100, arr.getCode());
		assertEquals(2, arr.getDatas().length());
	}

	@Test
	public void bodyThatIsNotJsonThrows() {
		// Each body, including the empty one, must make parsing throw.
		for (String body : new String[] { "<html>502 Bad Gateway</html>", "", "ok" }) {
			try {
				parse(body);
				fail("accepted " + body);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void paramsKeepNumbersAsStringsFilesAsFilesAndReplaceKeys() {
		File pic = new File("a.png");
		ApiParam p = ApiParam.create().addParam("page", 2).addParam("time", 1700000000000L).addParam("pic", pic).addParam("sex", "1");
		// Adding an existing key replaces its value, as "sex" goes from "1" to "2".
		p.addParam("sex", "2");
		assertEquals("2", p.getParams().get("page"));
		assertEquals("1700000000000", p.getParams().get("time"));
		assertSame(pic, p.getParams().get("pic"));
		assertEquals("2", p.getParams().get("sex"));
		// Keys keep their first insertion order, so the replaced "sex" stays last.
		assertEquals("[page, time, pic, sex]", p.getParams().keySet().toString());
	}
}
