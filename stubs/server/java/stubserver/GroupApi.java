// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：Group 模块的接口。
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 益农宝 web API 替代实现：群组（群大厅、创建、介绍、加入退出、帖子与回复、成员、管理、审核、群头像）。
 * 表 group：群；group_crop：作物分类与作物（fup "0" 为分类）；group_member：{fid, uid, flag 1 群主/2 管理员/3 高级/4 普通,
 * status "1" 成员/"0" 申请中, joindateline}；group_thread：帖子 {tid, fid, subject, message, authorid, dateline, views, urls}
 * 与回复 {pid, tid, authorid, message, dateline, urls}。
 */
class GroupApi {
	static void register(StubServer s) {
		// 群大厅
		s.register("get_group_hot", r -> {
			List<JSONObject> all = StubServer.rows(r.table("group"));
			all.removeIf(g -> !g.optString("name").contains(r.param("keyword")));
			all.sort(Comparator.comparingInt((JSONObject g) -> -activity(r, g)));
			return StubServer.page(groups(all), r);
		});
		s.register("get_group_recommond", r -> StubServer.page(cropTree(r, true), r));
		s.register("get_group_lists", r -> cropTree(r, false));
		s.register("get_group_recommond_lists", r -> StubServer.page(groups(StubServer.rows(StubServer.filter(r.table("group"), "fup", r.param("fId")))), r));
		s.register("get_group_my", r -> {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject m : StubServer.rows(StubServer.filter(r.table("group_member"), "uid", r.member().optString("uid"))))
				if (m.optString("status").equals("1"))
					mine.add(group(r, m.optString("fid")));
			return StubServer.page(groups(mine), r);
		});

		// 创建群、上传群头像
		s.register("add_group_newforum", r -> {
			JSONObject u = r.member();
			String title = r.param("title").trim(), crop = r.param("type");
			JSONObject c = StubServer.find(r.table("group_crop"), "fid", crop);
			if (!u.optString("identity").equals("1"))
				throw new StubServer.NotFound("只有专家才能创建群组");
			if (title.codePointCount(0, title.length()) < 2 || title.codePointCount(0, title.length()) > 10)
				throw new StubServer.NotFound("群组名称应为2到10个字");
			if (r.param("description").trim().isEmpty())
				throw new StubServer.NotFound("请输入群组简介");
			if (c == null || c.optString("fup").equals("0"))
				throw new StubServer.NotFound("请选择群组作物");
			if (StubServer.find(r.table("group"), "name", title) != null)
				throw new StubServer.NotFound("群组名称已存在");
			String fid = r.server().nextId("group"), now = StubServer.now();
			r.table("group").put(new JSONObject().put("fid", fid).put("name", title).put("icon", "").put("level", "1")
					.put("membernum", "1").put("description", r.param("description").trim()).put("fup", crop)
					.put("founderuid", u.optString("uid")).put("foundername", display(u)).put("addtime", now.substring(0, 10))
					.put("dateline", now).put("area", area(u)));
			r.table("group_member").put(new JSONObject().put("fid", fid).put("uid", u.optString("uid")).put("flag", "1")
					.put("status", "1").put("joindateline", now));
			r.setMessage("群组创建成功");
			return fid;
		});
		s.register("add_group_newforum_avatar", r -> {
			JSONObject g = admin(r, r.param("groupId"));
			if (r.files().isEmpty())
				throw new StubServer.NotFound("请选择图片");
			g.put("icon", r.files().get(0));
			r.setMessage("群头像上传成功");
			return "1";
		});

		// 群介绍、加入、退出
		s.register("get_group_detail", r -> {
			JSONObject g = group(r, r.param("fId"));
			JSONObject me = membership(r, g.optString("fid"), r.param("userId"));
			boolean isAdmin = me != null && me.optString("status").equals("1") && StubServer.toInt(me.optString("flag")) <= 2;
			JSONObject founder = StubServer.find(r.table("member"), "uid", g.optString("founderuid"));
			JSONObject crop = StubServer.find(r.table("group_crop"), "fid", g.optString("fup"));
			JSONObject d = StubServer.pick(g, "fid", "name", "fup", "description", "membernum", "icon", "dateline", "foundername",
					"founderuid", "level", "addtime", "area");
			d.put("status", isAdmin ? 1 : 0).put("groupname", crop == null ? "" : crop.optString("name"))
					.put("avatar", founder == null ? "" : founder.optString("avatar"))
					.put("isgroup", me != null && me.optString("status").equals("1") ? "1" : "0")
					.put("checknum", String.valueOf(isAdmin ? members(r, g.optString("fid"), "0").size() : 0));
			JSONArray avatars = new JSONArray();
			for (JSONObject m : members(r, g.optString("fid"), "1"))
				if (avatars.length() < 3)
					avatars.put(new JSONObject().put("avatar", avatar(r, m.optString("uid"))));
			d.put("groupmember", avatars);
			return new JSONArray().put(d);
		});
		s.register("get_group_apply", r -> {
			String uid = r.member().optString("uid"), fid = group(r, r.param("fId")).optString("fid");
			JSONObject me = membership(r, fid, uid);
			if (me != null)
				throw new StubServer.NotFound(me.optString("status").equals("1") ? "您已经是该群成员" : "您已申请，请等待审核");
			r.table("group_member").put(new JSONObject().put("fid", fid).put("uid", uid).put("flag", "4").put("status", "0")
					.put("joindateline", StubServer.now()));
			r.setMessage("申请已提交，请等待审核");
			return "1";
		});
		s.register("get_group_exit", r -> {
			JSONObject me = member(r, r.param("fId"), r.member().optString("uid"));
			if (me.optString("flag").equals("1"))
				throw new StubServer.NotFound("群主不能退出群组");
			remove(r, me);
			r.setMessage("已退出群组");
			return "1";
		});

		// 帖子与回复
		s.register("get_group_my_thread", r -> {
			List<JSONObject> posts = posts(r, r.param("fId"));
			JSONArray out = new JSONArray();
			for (JSONObject p : posts) {
				JSONObject u = StubServer.find(r.table("member"), "uid", p.optString("authorid"));
				out.put(StubServer.pick(p, "tid", "subject", "authorid", "views", "fid", "message", "dateline", "urls")
						.put("attachment", p.optJSONArray("urls").length() > 0 ? "1" : "0").put("author", display(u))
						.put("replies", String.valueOf(replies(r, p.optString("tid")).size())).put("typeid", "0")
						.put("name", group(r, p.optString("fid")).optString("name")).put("avatar", u == null ? "" : u.optString("avatar"))
						.put("status", "0"));
			}
			return StubServer.page(out, r);
		});
		s.register("add_group_thread", r -> {
			String uid = r.member().optString("uid"), content = r.param("content").trim();
			member(r, r.param("fId"), uid);
			if (content.isEmpty())
				throw new StubServer.NotFound("请输入内容");
			addPost(r, r.param("fId"), uid, content.length() > 20 ? content.substring(0, 20) + "…" : content, content,
					new JSONArray(r.files()));
			r.setMessage("发布成功");
			return "1";
		});
		s.register("add_group_thread_share", r -> {
			String uid = r.member().optString("uid");
			member(r, r.param("fId"), uid);
			JSONObject p = post(r, r.param("tId")), q = StubServer.find(r.table("question"), "tid", r.param("tId"));
			if (p != null)
				addPost(r, r.param("fId"), uid, p.optString("subject"), p.optString("message"), p.optJSONArray("urls"));
			else if (q != null)
				addPost(r, r.param("fId"), uid, q.optString("title"), q.optString("content"), q.optJSONArray("urls"));
			else
				throw new StubServer.NotFound("帖子不存在");
			r.setMessage("分享成功");
			return "1";
		});
		s.register("get_group_thread_detail", r -> {
			JSONObject p = post(r, r.param("tId"));
			if (p == null)
				throw new StubServer.NotFound("帖子不存在");
			p.put("views", String.valueOf(StubServer.toInt(p.optString("views")) + 1));
			return threadDetail(r, p);
		});
		s.register("get_group_thread_replies", r -> {
			if (post(r, r.param("tId")) == null)
				throw new StubServer.NotFound("帖子不存在");
			JSONArray out = new JSONArray();
			for (JSONObject x : replies(r, r.param("tId")))
				out.put(reply(r, x));
			return StubServer.page(out, r);
		});
		// 群帖的详情、回复、评论、收藏用的是问答的接口（真实服务器里问题和群帖同在一张帖子表）：tId 是群帖时在这里处理，否则交给问答模块
		StubServer.Handler answer = r -> {
			String uid = r.member().optString("uid"), content = r.param("content").trim();
			if (content.isEmpty())
				throw new StubServer.NotFound("请输入回复内容");
			JSONObject p = post(r, r.param("tId"));
			r.table("group_thread").put(new JSONObject().put("pid", r.server().nextId("group_thread")).put("tid", p.optString("tid"))
					.put("authorid", uid).put("message", content).put("dateline", StubServer.now()).put("urls", new JSONArray(r.files())));
			JSONObject d = threadDetail(r, p);
			r.setMessage("回复成功");
			return new JSONObject().put("replies", d.optString("replies")).put("answers", d.optJSONArray("answers"))
					.put("comments_count", d.optString("replies")).put("comments", d.optJSONArray("answers"));
		};
		shared(s, "add_wen_question_answers", answer);
		shared(s, "add_wen_question_comments", answer);
		shared(s, "get_wen_question_detail", s.handler("get_group_thread_detail"));
		shared(s, "add_attention_wen_question", r -> favour(r, true));
		shared(s, "cancel_attention_wen_question", r -> favour(r, false));

		// 成员、管理、审核
		s.register("get_group_member", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject m : members(r, group(r, r.param("fId")).optString("fid"), "1"))
				out.put(user(r, m));
			return StubServer.page(out, r);
		});
		s.register("get_group_member_detail", r -> {
			JSONObject m = member(r, r.param("fId"), r.param("Id"));
			JSONObject u = StubServer.find(r.table("member"), "uid", r.param("Id"));
			if (u == null)
				throw new StubServer.NotFound("用户不存在");
			List<String> crops = new ArrayList<String>();
			JSONArray zz = u.optJSONArray("zhongzhi");
			for (int i = 0; zz != null && i < zz.length(); i++)
				crops.add(zz.optJSONObject(i).optString("zuowu"));
			return StubServer.pick(u, "realname", "bio", "avatar").put("username", u.optString("userName")).put("level", u.optString("grouptitle"))
					.put("interest", String.join("、", crops)).put("gender", u.optString("gender").equals("0") ? "女" : "男")
					.put("area", area(u)).put("joindateline", m.optString("joindateline")).put("lastupdate", "").put("regdate", "");
		});
		s.register("get_group_my_memberlist", r -> {
			int mine = StubServer.toInt(admin(r, r.param("fId"), r.param("userId")).optString("flag"));
			JSONArray out = new JSONArray();
			for (JSONObject m : members(r, r.param("fId"), "1"))
				if (StubServer.toInt(m.optString("flag")) > mine)
					out.put(user(r, m));
			return StubServer.page(out, r);
		});
		s.register("get_group_operate", r -> {
			int mine = StubServer.toInt(admin(r, r.param("fId"), r.param("userId")).optString("flag"));
			int status = StubServer.toInt(r.param("status"));
			JSONObject m = member(r, r.param("fId"), r.param("uId"));
			if (StubServer.toInt(m.optString("flag")) <= mine || status < 1 || status > 5) {
				r.setMessage("没有权限");
				return "0";
			}
			// 设为群主：原群主改为管理员，一个群只有一个群主
			if (status == 1)
				for (JSONObject f : members(r, r.param("fId"), "1"))
					if (f.optString("flag").equals("1"))
						f.put("flag", "2");
			if (status == 5)
				remove(r, m);
			else
				m.put("flag", String.valueOf(status));
			r.setMessage("操作成功");
			return "1";
		});
		s.register("get_group_checklist", r -> {
			admin(r, r.param("fId"), r.param("userId"));
			JSONArray out = new JSONArray();
			for (JSONObject m : members(r, r.param("fId"), "0"))
				out.put(user(r, m).put("flag", "0"));
			return StubServer.page(out, r);
		});
		s.register("get_group_check", r -> {
			admin(r, r.param("fId"), r.param("userId"));
			JSONObject m = membership(r, r.param("fId"), r.param("uId"));
			if (m == null || !m.optString("status").equals("0"))
				throw new StubServer.NotFound("没有该申请");
			if (r.param("status").equals("1")) {
				m.put("status", "1").put("joindateline", StubServer.now());
				count(r, r.param("fId"));
			} else {
				remove(r, m);
			}
			r.setMessage("操作成功");
			return r.param("status");
		});
	}

	/** 已注册的同名处理（问答模块的）先取出，tId 是群帖时用 group，否则用它 */
	private static void shared(StubServer s, String fn, StubServer.Handler group) {
		StubServer.Handler other = s.handler(fn);
		s.register(fn, r -> post(r, r.param("tId")) != null ? group.handle(r) : other == null ? null : other.handle(r));
	}

	private static Object favour(StubServer.Req r, boolean on) throws Exception {
		String uid = r.member().optString("uid");
		r.server().setFav(uid, "thread", r.param("tId"), on);
		r.setMessage(on ? "收藏成功" : "已取消收藏");
		return "1";
	}

	static JSONObject threadDetail(StubServer.Req r, JSONObject p) throws Exception {
		JSONObject u = StubServer.find(r.table("member"), "uid", p.optString("authorid"));
		List<JSONObject> reps = replies(r, p.optString("tid"));
		JSONArray answers = new JSONArray();
		for (int i = 0; i < reps.size() && i < 5; i++)
			answers.put(reply(r, reps.get(i)));
		return new JSONObject().put("status", r.server().isFav(r.param("userId"), "thread", p.optString("tid")) ? "1" : "0")
				.put("id", p.optString("tid")).put("title", p.optString("subject")).put("author", display(u))
				.put("fid", p.optString("fid")).put("type", "0").put("addtime", p.optString("dateline"))
				.put("views", p.optString("views")).put("replies", String.valueOf(reps.size()))
				.put("name", group(r, p.optString("fid")).optString("name")).put("content", p.optString("message"))
				.put("linkurl", r.server().fileUrl("").replace("files/", "group/thread-" + p.optString("tid") + ".html"))
				.put("avatar", u == null ? "" : u.optString("avatar")).put("urls", p.optJSONArray("urls")).put("answers", answers)
				.put("authorid", p.optString("authorid")).put("tidstatus", KnowledgeApi.isAsker(p, r.param("userId")) ? "1" : "0")
				.put("accepted", "0").put("comments_count", "0").put("comments", new JSONArray()).put("relations", new JSONArray());
	}

	private static JSONObject reply(StubServer.Req r, JSONObject x) throws Exception {
		JSONObject u = StubServer.find(r.table("member"), "uid", x.optString("authorid"));
		return new JSONObject().put("id", x.optString("pid")).put("authorid", x.optString("authorid"))
				.put("author", u == null ? "" : u.optString("userName")).put("name", display(u)).put("addtime", x.optString("dateline"))
				.put("content", x.optString("message")).put("avatar", u == null ? "" : u.optString("avatar")).put("urls", x.optJSONArray("urls"))
				.put("pid", x.optString("pid")).put("groupname", u == null ? "" : u.optString("grouptitle")).put("diggtimes", "0")
				.put("isbest", 0).put("add_wenlist", new JSONArray());
	}

	private static void addPost(StubServer.Req r, String fid, String uid, String subject, String message, JSONArray urls) throws Exception {
		r.table("group_thread").put(new JSONObject().put("tid", r.server().nextId("group_thread")).put("fid", fid).put("subject", subject)
				.put("message", message).put("authorid", uid).put("dateline", StubServer.now()).put("views", "0")
				.put("urls", urls == null ? new JSONArray() : urls));
	}

	/** 群帖（不含回复），没有则 null */
	static JSONObject post(StubServer.Req r, String tid) {
		for (JSONObject p : StubServer.rows(StubServer.filter(r.table("group_thread"), "tid", tid)))
			if (!p.has("pid"))
				return p;
		return null;
	}

	/** 群里的帖子，最新的在前 */
	private static List<JSONObject> posts(StubServer.Req r, String fid) {
		List<JSONObject> out = StubServer.rows(StubServer.filter(r.table("group_thread"), "fid", fid));
		out.removeIf(p -> p.has("pid"));
		out.sort(newest("tid"));
		return out;
	}

	/** 帖子的回复，最新的在前 */
	private static List<JSONObject> replies(StubServer.Req r, String tid) {
		List<JSONObject> out = StubServer.rows(StubServer.filter(r.table("group_thread"), "tid", tid));
		out.removeIf(p -> !p.has("pid"));
		out.sort(newest("pid"));
		return out;
	}

	/** id 大的（后发的）在前 */
	private static Comparator<JSONObject> newest(String id) {
		return Comparator.comparingInt((JSONObject o) -> -StubServer.toInt(o.optString(id)));
	}

	/** 群活跃度：帖子数加成员数 */
	private static int activity(StubServer.Req r, JSONObject g) {
		return posts(r, g.optString("fid")).size() + StubServer.toInt(g.optString("membernum"));
	}

	/** 作物分类及其作物；onlyWithGroups 时只列有群的作物和分类 */
	private static JSONArray cropTree(StubServer.Req r, boolean onlyWithGroups) throws Exception {
		JSONArray crops = r.table("group_crop"), out = new JSONArray();
		for (JSONObject t : StubServer.rows(StubServer.filter(crops, "fup", "0"))) {
			JSONArray list = new JSONArray();
			for (JSONObject c : StubServer.rows(StubServer.filter(crops, "fup", t.optString("fid"))))
				if (!onlyWithGroups || StubServer.find(r.table("group"), "fup", c.optString("fid")) != null)
					list.put(StubServer.pick(c, "fid", "name"));
			if (list.length() > 0)
				out.put(StubServer.pick(t, "fid", "name").put("forumlists", list));
		}
		return out;
	}

	private static JSONArray groups(List<JSONObject> list) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject g : list)
			out.put(StubServer.pick(g, "fid", "name", "icon", "level", "membernum", "description"));
		return out;
	}

	private static JSONObject group(StubServer.Req r, String fid) throws StubServer.NotFound {
		JSONObject g = StubServer.find(r.table("group"), "fid", fid);
		if (g == null)
			throw new StubServer.NotFound("群组不存在");
		return g;
	}

	/** 成员列表的一项 */
	private static JSONObject user(StubServer.Req r, JSONObject m) throws Exception {
		JSONObject u = StubServer.find(r.table("member"), "uid", m.optString("uid"));
		return new JSONObject().put("uid", m.optString("uid")).put("username", u == null ? "" : u.optString("userName"))
				.put("realname", u == null ? "" : u.optString("realname")).put("avatar", avatar(r, m.optString("uid")))
				.put("flag", m.optString("flag"));
	}

	private static String avatar(StubServer.Req r, String uid) {
		JSONObject u = StubServer.find(r.table("member"), "uid", uid);
		return u == null ? "" : u.optString("avatar");
	}

	private static String display(JSONObject u) {
		return u == null ? "" : u.optString("realname").isEmpty() ? u.optString("userName") : u.optString("realname");
	}

	private static String area(JSONObject u) {
		return (u.optString("resideprovince") + " " + u.optString("residecity")).trim();
	}

	/** 某人在群里的一行（成员或申请），没有则 null */
	private static JSONObject membership(StubServer.Req r, String fid, String uid) {
		for (JSONObject m : StubServer.rows(StubServer.filter(r.table("group_member"), "fid", fid)))
			if (m.optString("uid").equals(uid))
				return m;
		return null;
	}

	private static JSONObject member(StubServer.Req r, String fid, String uid) throws StubServer.NotFound {
		group(r, fid);
		JSONObject m = membership(r, fid, uid);
		if (m == null || !m.optString("status").equals("1"))
			throw new StubServer.NotFound("请先加入该群组");
		return m;
	}

	/** 群主或管理员（参数 userId） */
	private static JSONObject admin(StubServer.Req r, String fid, String uid) throws StubServer.NotFound {
		JSONObject m = member(r, fid, uid);
		if (StubServer.toInt(m.optString("flag")) > 2)
			throw new StubServer.NotFound("只有群主和管理员可以操作");
		return m;
	}

	private static JSONObject admin(StubServer.Req r, String fid) throws StubServer.NotFound {
		admin(r, fid, r.param("userId"));
		return group(r, fid);
	}

	/** 群的成员（status "1"）或申请人（"0"），群主、管理员在前，同级按加入先后（表中顺序） */
	private static List<JSONObject> members(StubServer.Req r, String fid, String status) {
		List<JSONObject> out = StubServer.rows(StubServer.filter(r.table("group_member"), "fid", fid));
		out.removeIf(m -> !m.optString("status").equals(status));
		out.sort(Comparator.comparing((JSONObject m) -> m.optString("flag")));
		return out;
	}

	private static void remove(StubServer.Req r, JSONObject m) throws Exception {
		JSONArray t = r.table("group_member");
		for (int i = 0; i < t.length(); i++)
			if (t.opt(i) == m)
				t.remove(i);
		count(r, m.optString("fid"));
	}

	private static void count(StubServer.Req r, String fid) throws Exception {
		group(r, fid).put("membernum", String.valueOf(members(r, fid, "1").size()));
	}

}
