package stubserver;

import org.json.JSONObject;

/** 益农宝 web API 替代实现：登录、首页、版本检查 */
class StartApi {
	static void register(StubServer s) {
		s.register("member_login", r -> {
			JSONObject m = StubServer.find(r.table("member"), "userName", r.param("username"));
			if (m == null || !m.optString("password").equals(r.param("password")))
				throw new StubServer.NotFound("用户名或密码错误");
			r.setMessage("登录成功");
			return profile(r, m);
		});
	}

	/** 会员资料（不含密码），带上提问、回答等计数 */
	static JSONObject profile(StubServer.Req r, JSONObject m) throws Exception {
		JSONObject p = new JSONObject(m.toString());
		p.remove("password");
		String uid = m.optString("uid");
		p.put("ask_count", StubServer.filter(r.table("question"), "authorid", uid).length());
		p.put("question_count", StubServer.filter(r.table("answer"), "authorid", uid).length());
		p.put("addwen_count", StubServer.filter(r.table("question"), "expertId", uid).length());
		return p;
	}
}
