// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：Start 模块的接口。
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 益农宝 web API 替代实现：登录、首页标题、版本检查。
 * 表 app_version {versionCode, version, content, downloadUrl, time}：各个发布的 HD 版本。
 */
class StartApi {
	static void register(StubServer s) {
		s.register("member_login", r -> {
			JSONObject m = StubServer.find(r.table("member"), "userName", r.param("username"));
			if (m == null || !m.optString("password").equals(r.param("password")))
				throw new StubServer.NotFound("用户名或密码错误");
			r.setMessage("登录成功");
			return profile(r, m);
		});
		// 比 codeId 新的最高版本；没有则 "500"
		s.register("version_hd_update", r -> {
			int code = StubServer.toInt(r.param("codeId"));
			JSONObject newest = null;
			JSONArray rows = r.table("app_version");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject v = rows.getJSONObject(i);
				int c = StubServer.toInt(v.optString("versionCode"));
				if (c > code && (newest == null || c > StubServer.toInt(newest.optString("versionCode"))))
					newest = v;
			}
			if (newest == null)
				throw new StubServer.NotFound("已是最新版本");
			return newest;
		});
		// 首页标题：用户所在的微医院（在其专家团队中的，否则同省的第一家）和用户所在地
		s.register("GetIndexMpubName", r -> {
			JSONObject m = StubServer.find(r.table("member"), "uid", r.param("userId"));
			if (m == null)
				throw new StubServer.NotFound("未登录");
			JSONArray hospitals = r.table("mpublic");
			JSONObject mpub = null;
			for (int i = 0; i < hospitals.length() && mpub == null; i++) {
				JSONArray experts = hospitals.getJSONObject(i).optJSONArray("experts");
				for (int j = 0; experts != null && j < experts.length(); j++)
					if (experts.optString(j).equals(m.optString("uid")))
						mpub = hospitals.getJSONObject(i);
			}
			if (mpub == null)
				mpub = StubServer.find(hospitals, "area", m.optString("resideprovince"));
			if (mpub == null)
				throw new StubServer.NotFound("所在地区暂无微医院");
			return new JSONObject().put("title", mpub.optString("name"))
					.put("position", m.optString("resideprovince") + m.optString("residecity"));
		});
	}

	/** 会员资料（不含密码），带上提问、回答等计数 */
	static JSONObject profile(StubServer.Req r, JSONObject m) throws Exception {
		JSONObject p = new JSONObject(m.toString());
		p.remove("password");
		String uid = m.optString("uid");
		p.put("ask_count", PersonApi.myQuestions(r, uid, 0).size());
		p.put("question_count", PersonApi.myQuestions(r, uid, 1).size());
		p.put("addwen_count", PersonApi.myQuestions(r, uid, 3).size());
		return p;
	}
}
