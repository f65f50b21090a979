// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：Company 模块的接口。
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 益农宝 web API 替代实现：农资展厅（展品、企业页、企业新闻与技术）、找企业、微医院。
 * 表：product_cat {catid, catname, parentid("0"=一级)}；product {id, title, pic_url, pic_urls:[{url}], catid, companyid,
 * price, marketprice, content, cases, addtime}；company {companyid, companyname, logo, icon, groupname, linkman, bile,
 * telephone, fax, address, introduce, aid, hid, tid, experts:[专家uid], addtime}；company_news {id, companyid,
 * type("1"=新闻/"0"=技术), title, inputtime, content}；suoyin {kind(area/hangye/type/mp_area/mp_flag), id, name}；
 * mpublic {mid, name, logo, introduce, area, flag, video_url, video_img, experts:[专家uid], addtime}；
 * mpublic_thread {mid, tid, accept("1"=回答被采纳), praise(点赞数)}：医院问答；mpublic_apply {id, mid, userId, addtime}：
 * 专家加入医院的申请。收藏种类 product、shop、mpublic（mpublic_com_favlist、mpublic_com_cancelfav 在 CollectApi）。
 */
class CompanyApi {
	static void register(StubServer s) {
		// ---- 展厅 ----
		s.register("get_shop_index", r -> {
			JSONArray out = new JSONArray();
			JSONArray cats = StubServer.filter(r.table("product_cat"), "parentid", "0");
			for (int i = 0; i < cats.length(); i++) {
				JSONObject cat = cats.getJSONObject(i);
				String catid = cat.optString("catid");
				JSONArray pics = new JSONArray();
				JSONArray products = products(r, catid, "");
				for (int j = 0; j < products.length() && j < 4; j++)
					pics.put(productRow(r, products.getJSONObject(j)));
				JSONArray children = new JSONArray();
				JSONArray subs = StubServer.filter(r.table("product_cat"), "parentid", catid);
				for (int j = 0; j < subs.length(); j++)
					children.put(new JSONObject().put("catid", subs.getJSONObject(j).optString("catid"))
							.put("catname", subs.getJSONObject(j).optString("catname")));
				out.put(new JSONObject().put("catid", catid).put("catname", cat.optString("catname"))
						.put("picturelist", pics).put("c_types", children));
			}
			return out;
		});
		s.register("get_shop_list", r -> {
			JSONArray page = StubServer.page(products(r, r.param("catId"), r.param("keyword").trim()), r);
			JSONArray out = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject row = productRow(r, page.getJSONObject(i));
				row.put("status", fav(r, "product", row.optString("id")));
				out.put(row);
			}
			return out;
		});
		s.register("get_shop_detail", r -> {
			JSONObject p = StubServer.find(r.table("product"), "id", r.param("Id"));
			if (p == null)
				throw new StubServer.NotFound("该产品不存在");
			JSONObject c = company(r, p.optString("companyid"));
			return new JSONObject(p.toString()).put("status", fav(r, "product", p.optString("id")))
					.put("companyname", c == null ? "" : c.optString("companyname"));
		});
		favour(s, "add_attention_product_my", "cancel_attention_product_my", "product", "productId");
		favour(s, "add_attention_shop", "cancel_attention_shop", "shop", "shopId");

		// ---- 企业页 ----
		s.register("get_shop_company_contact", r -> {
			JSONObject c = company(r, r.param("companyId"));
			if (c == null)
				throw new StubServer.NotFound("该企业不存在");
			String cid = c.optString("companyid");
			JSONObject out = new JSONObject(c.toString());
			out.remove("experts");
			out.put("status", fav(r, "shop", cid));
			JSONArray products = new JSONArray();
			JSONArray own = newestFirst(StubServer.filter(r.table("product"), "companyid", cid), "addtime");
			for (int i = 0; i < own.length(); i++)
				products.put(productRow(r, own.getJSONObject(i)));
			out.put("products", products);
			out.put("technologys", news(r, cid, "0"));
			out.put("news", news(r, cid, "1"));
			JSONArray experts = new JSONArray();
			JSONArray ids = c.optJSONArray("experts");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject e = StubServer.find(r.table("expert"), "id", ids.optString(i));
				if (e != null)
					experts.put(e);
			}
			return out.put("experts", experts);
		});
		s.register("get_shop_company_news", r -> news(r, r.param("companyId"), "1"));
		s.register("get_shop_company_news_detail", r -> newsDetail(r, "1"));
		s.register("get_shop_company_tech_detail", r -> newsDetail(r, "0"));

		// ---- 找企业 ----
		s.register("company_search_suoyin", r -> new JSONObject().put("area", options(r, "area", "aid"))
				.put("hangye", options(r, "hangye", "hid")).put("type", options(r, "type", "tid")));
		s.register("get_company_lists", r -> {
			String keyword = r.param("keyword").trim();
			JSONArray all = new JSONArray();
			JSONArray rows = r.table("company");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject c = rows.getJSONObject(i);
				if (c.optString("companyname").contains(keyword) && same(c, "aid", r.param("area"))
						&& same(c, "hid", r.param("hangye")) && same(c, "tid", r.param("type")))
					all.put(c);
			}
			JSONArray page = StubServer.page(all, r);
			JSONArray out = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject c = page.getJSONObject(i);
				out.put(new JSONObject().put("cid", c.optString("companyid")).put("name", c.optString("companyname"))
						.put("logo", c.optString("logo")).put("groupname", c.optString("groupname"))
						.put("introduce", c.optString("introduce").replaceAll("<[^>]*>", ""))
						.put("status", fav(r, "shop", c.optString("companyid"))));
			}
			return out;
		});

		// ---- 微医院 ----
		s.register("get_mpublic_area", r -> new JSONObject().put("area", options(r, "mp_area", "id"))
				.put("flag", options(r, "mp_flag", "fid")));
		s.register("mpublic_index", r -> {
			String keyword = r.param("keyword").trim();
			JSONArray all = new JSONArray();
			JSONArray rows = r.table("mpublic");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject h = rows.getJSONObject(i);
				if ((h.optString("name").contains(keyword) || h.optString("introduce").contains(keyword))
						&& same(h, "area", r.param("area")) && same(h, "flag", r.param("flag")))
					all.put(new JSONObject().put("mid", h.optString("mid")).put("name", h.optString("name"))
							.put("logo", h.optString("logo")).put("introduce", h.optString("introduce")));
			}
			return StubServer.page(all, r);
		});
		s.register("mpublic_com_detail", r -> {
			JSONObject h = hospital(r);
			String mid = h.optString("mid");
			JSONArray threads = StubServer.filter(r.table("mpublic_thread"), "mid", mid);
			int praise = 0;
			for (int i = 0; i < threads.length(); i++)
				praise += StubServer.toInt(threads.getJSONObject(i).optString("praise"));
			int favs = 0;
			JSONArray fav = r.table("fav");
			for (int i = 0; i < fav.length(); i++)
				if ("mpublic".equals(fav.getJSONObject(i).optString("kind")) && mid.equals(fav.getJSONObject(i).optString("id")))
					favs++;
			return new JSONArray().put(new JSONObject().put("count_accept", StubServer.filter(threads, "accept", "1").length())
					.put("count_fav", favs).put("count_praise", praise).put("introduce", h.optString("introduce"))
					.put("video_url", h.optString("video_url")).put("video_img", h.optString("video_img"))
					.put("status", starred(r, h)));
		});
		s.register("mpublic_com_addfav", r -> {
			String mid = hospital(r).optString("mid");
			if (r.param("userId").isEmpty())
				throw new StubServer.NotFound("请先登录");
			r.server().setFav(r.param("userId"), "mpublic", mid, true);
			r.setMessage("收藏成功");
			return "1";
		});
		s.register("mpublic_com_expert", r -> {
			JSONObject h = hospital(r);
			r.put("status", starred(r, h));
			JSONArray ids = h.optJSONArray("experts");
			JSONArray all = new JSONArray();
			for (int i = 0; ids != null && i < ids.length(); i++) {
				String uid = ids.optString(i);
				JSONObject m = StubServer.find(r.table("member"), "uid", uid);
				JSONObject e = StubServer.find(r.table("expert"), "id", uid);
				if (m == null)
					continue;
				all.put(new JSONObject().put("expertid", uid).put("realname", m.optString("realname"))
						.put("avatar", m.optString("avatar")).put("mobile", m.optString("mobile"))
						.put("groupname", e == null ? m.optString("grouptitle") : e.optString("groupname"))
						.put("bio", e == null ? m.optString("bio") : e.optString("introduce")));
			}
			return StubServer.page(all, r);
		});
		s.register("mpublic_com_question", r -> {
			r.put("status", starred(r, hospital(r)));
			JSONArray list = new JSONArray();
			JSONArray page = StubServer.page(threads(r, null), r);
			for (int i = 0; i < page.length(); i++) {
				JSONObject q = page.getJSONObject(i);
				JSONObject m = StubServer.find(r.table("member"), "uid", q.optString("authorid"));
				JSONArray urls = q.optJSONArray("urls");
				list.put(new JSONObject().put("tid", q.optString("tid")).put("fid", q.optString("fid"))
						.put("author", q.optString("author")).put("title", q.optString("title"))
						.put("name", q.has("name") ? q.optString("name") : cropName(r, q.optString("fid"))).put("addtime", q.optString("addtime"))
						.put("views", q.optString("views")).put("replies", q.optString("replies"))
						.put("avatar", m == null ? "" : m.optString("avatar"))
						.put("attachment", urls == null || urls.length() == 0 ? "0" : "1").put("type", q.optString("type")));
			}
			if (list.length() == 0)
				throw new StubServer.NotFound("暂无问答");
			return new JSONObject().put("list", list);
		});
		// 专家申请加入医院（idtype "wxid"，expertid 为医院 mid）记入表 mpublic_apply；其他申请类型交给专家模块的同名函数
		StubServer.Handler expertApply = s.handler("member_sin_expert_apply");
		s.register("member_sin_expert_apply", r -> {
			if (!"wxid".equals(r.param("idtype")) && expertApply != null)
				return expertApply.handle(r);
			JSONObject h = StubServer.find(r.table("mpublic"), "mid", r.param("expertid"));
			JSONObject m = StubServer.find(r.table("member"), "uid", r.param("userId"));
			if (h == null)
				throw new StubServer.NotFound("该医院不存在");
			if (m == null)
				throw new StubServer.NotFound("请先登录");
			if (!"1".equals(m.optString("identity")))
				throw new StubServer.NotFound("只有专家才能申请加入医院");
			if (String.valueOf(h.optJSONArray("experts")).contains("\"" + m.optString("uid") + "\""))
				throw new StubServer.NotFound("您已是该医院的专家");
			JSONArray applies = StubServer.filter(r.table("mpublic_apply"), "mid", h.optString("mid"));
			if (StubServer.find(applies, "userId", m.optString("uid")) != null)
				throw new StubServer.NotFound("您已提交过申请，请等待医院审核");
			r.table("mpublic_apply").put(new JSONObject().put("id", r.server().nextId("mpublic_apply"))
					.put("mid", h.optString("mid")).put("userId", m.optString("uid")).put("addtime", StubServer.now()));
			r.setMessage("申请已提交，请等待医院审核");
			return "1";
		});
		s.register("mpublic_com_expert_answer", r -> askRows(r, "accept"));
		s.register("mpublic_com_expert_dig", r -> askRows(r, "praise"));
	}

	/** 收藏与取消收藏（取消时 id 可为逗号分隔的多个） */
	private static void favour(StubServer s, String add, String cancel, String kind, String idParam) {
		s.register(add, r -> {
			String id = r.param(idParam);
			if (r.param("userId").isEmpty())
				throw new StubServer.NotFound("请先登录");
			if (("shop".equals(kind) ? company(r, id) : StubServer.find(r.table("product"), "id", id)) == null)
				throw new StubServer.NotFound("收藏失败");
			r.server().setFav(r.param("userId"), kind, id, true);
			r.setMessage("收藏成功");
			return "1";
		});
		s.register(cancel, r -> {
			int n = 0;
			for (String id : r.param(idParam).split(","))
				if (!id.trim().isEmpty() && r.server().isFav(r.param("userId"), kind, id.trim())) {
					r.server().setFav(r.param("userId"), kind, id.trim(), false);
					n++;
				}
			if (n == 0)
				throw new StubServer.NotFound("没有这项收藏");
			r.setMessage("已取消收藏");
			return "1";
		});
	}

	private static String fav(StubServer.Req r, String kind, String id) {
		return r.server().isFav(r.param("userId"), kind, id) ? "1" : "0";
	}

	/** 医院 h 是否被 userId 收藏：1 或 0 */
	private static int starred(StubServer.Req r, JSONObject h) {
		return StubServer.toInt(fav(r, "mpublic", h.optString("mid")));
	}

	private static JSONObject company(StubServer.Req r, String id) {
		return StubServer.find(r.table("company"), "companyid", id);
	}

	/** 分类 catId（一级或二级，空为全部）下、标题或企业名含 keyword 的展品，新的在前 */
	private static JSONArray products(StubServer.Req r, String catId, String keyword) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray rows = r.table("product");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject p = rows.getJSONObject(i);
			JSONObject cat = StubServer.find(r.table("product_cat"), "catid", p.optString("catid"));
			boolean inCat = catId.isEmpty() || catId.equals(p.optString("catid"))
					|| (cat != null && catId.equals(cat.optString("parentid")));
			JSONObject c = company(r, p.optString("companyid"));
			String name = c == null ? "" : c.optString("companyname");
			if (inCat && (p.optString("title").contains(keyword) || name.contains(keyword)))
				out.put(p);
		}
		return newestFirst(out, "addtime");
	}

	private static JSONObject productRow(StubServer.Req r, JSONObject p) throws Exception {
		JSONObject c = company(r, p.optString("companyid"));
		return new JSONObject().put("id", p.optString("id")).put("title", p.optString("title"))
				.put("pic_url", p.optString("pic_url")).put("company", c == null ? "" : c.optString("companyname"));
	}

	private static JSONArray newestFirst(JSONArray rows, String key) {
		java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++)
			list.add(rows.optJSONObject(i));
		list.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
		return new JSONArray(list);
	}

	/** 企业的新闻（type "1"）或技术（"0"）：[{id, title}]，新的在前 */
	private static JSONArray news(StubServer.Req r, String companyId, String type) throws Exception {
		JSONArray rows = newestFirst(StubServer.filter(StubServer.filter(r.table("company_news"), "companyid", companyId),
				"type", type), "inputtime");
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.length(); i++)
			out.put(new JSONObject().put("id", rows.getJSONObject(i).optString("id"))
					.put("title", rows.getJSONObject(i).optString("title")));
		return out;
	}

	private static JSONObject newsDetail(StubServer.Req r, String type) throws Exception {
		JSONObject n = StubServer.find(StubServer.filter(r.table("company_news"), "type", type), "id", r.param("Id"));
		if (n == null)
			throw new StubServer.NotFound("该文章不存在");
		return n;
	}

	/** 筛选项：[{idKey, name}] */
	private static JSONArray options(StubServer.Req r, String kind, String idKey) throws Exception {
		JSONArray rows = StubServer.filter(r.table("suoyin"), "kind", kind);
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.length(); i++)
			out.put(new JSONObject().put(idKey, rows.getJSONObject(i).optString("id"))
					.put("name", rows.getJSONObject(i).optString("name")));
		return out;
	}

	/** 筛选条件为空（全部）或等于该行的值 */
	private static boolean same(JSONObject row, String key, String value) {
		return value.isEmpty() || value.equals(row.optString(key));
	}

	private static JSONObject hospital(StubServer.Req r) throws StubServer.NotFound {
		JSONObject h = StubServer.find(r.table("mpublic"), "mid", r.param("mId"));
		if (h == null)
			throw new StubServer.NotFound("该医院不存在");
		return h;
	}

	/** 医院的问题（question 行的副本，加上点赞数 praise），只取 mpublic_thread 中 flag 字段为真的（flag 为 null 时全部），新的在前 */
	private static JSONArray threads(StubServer.Req r, String flag) throws Exception {
		JSONArray links = StubServer.filter(r.table("mpublic_thread"), "mid", hospital(r).optString("mid"));
		JSONArray out = new JSONArray();
		for (int i = 0; i < links.length(); i++) {
			JSONObject link = links.getJSONObject(i);
			JSONObject q = StubServer.find(r.table("question"), "tid", link.optString("tid"));
			if (q != null && (flag == null || StubServer.toInt(link.optString(flag)) > 0))
				out.put(new JSONObject(q.toString()).put("praise", link.optString("praise")));
		}
		return newestFirst(out, "addtime");
	}

	/** 被采纳、被点赞的问答：[{id, title, addtime, replies, status}] */
	private static JSONArray askRows(StubServer.Req r, String flag) throws Exception {
		JSONArray page = StubServer.page(threads(r, flag), r);
		JSONArray out = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			JSONObject q = page.getJSONObject(i);
			out.put(new JSONObject().put("id", q.optString("tid")).put("title", q.optString("title"))
					.put("addtime", q.optString("addtime")).put("replies", q.optString("replies"))
					.put("status", "accept".equals(flag) ? "已采纳" : "赞 " + q.optString("praise")));
		}
		return out;
	}

	/** 作物分类（wen_menu 的 letterlist）中 fid 的名称 */
	private static String cropName(StubServer.Req r, String fid) {
		JSONArray menu = r.table("wen_menu");
		for (int i = 0; i < menu.length(); i++) {
			JSONArray letter = menu.optJSONObject(i).optJSONArray("letterlist");
			JSONObject c = letter == null ? null : StubServer.find(letter, "fid", fid);
			if (c != null)
				return c.optString("name");
		}
		return "";
	}
}
