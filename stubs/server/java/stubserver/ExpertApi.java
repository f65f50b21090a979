// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：Expert 模块的接口。
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 益农宝 web API 替代实现：专家（表 expert）、专家技术文章（blog、blog_comment）、签约私人专家与企业聘请（expert_sign {id, userId, expertid, idtype, addtime}，提问页的签约专家列表读它）、
 * 解决方案与活动（solution），以及农资商城网页 web_shop 和文章分享页 web_blog（HTML）
 */
class ExpertApi {
	/** 专家详情里各列表的预览条数 */
	private static final int PREVIEW = 3;

	static void register(StubServer s) {
		// 筛选条件：地区（省）、领域
		s.register("get_wen_expert_menu", r -> {
			Set<String> areas = new LinkedHashSet<String>(), flags = new LinkedHashSet<String>();
			for (JSONObject e : StubServer.rows(r.table("expert"))) {
				areas.add(e.optString("resideprovince"));
				flags.add(e.optString("flag"));
			}
			return new JSONObject().put("area", menu(areas, "id")).put("flag", menu(flags, "fid"));
		});
		// 专家列表：姓名/擅长作物/单位搜索，地区、领域筛选，分页
		s.register("get_wen_expert_list", r -> {
			String kw = r.param("keyword").trim(), area = r.param("area"), flag = r.param("flag");
			JSONArray out = new JSONArray();
			for (JSONObject e : byNumber(StubServer.rows(r.table("expert")), "id", false)) {
				if (!kw.isEmpty() && !(e.optString("name") + e.optString("skill") + e.optString("company")).contains(kw))
					continue;
				if ((area.isEmpty() || area.equals(e.optString("resideprovince"))) && (flag.isEmpty() || flag.equals(e.optString("flag"))))
					out.put(brief(e));
			}
			if (out.length() == 0)
				throw new StubServer.NotFound(kw.isEmpty() ? "暂无符合条件的专家" : "没有找到“" + kw + "”相关的专家");
			JSONArray page = StubServer.page(out, r);
			if (page.length() == 0)
				throw new StubServer.NotFound("没有更多专家了");
			return page;
		});
		s.register("get_wen_expert_detail", r -> {
			JSONObject e = expert(r, r.param("Id"));
			String id = e.optString("id");
			JSONObject d = new JSONObject(e.toString());
			for (String k : new String[] { "groupid", "username", "residedist", "icon", "introduce" })
				d.put(k, e.optString(k));
			d.put("memtype", StubServer.toInt(e.optString("memtype")));
			d.put("status", r.server().isFav(r.param("userId"), "expert", id) ? "1" : "0");
			d.put("follower", String.valueOf(StubServer.toInt(e.optString("follower")) + followers(r, id)));
			d.put("threads", String.valueOf(answered(r, id).size()));
			d.put("threadlist", head(threads(r, id)));
			d.put("bloglist", head(blogs(r, id)));
			d.put("companylist", companies(r, id));
			return d;
		});
		s.register("add_attention_wen_expert", r -> follow(r, "expert", expert(r, r.param("Id")).optString("id"), true, "关注成功"));
		s.register("cancel_attention_wen_expert", r -> follow(r, "expert", r.param("Id"), false, "已取消关注"));
		// 签约私人专家(idtype sid)或企业聘请(idtype cid)
		s.register("member_sin_expert_apply", r -> {
			String uid = r.member().optString("uid"), idtype = r.param("idtype");
			JSONObject e = expert(r, r.param("expertid"));
			if (!idtype.equals("sid") && !idtype.equals("cid"))
				throw new StubServer.NotFound("申请类型不正确");
			if (e.optString("id").equals(uid))
				throw new StubServer.NotFound("不能向自己提出申请");
			for (JSONObject a : StubServer.rows(r.table("expert_sign")))
				if (a.optString("userId").equals(uid) && a.optString("expertid").equals(e.optString("id"))
						&& a.optString("idtype").equals(idtype))
					throw new StubServer.NotFound(idtype.equals("sid") ? "您已签约该专家" : "您已提交过聘请申请，请等待专家确认");
			r.table("expert_sign").put(new JSONObject().put("id", r.server().nextId("expert_sign")).put("userId", uid)
					.put("expertid", e.optString("id")).put("idtype", idtype).put("addtime", StubServer.now()));
			r.setMessage(idtype.equals("sid") ? "签约成功，该专家已成为您的私人专家" : "聘请申请已提交，请等待专家确认");
			return "1";
		});
		s.register("get_wen_expert_threadlist", r -> StubServer.page(threads(r, expert(r, r.param("Id")).optString("id")), r));
		s.register("get_wen_expert_bloglist", r -> StubServer.page(blogs(r, expert(r, r.param("Id")).optString("id")), r));
		s.register("get_wen_expert_companylist", r -> companies(r, expert(r, r.param("Id")).optString("id")));
		// 技术文章详情（也服务会员自己发表的文章），浏览数加一
		s.register("get_wen_expert_blog_detail", r -> {
			JSONObject b = blog(r, r.param("Id"));
			b.put("views", String.valueOf(StubServer.toInt(b.optString("views")) + 1));
			JSONObject d = new JSONObject().put("id", b.optString("id")).put("title", b.optString("title"))
					.put("type", b.optString("catname")).put("author", author(r, b)).put("addtime", b.optString("addtime"))
					.put("content", b.optString("content")).put("views", b.optString("views"))
					.put("linkurl", r.server().fileUrl("").replace("/files/", "/api/") + "web_blog?id=" + b.optString("id"))
					.put("status", r.server().isFav(r.param("userId"), "blog", b.optString("id")) ? "1" : "0");
			return comments(r, b, d);
		});
		s.register("add_attention_wen_blog", r -> follow(r, "blog", blog(r, r.param("Id")).optString("id"), true, "收藏成功"));
		s.register("cancel_attention_wen_blog", r -> follow(r, "blog", r.param("Id"), false, "已取消收藏"));
		s.register("add_wen_expert_blog_comment", r -> {
			String uid = r.member().optString("uid"), content = r.param("content").trim();
			JSONObject b = blog(r, r.param("Id"));
			if (content.isEmpty())
				throw new StubServer.NotFound("请输入评论内容");
			JSONObject m = StubServer.find(r.table("member"), "uid", uid);
			r.table("blog_comment").put(new JSONObject().put("id", r.server().nextId("blog_comment"))
					.put("blogId", b.optString("id")).put("uid", uid).put("author", m.optString("userName"))
					.put("avatar", m.optString("avatar")).put("content", content).put("addtime", StubServer.now()));
			r.setMessage("评论成功");
			return comments(r, b, new JSONObject());
		});
		// 解决方案(type 1)、活动(type 2)：该类最新的一篇
		s.register("get_solution_detail", r -> {
			JSONArray list = byTime(StubServer.filter(r.table("solution"), "type", r.param("type")));
			if (list.length() == 0)
				throw new StubServer.NotFound("暂无内容");
			return list.getJSONObject(0);
		});
		page(s, "web_shop", ExpertApi::shopPage);
		page(s, "web_blog", ExpertApi::blogPage);
	}

	// ---- 专家 ----

	private static JSONObject expert(StubServer.Req r, String id) throws StubServer.NotFound {
		JSONObject e = StubServer.find(r.table("expert"), "id", id);
		if (e == null)
			throw new StubServer.NotFound("该专家不存在");
		return e;
	}

	private static JSONObject brief(JSONObject e) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "id", "name", "avatar", "company", "position", "mobile", "groupname", "skill" })
			o.put(k, e.optString(k));
		return o;
	}

	private static JSONArray menu(Set<String> names, String idKey) throws Exception {
		JSONArray a = new JSONArray();
		int i = 0;
		for (String n : names)
			if (!n.isEmpty())
				a.put(new JSONObject().put(idKey, String.valueOf(++i)).put("name", n));
		return a;
	}

	private static int followers(StubServer.Req r, String id) {
		int n = 0;
		for (JSONObject f : StubServer.rows(r.table("fav")))
			if (f.optString("kind").equals("expert") && f.optString("id").equals(id))
				n++;
		return n;
	}

	/** 专家回答过的问题 tid */
	private static Set<String> answered(StubServer.Req r, String id) {
		Set<String> tids = new LinkedHashSet<String>();
		for (JSONObject a : StubServer.rows(r.table("answer")))
			if (a.optString("authorid").equals(id))
				tids.add(a.optString("tid"));
		return tids;
	}

	/** 向该专家提的问题和他回答过的问题，新的在前：[{tid, subject, addtime}] */
	private static JSONArray threads(StubServer.Req r, String id) throws Exception {
		Set<String> tids = answered(r, id);
		JSONArray out = new JSONArray();
		for (JSONObject q : StubServer.rows(byTime(r.table("question")))) {
			List<String> asked = Arrays.asList(q.optString("expertId").split(","));
			if (asked.contains(id) || tids.contains(q.optString("tid"))) {
				String subject = q.optString("title");
				if (subject.isEmpty())
					subject = q.optString("content");
				out.put(new JSONObject().put("tid", q.optString("tid")).put("subject", subject).put("addtime", q.optString("addtime")));
			}
		}
		return out;
	}

	/** 专家的技术文章，新的在前：[{id, title, type, addtime}] */
	private static JSONArray blogs(StubServer.Req r, String id) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject b : StubServer.rows(byTime(StubServer.filter(r.table("blog"), "userId", id))))
			out.put(new JSONObject().put("id", b.optString("id")).put("title", b.optString("title"))
					.put("type", b.optString("catname")).put("addtime", b.optString("addtime")));
		return out;
	}

	/** 与专家合作的企业：[{userid, logo, companyname}] */
	private static JSONArray companies(StubServer.Req r, String id) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : StubServer.rows(r.table("company"))) {
			JSONArray ex = c.optJSONArray("experts");
			for (int i = 0; ex != null && i < ex.length(); i++)
				if (ex.optString(i).equals(id))
					out.put(new JSONObject().put("userid", c.optString("companyid")).put("logo", c.optString("logo"))
							.put("companyname", c.optString("companyname")));
		}
		return out;
	}

	private static JSONArray head(JSONArray all) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length() && i < PREVIEW; i++)
			out.put(all.opt(i));
		return out;
	}

	// ---- 技术文章 ----

	private static JSONObject blog(StubServer.Req r, String id) throws StubServer.NotFound {
		JSONObject b = StubServer.find(r.table("blog"), "id", id);
		if (b == null)
			throw new StubServer.NotFound("该文章不存在");
		return b;
	}

	private static String author(StubServer.Req r, JSONObject b) {
		JSONObject m = StubServer.find(r.table("member"), "uid", b.optString("userId"));
		return !b.optString("author").isEmpty() || m == null ? b.optString("author") : m.optString("realname");
	}

	/** 写入评论数和评论列表（新的在前），同时更新文章的 replies */
	private static JSONObject comments(StubServer.Req r, JSONObject b, JSONObject into) throws Exception {
		JSONArray list = byTime(StubServer.filter(r.table("blog_comment"), "blogId", b.optString("id")));
		JSONArray out = new JSONArray();
		for (JSONObject c : StubServer.rows(list))
			out.put(new JSONObject().put("id", c.optString("id")).put("author", c.optString("author"))
					.put("avatar", c.optString("avatar")).put("addtime", c.optString("addtime")).put("content", c.optString("content")));
		b.put("replies", String.valueOf(out.length()));
		return into.put("comments_count", String.valueOf(out.length())).put("comments", out);
	}

	// ---- 公共 ----

	/** 关注/收藏；reply data "1" 表示已执行 */
	private static String follow(StubServer.Req r, String kind, String id, boolean on, String message) throws StubServer.NotFound {
		r.server().setFav(r.member().optString("uid"), kind, id, on);
		r.setMessage(message);
		return "1";
	}

	private static List<JSONObject> byNumber(List<JSONObject> l, String key, boolean desc) {
		Comparator<JSONObject> c = Comparator.comparingInt(o -> StubServer.toInt(o.optString(key)));
		Collections.sort(l, desc ? c.reversed() : c);
		return l;
	}

	/** 按 addtime 新的在前，同时间按 id 大的在前 */
	private static JSONArray byTime(JSONArray a) {
		List<JSONObject> l = StubServer.rows(a);
		Collections.sort(l, Comparator.comparing((JSONObject o) -> o.optString("addtime"))
				.thenComparingInt(o -> StubServer.toInt(o.optString("id", o.optString("tid")))).reversed());
		return new JSONArray(l);
	}

	// ---- 网页 ----

	private interface Page {
		String html(StubServer s, String method, String id, int bodyLength) throws Exception;
	}

	/** 在 API 路径下挂一个返回 HTML 的网页（API 函数一律回复 JSON，网页另挂在服务器上） */
	private static void page(StubServer s, String fn, Page page) {
		s.context(URI.create(StubServer.URL).getPath() + fn, ex -> {
			int len = ex.getRequestBody().readAllBytes().length;
			String q = ex.getRequestURI().getRawQuery(), id = "";
			for (String kv : q == null ? new String[0] : q.split("&"))
				if (kv.startsWith("id="))
					id = URLDecoder.decode(kv.substring(3), StandardCharsets.UTF_8);
			String html;
			try {
				synchronized (s) {
					html = page.html(s, ex.getRequestMethod(), id, len);
				}
			} catch (Exception e) {
				html = doc("出错了", "<p>" + esc(String.valueOf(e.getMessage())) + "</p>");
			}
			send(ex, html);
		});
	}

	/** 农资商城：商品列表（表 product），商品页带上传凭证的文件框；POST 为提交上传 */
	private static String shopPage(StubServer s, String method, String id, int len) throws Exception {
		JSONArray products = s.table("product");
		if (id.isEmpty()) {
			StringBuilder b = new StringBuilder("<ul>");
			for (JSONObject p : StubServer.rows(products))
				b.append("<li><a href=\"web_shop?id=").append(esc(p.optString("id"))).append("\">")
						.append(esc(p.optString("title"))).append("</a> ").append(esc(p.optString("price"))).append("</li>");
			return doc("农资商城", b.append("</ul>").toString());
		}
		JSONObject p = StubServer.find(products, "id", id);
		if (p == null)
			return doc("农资商城", "<p>商品不存在</p><p><a href=\"web_shop\">返回商城</a></p>");
		String done = method.equals("POST") ? "<p>已收到您上传的文件（" + len + " 字节），客服将尽快联系您。</p>" : "";
		return doc(p.optString("title"), done + "<img src=\"" + esc(p.optString("pic_url")) + "\" width=\"200\"/>"
				+ "<p>价格：" + esc(p.optString("price")) + "</p>" + p.optString("content")
				+ "<form method=\"post\" enctype=\"multipart/form-data\" action=\"web_shop?id=" + esc(id) + "\">"
				+ "<p>上传订货单：<input type=\"file\" name=\"file\"/></p><input type=\"submit\" value=\"提交订单\"/></form>"
				+ "<p><a href=\"web_shop\">返回商城</a></p>");
	}

	/** 技术文章分享页 */
	private static String blogPage(StubServer s, String method, String id, int len) throws Exception {
		JSONObject b = StubServer.find(s.table("blog"), "id", id);
		if (b == null)
			return doc("技术文章", "<p>该文章不存在</p>");
		return doc(b.optString("title"), "<p>" + esc(b.optString("author")) + " " + esc(b.optString("addtime")) + "</p>" + b.optString("content"));
	}

	private static String doc(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title></head><body><h3>"
				+ esc(title) + "</h3>" + body + "</body></html>";
	}

	private static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, String html) throws IOException {
		byte[] b = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
