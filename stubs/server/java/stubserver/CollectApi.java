// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：Collect 模块的接口。
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/** 益农宝 web API 替代实现：我的收藏（九种收藏列表、取消收藏、收藏作物） */
class CollectApi {
	/** 收藏列表的一行：由收藏的 id 和所属模块的表得出；该项已不存在时为 null */
	interface Item {
		JSONObject make(StubServer.Req r, String id) throws Exception;
	}

	static void register(StubServer s) {
		list(s, "get_fav_my_expert", "expert", (r, id) -> {
			JSONObject e = StubServer.find(r.table("expert"), "id", id);
			return e == null ? null : new JSONObject(e.toString()).put("id", id);
		}, "name", "company", "skill");
		list(s, "get_fav_my_type", "type", (r, id) -> {
			String name = cropName(r, id);
			return name == null ? null : new JSONObject().put("fid", id).put("name", name);
		}, "name");
		list(s, "get_fav_my_shop", "shop", (r, id) -> {
			JSONObject c = StubServer.find(r.table("company"), "companyid", id);
			return c == null ? null : new JSONObject().put("companyid", id).put("companyname", c.optString("companyname"))
					.put("groupname", c.optString("groupname"));
		}, "companyname");
		list(s, "get_fav_my_product", "product", (r, id) -> {
			JSONObject p = StubServer.find(r.table("product"), "id", id);
			if (p == null)
				return null;
			JSONObject c = StubServer.find(r.table("company"), "companyid", p.optString("companyid"));
			return new JSONObject().put("id", id).put("title", p.optString("title")).put("thumb", p.optString("pic_url"))
					.put("company", c == null ? "" : c.optString("companyname"));
		}, "title", "company");
		list(s, "get_fav_my_thread", "thread", (r, id) -> {
			JSONObject q = StubServer.find(r.table("question"), "tid", id);
			if (q == null) {// 收藏的群帖
				JSONObject p = GroupApi.post(r, id);
				return p == null ? null : GroupApi.threadDetail(r, p).put("tid", id)
						.put("attachment", p.optJSONArray("urls").length() == 0 ? "0" : "1");
			}
			JSONObject m = StubServer.find(r.table("member"), "uid", q.optString("authorid"));
			String name = cropName(r, q.optString("fid"));
			JSONArray urls = q.optJSONArray("urls");
			return new JSONObject().put("tid", id).put("fid", q.optString("fid")).put("title", q.optString("title"))
					.put("author", q.optString("author")).put("addtime", q.optString("addtime"))
					.put("views", q.optString("views")).put("replies", q.optString("replies"))
					.put("name", name == null ? "" : name).put("avatar", m == null ? "" : m.optString("avatar"))
					.put("attachment", urls == null || urls.length() == 0 ? "0" : "1").put("type", "0");
		}, "title", "author");
		list(s, "get_fav_my_video", "video", (r, id) -> {
			JSONObject v = StubServer.find(r.table("video"), "id", id);
			return v == null ? null : new JSONObject().put("id", id).put("vid", v.optString("vid", id))
					.put("title", v.optString("title")).put("thumb", v.optString("thumb"));
		}, "title");
		list(s, "get_fav_my_pic", "gallery", (r, id) -> {
			JSONObject g = StubServer.find(r.table("gallery"), "id", id);
			return g == null ? null : new JSONObject().put("Id", id).put("title", g.optString("title"))
					.put("thumb", g.optString("thumb"));
		}, "title");
		list(s, "get_fav_my_news", "news", (r, id) -> {
			JSONObject n = StubServer.find(r.table("message"), "id", id);
			return n == null ? null : new JSONObject().put("tid", id).put("modelid", n.optString("modelid"))
					.put("title", n.optString("title")).put("author", n.optString("author"))
					.put("addtime", n.optString("addtime")).put("views", n.optString("views"));
		}, "title");
		list(s, "mpublic_com_favlist", "mpublic", (r, id) -> {
			JSONObject h = StubServer.find(r.table("mpublic"), "mid", id);
			return h == null ? null : new JSONObject().put("mid", id).put("logo", h.optString("logo"))
					.put("title", h.optString("name"));
		}, "title");

		cancel(s, "cancel_attention_wen_type", "type", "typeId");
		cancel(s, "cancel_attention_news", "news", "Id");
		cancel(s, "mpublic_com_cancelfav", "mpublic", "mId");
		s.register("add_attention_wen_type", r -> {
			String id = r.param("typeId");
			if (r.param("userId").isEmpty() || cropName(r, id) == null)
				throw new StubServer.NotFound("收藏失败");
			r.server().setFav(r.param("userId"), "type", id, true);
			r.setMessage("收藏成功");
			return "1";
		});
	}

	/** 用户（userId）收藏的某种项目，按 keyword 在 keys 字段中过滤，分页 */
	private static void list(StubServer s, String fn, String kind, Item item, String... keys) {
		s.register(fn, r -> {
			String keyword = r.param("keyword").trim();
			JSONArray all = new JSONArray();
			for (String id : r.server().favIds(r.param("userId"), kind)) {
				JSONObject o = item.make(r, id);
				if (o != null && matches(o, keyword, keys))
					all.put(o);
			}
			return StubServer.page(all, r);
		});
	}

	private static boolean matches(JSONObject o, String keyword, String[] keys) {
		if (keyword.isEmpty())
			return true;
		for (String k : keys)
			if (o.optString(k).contains(keyword))
				return true;
		return false;
	}

	/** 取消收藏：参数 idParam 是逗号分隔的 id（可能以逗号结尾） */
	private static void cancel(StubServer s, String fn, String kind, String idParam) {
		s.register(fn, r -> {
			String uid = r.param("userId");
			int n = 0;
			for (String id : r.param(idParam).split(","))
				if (!id.trim().isEmpty() && r.server().isFav(uid, kind, id.trim())) {
					r.server().setFav(uid, kind, id.trim(), false);
					n++;
				}
			if (n == 0)
				throw new StubServer.NotFound("没有这项收藏");
			r.setMessage("已取消收藏");
			return "1";
		});
	}

	/** 作物分类（wen_menu 的 letterlist）中 fid 的名称，没有则 null */
	private static String cropName(StubServer.Req r, String fid) {
		JSONArray menu = r.table("wen_menu");
		for (int i = 0; i < menu.length(); i++) {
			JSONArray letter = menu.optJSONObject(i).optJSONArray("letterlist");
			JSONObject c = letter == null ? null : StubServer.find(letter, "fid", fid);
			if (c != null)
				return c.optString("name");
		}
		return null;
	}
}
