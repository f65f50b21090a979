// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：Person 模块的接口。
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 益农宝 web API 替代实现：信息频道、个人中心（资料、群组、问答、帖子、帮助、反馈、密码、邀请码） */
class PersonApi {
	static void register(StubServer s) {
		// 信息频道
		s.register("get_pushMessage_hot", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject m : sorted(r.table("message"), "addtime"))
				if (m.optString("hot").equals("1"))
					out.put(StubServer.pick(m, "id", "title", "thumb", "modelid"));
			return out;
		});
		s.register("get_pushMessage_list", r -> {
			JSONArray all = new JSONArray();
			for (JSONObject m : sorted(r.table("message"), "addtime"))
				all.put(StubServer.pick(m, "id", "catid", "title", "addtime", "thumb", "description", "modelid"));
			return StubServer.page(all, r);
		});
		s.register("get_pushMessage_detail", r -> {
			JSONObject m = StubServer.find(r.table("message"), "id", r.param("Id"));
			if (m == null || !m.optString("modelid").equals(r.param("modelId")))
				throw new StubServer.NotFound("信息不存在");
			m.put("views", String.valueOf(StubServer.toInt(m.optString("views")) + 1));
			// 只带信息行里有的字段（没有正文的信息，回复里也没有 introduce）
			return new JSONObject(m, new String[] { "title", "addtime", "introduce" });
		});

		// 个人资料
		s.register("member_count_reload", r -> StartApi.profile(r, r.member()));
		s.register("member_update_info", r -> {
			JSONObject m = r.member();
			for (String k : new String[] { "gender", "realname", "resideprovince", "residecity", "bio" })
				m.put(k, r.param(k));
			String[] crops = r.param("zuowu").split(","), areas = r.param("mushu").split(",");
			JSONArray zhongzhi = new JSONArray();
			for (int i = 0; i < crops.length && i < areas.length; i++)
				if (!crops[i].trim().isEmpty())
					zhongzhi.put(new JSONObject().put("zuowu", crops[i].trim()).put("mushu", areas[i].trim()));
			m.put("zhongzhi", zhongzhi);
			r.setMessage("资料修改成功");
			return "1";
		});
		s.register("member_update_avatar", r -> {
			JSONObject m = r.member();
			if (r.files().isEmpty())
				throw new StubServer.NotFound("请选择头像");
			m.put("avatar", r.files().get(0));
			r.setMessage("头像上传成功");
			return new JSONObject().put("avatar", m.optString("avatar"));
		});
		s.register("get_area_menu", r -> r.table("area"));
		// 作物名称：来自问答的作物分类 wen_menu，按 keyword 过滤
		s.register("index_add_zuowu_list", r -> {
			JSONArray out = new JSONArray();
			JSONArray menu = r.table("wen_menu");
			for (int i = 0; i < menu.length(); i++) {
				JSONArray letter = menu.optJSONObject(i).optJSONArray("letterlist");
				for (int j = 0; letter != null && j < letter.length(); j++) {
					String name = letter.optJSONObject(j).optString("name");
					if (name.contains(r.param("keyword").trim()))
						out.put(new JSONObject().put("title", name));
				}
			}
			return out;
		});
		s.register("member_update_password", r -> {
			JSONObject m = r.member();
			if (!m.optString("password").equals(r.param("old_password")))
				throw new StubServer.NotFound("原密码错误");
			if (r.param("new_password").trim().isEmpty())
				throw new StubServer.NotFound("请输入新密码");
			m.put("password", r.param("new_password"));
			r.setMessage("密码修改成功");
			return "1";
		});
		// 邀请码：邀请人的手机号
		s.register("member_add_invitation", r -> {
			JSONObject m = r.member();
			JSONObject inviter = StubServer.find(r.table("member"), "mobile", r.param("code").trim());
			if (inviter == null)
				throw new StubServer.NotFound("邀请码不存在");
			if (inviter == m)
				throw new StubServer.NotFound("不能填写自己的邀请码");
			if (StubServer.find(r.table("invitation"), "uid", m.optString("uid")) != null)
				throw new StubServer.NotFound("您已经填写过邀请码");
			r.table("invitation").put(new JSONObject().put("uid", m.optString("uid"))
					.put("inviter", inviter.optString("uid")).put("addtime", StubServer.now()));
			r.setMessage("邀请成功，您的邀请人是" + inviter.optString("realname"));
			return "1";
		});

		// 我的群组：group_member 中本人已通过审核（status 不为 "0"）的群
		s.register("get_fav_my_group", r -> {
			r.member();
			JSONArray all = new JSONArray();
			JSONArray mine = StubServer.filter(r.table("group_member"), "uid", r.param("userId"));
			for (int i = 0; i < mine.length(); i++) {
				JSONObject g = StubServer.find(r.table("group"), "fid", mine.optJSONObject(i).optString("fid"));
				if (g != null && !mine.optJSONObject(i).optString("status").equals("0"))
					all.put(StubServer.pick(g, "fid", "name", "icon", "level", "membernum", "description"));
			}
			return StubServer.page(all, r);
		});

		// 我的问答：0 我的提问，1 向我提问，2 我的回答，3 追问我的，4 我被采纳的回答
		s.register("get_wen_my_question_list", r -> {
			JSONArray all = new JSONArray();
			for (JSONObject q : myQuestions(r, r.member().optString("uid"), StubServer.toInt(r.param("type")))) {
				boolean solved = false;
				for (JSONObject a : answers(r, q))
					solved |= a.optString("isbest").equals("1");
				all.put(new JSONObject().put("id", q.optString("tid")).put("title", q.optString("title"))
						.put("addtime", q.optString("addtime")).put("replies", q.optString("replies"))
						.put("status", solved ? "已解决" : "待解决"));
			}
			return StubServer.page(all, r);
		});

		// 发布帖子（专家的技术文章，存于 blog 表）
		s.register("get_blog_category", r -> r.table("blog_category"));
		s.register("add_int_my_blog", r -> {
			JSONObject m = r.member();
			String catname = null;
			JSONArray cats = r.table("blog_category");
			for (int i = 0; i < cats.length() && catname == null; i++) {
				JSONObject c = StubServer.find(cats.optJSONObject(i).optJSONArray("forumlists"), "catid", r.param("catId"));
				catname = c == null ? null : c.optString("catname");
			}
			if (catname == null)
				throw new StubServer.NotFound("请选择分类");
			if (r.param("title").trim().isEmpty() || r.param("content").trim().isEmpty())
				throw new StubServer.NotFound("标题和内容不能为空");
			r.table("blog").put(new JSONObject().put("id", r.server().nextId("blog")).put("userId", m.optString("uid"))
					.put("author", m.optString("realname")).put("title", r.param("title").trim())
					.put("content", r.param("content").trim()).put("catid", r.param("catId")).put("catname", catname)
					.put("addtime", StubServer.now()).put("views", "0").put("replies", "0")
					.put("urls", new JSONArray(r.files())));
			r.setMessage("发布成功");
			return "1";
		});
		s.register("get_my_blog_list", r -> {
			String uid = r.member().optString("uid");
			JSONArray all = new JSONArray();
			for (JSONObject b : sorted(r.table("blog"), "addtime"))
				if (b.optString("userId").equals(uid))
					all.put(new JSONObject().put("Id", b.optString("id")).put("title", b.optString("title"))
							.put("addtime", b.optString("addtime")).put("catname", b.optString("catname"))
							.put("viewnum", b.optString("views")).put("replynum", b.optString("replies")));
			return StubServer.page(all, r);
		});

		// 帮助中心、意见反馈
		s.register("get_help_list", r -> {
			JSONArray all = new JSONArray();
			JSONArray help = r.table("help");
			for (int i = 0; i < help.length(); i++)
				all.put(new JSONObject().put("Id", help.optJSONObject(i).optString("id"))
						.put("title", help.optJSONObject(i).optString("title")));
			return StubServer.page(all, r);
		});
		s.register("get_help_detail", r -> {
			JSONObject h = StubServer.find(r.table("help"), "id", r.param("Id"));
			if (h == null)
				throw new StubServer.NotFound("内容不存在");
			return StubServer.pick(h, "title", "content");
		});
		s.register("member_index_guestbook", r -> {
			JSONObject m = r.member();
			if (r.param("content").trim().isEmpty())
				throw new StubServer.NotFound("请输入反馈内容");
			r.table("feedback").put(new JSONObject().put("id", r.server().nextId("feedback"))
					.put("uid", m.optString("uid")).put("content", r.param("content").trim()).put("addtime", StubServer.now()));
			r.setMessage("提交成功");
			return "1";
		});
	}

	/** 表中的行按 key 从新到旧排列 */
	private static List<JSONObject> sorted(JSONArray rows, String key) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++)
			out.add(rows.optJSONObject(i));
		out.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
		return out;
	}

	/** 问题 q 的回答（answer 表中 tid 相同的行） */
	private static List<JSONObject> answers(StubServer.Req r, JSONObject q) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray rows = StubServer.filter(r.table("answer"), "tid", q.optString("tid"));
		for (int i = 0; i < rows.length(); i++)
			out.add(rows.optJSONObject(i));
		return out;
	}

	/** 回答下有提问者的追问（add_wenlist 中 utype 为 "1"） */
	private static boolean askerFollowUp(JSONObject a) {
		JSONArray list = a.optJSONArray("add_wenlist");
		for (int i = 0; list != null && i < list.length(); i++)
			if (list.optJSONObject(i).optString("utype").equals("1"))
				return true;
		return false;
	}

	/** 我的问答，新的在前：0 我的提问，1 向我提问，2 我的回答，3 追问我的，4 我被采纳的回答 */
	static List<JSONObject> myQuestions(StubServer.Req r, String uid, int type) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject q : sorted(r.table("question"), "addtime")) {
			boolean take;
			if (type == 0)
				take = q.optString("authorid").equals(uid);
			else if (type == 1)
				take = Arrays.asList(q.optString("expertId").split(",")).contains(uid);
			else {
				take = false;
				for (JSONObject a : answers(r, q))
					if (a.optString("authorid").equals(uid))
						take |= type == 2 || (type == 3 && askerFollowUp(a)) || (type == 4 && a.optString("isbest").equals("1"));
			}
			if (take)
				out.add(q);
		}
		return out;
	}
}
