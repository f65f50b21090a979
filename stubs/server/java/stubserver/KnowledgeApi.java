// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：Knowledge 模块的接口。
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 益农宝 web API 替代实现：提问、问答知识库（作物分类、问题、专家回答、追问、网友评论）、签约的私人专家。
 * 表 question {tid, fid, name, authorid, author, title, content, type, addtime, views, replies, urls[], expertId(逗号分隔)}；
 * answer {pid, tid, authorid, content, addtime, urls[], diggtimes, isbest, diggusers[], add_wenlist[{authorid, content, utype, addtime, urls[]}]}；
 * comment {id, tid, authorid, content, addtime, urls[]}；wen_menu {letter, letterlist[{fid, name}]}
 */
class KnowledgeApi {
	/** 问题详情里问答、评论各预览的条数 */
	static final int PREVIEW = 3;

	static void register(StubServer s) {
		s.register("get_wen_menu", KnowledgeApi::menu);
		s.register("get_wen_question_list", KnowledgeApi::questionList);
		s.register("get_wen_question_detail", r -> {
			JSONObject q = question(r, r.param("tId"));
			q.put("views", String.valueOf(StubServer.toInt(q.optString("views")) + 1));
			String uid = r.param("userId");
			JSONObject d = row(r, q);
			d.put("id", q.optString("tid")).put("content", q.optString("content")).put("urls", q.optJSONArray("urls"))
					.put("status", flag(!uid.isEmpty() && r.server().isFav(uid, "thread", q.optString("tid"))))
					.put("tidstatus", flag(isAsker(q, uid))).put("accepted", flag(accepted(r, q)))
					.put("comments_count", String.valueOf(comments(r, q).size()))
					.put("linkurl", StubServer.URL + "get_wen_question_detail?tId=" + q.optString("tid"))
					.put("answers", preview(r, answers(r, q), true)).put("comments", preview(r, comments(r, q), false));
			JSONArray rel = new JSONArray();
			for (JSONObject o : sorted(StubServer.filter(r.table("question"), "fid", q.optString("fid")), "tid"))
				if (!o.optString("tid").equals(q.optString("tid")) && rel.length() < 5)
					rel.put(new JSONObject().put("tid", o.optString("tid")).put("subject", o.optString("title"))
							.put("addtime", o.optString("addtime")));
			return d.put("relations", rel);
		});
		s.register("add_wen_question", KnowledgeApi::addQuestion);
		s.register("add_attention_wen_question", r -> {
			r.member();
			r.server().setFav(r.param("userId"), "thread", question(r, r.param("tId")).optString("tid"), true);
			r.setMessage("收藏成功");
			return "1";
		});
		s.register("cancel_attention_wen_question", r -> {
			int n = 0;
			for (String id : r.param("tId").split(","))
				if (!id.trim().isEmpty() && r.server().isFav(r.param("userId"), "thread", id.trim())) {
					r.server().setFav(r.param("userId"), "thread", id.trim(), false);
					n++;
				}
			if (n == 0)
				throw new StubServer.NotFound("没有收藏这个问题");
			r.setMessage("已取消收藏");
			return "1";
		});
		s.register("add_wen_question_answers", r -> r.param("pId").isEmpty() ? addAnswer(r) : addFollowUp(r));
		s.register("add_wen_question_comments", r -> {
			JSONObject m = r.member();
			JSONObject q = question(r, r.param("tId"));
			r.table("comment").put(new JSONObject().put("id", r.server().nextId("comment")).put("tid", q.optString("tid"))
					.put("authorid", m.optString("uid")).put("content", text(r)).put("addtime", StubServer.now())
					.put("urls", new JSONArray(r.files())));
			r.setMessage("评论成功");
			List<JSONObject> all = comments(r, q);
			return new JSONObject().put("comments_count", String.valueOf(all.size())).put("comments", preview(r, all, false));
		});
		s.register("add_wen_question_answers_dig", r -> {
			JSONObject m = r.member();
			JSONObject a = answer(r, r.param("pId"));
			JSONArray users = a.optJSONArray("diggusers");
			if (users == null)
				a.put("diggusers", users = new JSONArray());
			for (int i = 0; i < users.length(); i++)
				if (users.optString(i).equals(m.optString("uid")))
					throw new StubServer.NotFound("您已经赞过这个回答了");
			users.put(m.optString("uid"));
			a.put("diggtimes", String.valueOf(StubServer.toInt(a.optString("diggtimes")) + 1));
			r.setMessage("点赞成功");
			return a.optString("diggtimes");
		});
		s.register("add_wen_question_answers_accepted", r -> {
			JSONObject a = answer(r, r.param("pId"));
			JSONObject q = question(r, a.optString("tid"));
			if (!isAsker(q, r.param("userId")))
				throw new StubServer.NotFound("只有提问者才能采纳回答");
			if (accepted(r, q))
				throw new StubServer.NotFound("这个问题已经采纳过回答了");
			a.put("isbest", "1");
			r.setMessage("采纳成功");
			return "1";
		});
		s.register("get_wen_answer_detail", r -> {
			JSONObject a = answer(r, r.param("pId"));
			if (!r.param("tId").isEmpty() && !r.param("tId").equals(a.optString("tid")))
				throw new StubServer.NotFound("回答不存在");
			return answerJson(r, a).put("tid", a.optString("tid"))
					.put("tidstatus", flag(isAsker(question(r, a.optString("tid")), r.param("userId"))));
		});
		s.register("get_wen_question_answers", r -> {
			JSONObject q = question(r, r.param("tId"));
			List<JSONObject> all = answers(r, q);
			JSONArray list = StubServer.page(preview(r, all, true, all.size()), r);
			if (list.length() == 0)
				throw new StubServer.NotFound("暂无更多回答");
			return new JSONObject().put("tidstatus", flag(isAsker(q, r.param("userId"))))
					.put("accepted", flag(accepted(r, q))).put("count", String.valueOf(all.size())).put("list", list);
		});
		s.register("get_wen_question_comments", r -> {
			List<JSONObject> all = comments(r, question(r, r.param("tId")));
			return StubServer.page(preview(r, all, false, all.size()), r);
		});
		s.register("member_sin_expertlist", KnowledgeApi::signedExperts);
	}

	/** 作物分类，按首字母分组；keyword 过滤作物名；带 userId 时每个作物带 status（"1" = 已收藏） */
	private static Object menu(StubServer.Req r) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray menu = r.table("wen_menu");
		for (int i = 0; i < menu.length(); i++) {
			JSONObject letter = menu.getJSONObject(i);
			JSONArray crops = new JSONArray();
			JSONArray all = letter.optJSONArray("letterlist");
			for (int j = 0; all != null && j < all.length(); j++) {
				JSONObject c = all.getJSONObject(j);
				if (c.optString("name").contains(r.param("keyword").trim()))
					crops.put(new JSONObject().put("fid", c.optString("fid")).put("name", c.optString("name")).put("status",
							flag(r.server().isFav(r.param("userId"), "type", c.optString("fid")))));
			}
			if (crops.length() > 0)
				out.put(new JSONObject().put("letter", letter.optString("letter")).put("letterlist", crops));
		}
		return out;
	}

	/** 问题列表：keyword 搜标题和内容，typeId 按作物过滤，ordertag 1/空 最新、2 浏览量、3 回复数 */
	private static Object questionList(StubServer.Req r) throws Exception {
		String keyword = r.param("keyword").trim(), typeId = r.param("typeId").trim();
		JSONArray found = new JSONArray();
		for (JSONObject q : sorted(r.table("question"), r.param("ordertag").equals("2") ? "views"
				: r.param("ordertag").equals("3") ? "replies" : "tid"))
			if ((typeId.isEmpty() || typeId.equals(q.optString("fid")))
					&& (q.optString("title").contains(keyword) || q.optString("content").contains(keyword)))
				found.put(row(r, q));
		JSONArray list = StubServer.page(found, r);
		if (list.length() == 0)
			throw new StubServer.NotFound(found.length() == 0 ? "没有找到相关问题" : "没有更多问题了");
		return new JSONObject().put("count", String.valueOf(found.length())).put("list", list);
	}

	/** 提问：标题取内容开头，作物取内容里出现的第一个作物名（没有则"其他"），分类按关键字 */
	private static Object addQuestion(StubServer.Req r) throws Exception {
		JSONObject m = r.member();
		String content = text(r);
		if (content.length() < 10 || content.length() > 250)
			throw new StubServer.NotFound("问题内容应为10到250个字");
		String fid = null, name = "其他", other = "";
		JSONArray menu = r.table("wen_menu");
		for (int i = 0; i < menu.length(); i++) {
			JSONArray crops = menu.getJSONObject(i).optJSONArray("letterlist");
			for (int j = 0; crops != null && j < crops.length(); j++) {
				JSONObject c = crops.getJSONObject(j);
				if (c.optString("name").equals("其他"))
					other = c.optString("fid");
				else if (fid == null && content.contains(c.optString("name"))) {
					fid = c.optString("fid");
					name = c.optString("name");
				}
			}
		}
		if (fid == null)
			fid = other;
		String type = content.matches("(?s).*[虫蚜螟虱螨].*") ? "虫害"
				: content.matches("(?s).*[病斑霉腐].*") ? "病害" : "栽培管理";
		String title = content.split("[\\r\\n]")[0];
		JSONObject q = new JSONObject().put("tid", r.server().nextId("question")).put("fid", fid).put("name", name)
				.put("authorid", m.optString("uid")).put("author", display(m))
				.put("title", title.length() > 30 ? title.substring(0, 30) + "…" : title).put("content", content)
				.put("type", type).put("addtime", StubServer.now()).put("views", "0").put("replies", "0")
				.put("urls", new JSONArray(r.files())).put("expertId", r.param("expertId").replace(" ", ""));
		r.table("question").put(q);
		r.setMessage("提问成功");
		return new JSONObject().put("tid", q.optString("tid"));
	}

	/** 专家回答问题，回复回答数和回答预览 */
	private static Object addAnswer(StubServer.Req r) throws Exception {
		JSONObject m = r.member();
		if (!"1".equals(m.optString("identity")))
			throw new StubServer.NotFound("只有专家才能回答问题");
		JSONObject q = question(r, r.param("tId"));
		r.table("answer").put(new JSONObject().put("pid", r.server().nextId("answer")).put("tid", q.optString("tid"))
				.put("authorid", m.optString("uid")).put("content", text(r)).put("addtime", StubServer.now())
				.put("urls", new JSONArray(r.files())).put("diggtimes", "0").put("isbest", "0")
				.put("diggusers", new JSONArray()).put("add_wenlist", new JSONArray()));
		List<JSONObject> all = answers(r, q);
		q.put("replies", String.valueOf(all.size()));
		r.setMessage("回答成功");
		return new JSONObject().put("replies", q.optString("replies")).put("answers", preview(r, all, true));
	}

	/** 追问（提问者，utype 1）或追答（回答的专家，utype 2） */
	private static Object addFollowUp(StubServer.Req r) throws Exception {
		JSONObject m = r.member();
		JSONObject a = answer(r, r.param("pId"));
		JSONObject q = question(r, a.optString("tid"));
		boolean asker = isAsker(q, m.optString("uid"));
		if (!asker && !m.optString("uid").equals(a.optString("authorid")))
			throw new StubServer.NotFound("只有提问者和回答者可以追问追答");
		a.getJSONArray("add_wenlist").put(new JSONObject().put("authorid", m.optString("uid")).put("content", text(r))
				.put("utype", asker ? "1" : "2").put("addtime", StubServer.now()).put("urls", new JSONArray(r.files())));
		r.setMessage(asker ? "追问成功" : "追答成功");
		return answerJson(r, a);
	}

	/** 用户签约的私人专家（表 expert_sign，由专家模块的 member_sin_expert_apply 写入），keyword 搜姓名和擅长 */
	private static Object signedExperts(StubServer.Req r) throws Exception {
		r.member();
		String keyword = r.param("keyword").trim();
		JSONArray out = new JSONArray();
		for (JSONObject sign : rows(StubServer.filter(r.table(SIGN_TABLE), SIGN_USER, r.param("userId")))) {
			if (!SIGN_TYPE_VALUE.equals(sign.optString(SIGN_TYPE, SIGN_TYPE_VALUE)))
				continue;
			String id = sign.optString(SIGN_EXPERT);
			JSONObject e = StubServer.find(r.table("expert"), "id", id);
			JSONObject m = StubServer.find(r.table("member"), "uid", id);
			if (m == null)
				continue;
			String realname = e != null && !e.optString("name").isEmpty() ? e.optString("name") : display(m);
			String skill = e == null ? "" : e.optString("skill");
			if (realname.contains(keyword) || skill.contains(keyword))
				out.put(new JSONObject().put("expertid", id).put("realname", realname).put("skill", skill)
						.put("avatar", e != null && !e.optString("avatar").isEmpty() ? e.optString("avatar") : m.optString("avatar"))
						.put("groupname", e != null && !e.optString("groupname").isEmpty() ? e.optString("groupname")
								: m.optString("grouptitle")));
		}
		return StubServer.page(out, r);
	}

	private static final String SIGN_TABLE = "expert_sign", SIGN_USER = "userId", SIGN_EXPERT = "expertid",
			SIGN_TYPE = "idtype", SIGN_TYPE_VALUE = "sid";

	/** 问题列表的一行（其他模块的问题列表也可用） */
	static JSONObject row(StubServer.Req r, JSONObject q) throws Exception {
		JSONObject m = StubServer.find(r.table("member"), "uid", q.optString("authorid"));
		JSONArray urls = q.optJSONArray("urls");
		return new JSONObject().put("tid", q.optString("tid")).put("fid", q.optString("fid"))
				.put("name", q.optString("name")).put("authorid", q.optString("authorid"))
				.put("author", m == null ? q.optString("author") : display(m)).put("avatar", m == null ? "" : m.optString("avatar"))
				.put("title", q.optString("title")).put("type", q.optString("type")).put("addtime", q.optString("addtime"))
				.put("views", q.optString("views")).put("replies", q.optString("replies"))
				.put("attachment", urls == null || urls.length() == 0 ? "0" : "1");
	}

	/** 一条回答：作者信息、图片、赞数、是否采纳（数字）和追问追答 */
	private static JSONObject answerJson(StubServer.Req r, JSONObject a) throws Exception {
		JSONObject o = person(r, a).put("pid", a.optString("pid")).put("isbest", StubServer.toInt(a.optString("isbest")))
				.put("diggtimes", a.optString("diggtimes", "0"));
		JSONArray adds = new JSONArray(), src = a.optJSONArray("add_wenlist");
		for (int i = 0; src != null && i < src.length(); i++)
			adds.put(person(r, src.getJSONObject(i)).put("utype", src.getJSONObject(i).optString("utype")));
		return o.put("add_wenlist", adds);
	}

	/** 回答、评论、追问共有的字段：作者（author 姓名、name 姓名、avatar、groupname 头衔）、内容、时间、图片 */
	private static JSONObject person(StubServer.Req r, JSONObject p) throws Exception {
		JSONObject m = StubServer.find(r.table("member"), "uid", p.optString("authorid"));
		String id = p.has("pid") ? p.optString("pid") : p.optString("id");
		return new JSONObject().put("id", id).put("authorid", p.optString("authorid"))
				.put("author", m == null ? "" : display(m)).put("name", m == null ? "" : display(m))
				.put("avatar", m == null ? "" : m.optString("avatar")).put("groupname", m == null ? "" : m.optString("grouptitle"))
				.put("content", p.optString("content")).put("addtime", p.optString("addtime"))
				.put("urls", p.optJSONArray("urls") == null ? new JSONArray() : p.optJSONArray("urls"));
	}

	private static JSONArray preview(StubServer.Req r, List<JSONObject> all, boolean answer) throws Exception {
		return preview(r, all, answer, PREVIEW);
	}

	private static JSONArray preview(StubServer.Req r, List<JSONObject> all, boolean answer, int max) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.size() && i < max; i++)
			out.put(answer ? answerJson(r, all.get(i)) : person(r, all.get(i)).put("isbest", "0"));
		return out;
	}

	/** 问题的回答：采纳的在前，其余最新的在前 */
	private static List<JSONObject> answers(StubServer.Req r, JSONObject q) {
		List<JSONObject> list = sorted(StubServer.filter(r.table("answer"), "tid", q.optString("tid")), "pid");
		list.sort(Comparator.comparing(a -> !"1".equals(a.optString("isbest"))));
		return list;
	}

	private static List<JSONObject> comments(StubServer.Req r, JSONObject q) {
		return sorted(StubServer.filter(r.table("comment"), "tid", q.optString("tid")), "id");
	}

	private static boolean accepted(StubServer.Req r, JSONObject q) {
		for (JSONObject a : answers(r, q))
			if ("1".equals(a.optString("isbest")))
				return true;
		return false;
	}

	static boolean isAsker(JSONObject q, String uid) {
		return !uid.isEmpty() && uid.equals(q.optString("authorid"));
	}

	/** 按数值字段从大到小排列，相同时 tid/id 大的在前 */
	private static List<JSONObject> sorted(JSONArray rows, String key) {
		List<JSONObject> list = rows(rows);
		list.sort(Comparator.comparingInt((JSONObject o) -> StubServer.toInt(o.optString(key))).reversed());
		return list;
	}

	private static List<JSONObject> rows(JSONArray rows) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = rows.length() - 1; i >= 0; i--)
			list.add(rows.optJSONObject(i));
		return list;
	}

	private static JSONObject question(StubServer.Req r, String tid) throws StubServer.NotFound {
		JSONObject q = StubServer.find(r.table("question"), "tid", tid.trim());
		if (q == null)
			throw new StubServer.NotFound("问题不存在");
		return q;
	}

	private static JSONObject answer(StubServer.Req r, String pid) throws StubServer.NotFound {
		JSONObject a = StubServer.find(r.table("answer"), "pid", pid.trim());
		if (a == null)
			throw new StubServer.NotFound("回答不存在");
		return a;
	}

	private static String text(StubServer.Req r) throws StubServer.NotFound {
		String content = r.param("content").trim();
		if (content.isEmpty())
			throw new StubServer.NotFound("请输入内容");
		return content;
	}

	private static String display(JSONObject m) {
		return m.optString("realname").isEmpty() ? m.optString("userName") : m.optString("realname");
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}
}
