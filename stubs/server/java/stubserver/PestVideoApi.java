// 益农宝 app 的 web API 替代实现的一部分（stubs/server，见 StubServer.java）：PestVideo 模块的接口。
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 益农宝 web API 替代实现：病虫害图库、农业视频、视频评论、模块广告。
 * 表：gallery_cat {catid, catname, parentid("0"=一级)}，三级；gallery {id, catid, title, thumb, introduce, updatetime,
 * pic_urls:[{url}], products:[产品id]}；module_ad {id, spaceid, module("mp"=微医院，其他=企业), mid, title, logo}；
 * video_cat {catid, catname}；video {id, vid, catid, title, thumb, description, content, views, addtime, username,
 * videourl, linkurl, duration}；video_comment {id, videoid, userid, content, addtime}。收藏种类 gallery、video。
 * 列表最新的在前（id 大的在前）。
 */
class PestVideoApi {
	/** 首页每个分类显示的条数 */
	private static final int INDEX_SIZE = 5;

	static void register(StubServer s) {
		// ---- 病虫害 ----
		s.register("get_gallery_menu", r -> {
			JSONArray out = new JSONArray();
			JSONArray l1 = children(r, "0");
			for (int i = 0; i < l1.length(); i++) {
				JSONArray l2 = children(r, l1.getJSONObject(i).optString("catid")), t2 = new JSONArray();
				for (int j = 0; j < l2.length(); j++) {
					JSONArray l3 = children(r, l2.getJSONObject(j).optString("catid")), t3 = new JSONArray();
					for (int k = 0; k < l3.length(); k++)
						t3.put(cat(l3.getJSONObject(k)));
					t2.put(cat(l2.getJSONObject(j)).put("types_3", t3));
				}
				out.put(cat(l1.getJSONObject(i)).put("types_2", t2));
			}
			return out;
		});
		s.register("get_index_module_ad", r -> {
			JSONArray out = new JSONArray();
			JSONArray ads = StubServer.filter(r.table("module_ad"), "spaceid", r.param("spaceId"));
			for (int i = 0; i < ads.length(); i++)
				out.put(StubServer.pick(ads.getJSONObject(i), "logo", "mid", "module", "title"));
			return out;
		});
		// 有图片的一级分类，各带最新几张
		s.register("get_gallery_index", r -> {
			JSONArray out = new JSONArray();
			JSONArray l1 = children(r, "0");
			for (int i = 0; i < l1.length(); i++) {
				JSONArray pics = pests(r, l1.getJSONObject(i).optString("catid"), ""), list = new JSONArray();
				for (int j = 0; j < pics.length() && j < INDEX_SIZE; j++)
					list.put(StubServer.pick(pics.getJSONObject(j), "id", "thumb", "title"));
				if (list.length() > 0)
					out.put(cat(l1.getJSONObject(i)).put("picturelist", list));
			}
			return out;
		});
		s.register("get_gallery_list", r -> {
			JSONArray page = StubServer.page(pests(r, r.param("catId"), r.param("keyword").trim()), r), out = new JSONArray();
			for (int i = 0; i < page.length(); i++)
				out.put(StubServer.pick(page.getJSONObject(i), "id", "thumb", "title"));
			return out;
		});
		s.register("get_gallery_detail", r -> {
			JSONObject g = StubServer.find(r.table("gallery"), "id", r.param("Id"));
			if (g == null)
				throw new StubServer.NotFound("该病虫害不存在");
			JSONObject out = StubServer.pick(g, "id", "title", "thumb", "introduce", "updatetime", "pic_urls");
			JSONArray products = new JSONArray(), ids = g.optJSONArray("products");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject p = StubServer.find(r.table("product"), "id", ids.optString(i));
				if (p != null)
					products.put(StubServer.pick(p, "id", "title", "pic_url"));
			}
			return out.put("products", products).put("status", fav(r, "gallery", g.optString("id")));
		});
		favour(s, "gallery", "gallery", "该病虫害不存在");

		// ---- 视频 ----
		s.register("get_video_index", r -> {
			JSONArray out = new JSONArray(), cats = r.table("video_cat");
			for (int i = 0; i < cats.length(); i++) {
				JSONArray videos = videos(r, cats.getJSONObject(i).optString("catid"), ""), list = new JSONArray();
				for (int j = 0; j < videos.length() && j < INDEX_SIZE; j++)
					list.put(StubServer.pick(videos.getJSONObject(j), "id", "vid", "thumb", "title"));
				if (list.length() > 0)
					out.put(cat(cats.getJSONObject(i)).put("picturelist", list));
			}
			return out;
		});
		s.register("get_video_list", r -> {
			JSONArray page = StubServer.page(videos(r, r.param("catId"), r.param("keyword").trim()), r), out = new JSONArray();
			for (int i = 0; i < page.length(); i++)
				out.put(StubServer.pick(page.getJSONObject(i), "id", "vid", "thumb", "title"));
			return out;
		});
		// 每次打开播放次数加一；nextid 为同分类中的下一个视频
		s.register("get_video_detail", r -> {
			JSONObject v = StubServer.find(r.table("video"), "id", r.param("Id"));
			if (v == null)
				throw new StubServer.NotFound("该视频不存在");
			String id = v.optString("id");
			v.put("views", v.optInt("views") + 1);
			JSONObject out = StubServer.pick(v, "id", "vid", "title", "thumb", "description", "content", "views", "addtime", "username",
					"videourl", "linkurl", "duration");
			out.put("catname", catName(r, v.optString("catid")));
			out.put("comments", StubServer.filter(r.table("video_comment"), "videoid", id).length());
			int favtimes = 0;
			JSONArray favs = r.table("fav");
			for (int i = 0; i < favs.length(); i++)
				if ("video".equals(favs.getJSONObject(i).optString("kind")) && id.equals(favs.getJSONObject(i).optString("id")))
					favtimes++;
			out.put("favtimes", favtimes);
			JSONArray same = StubServer.filter(r.table("video"), "catid", v.optString("catid"));
			String next = "";
			for (int i = 0; i < same.length(); i++) {
				String other = same.getJSONObject(i).optString("id");
				if (StubServer.toInt(other) > StubServer.toInt(id) && (next.isEmpty() || StubServer.toInt(other) < StubServer.toInt(next)))
					next = other;
			}
			return out.put("nextid", next).put("status", fav(r, "video", id));
		});
		favour(s, "video", "video", "该视频不存在");
		s.register("get_video_comment_list", r -> {
			JSONArray all = newestFirst(StubServer.filter(r.table("video_comment"), "videoid", r.param("Id")));
			JSONArray page = StubServer.page(all, r), out = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject c = page.getJSONObject(i);
				JSONObject m = StubServer.find(r.table("member"), "uid", c.optString("userid"));
				String name = m == null ? "" : m.optString("realname");
				out.put(StubServer.pick(c, "userid", "content", "addtime").put("username", name.isEmpty() && m != null ? m.optString("userName") : name)
						.put("avatar", m == null ? "" : m.optString("avatar")));
			}
			if (out.length() == 0)
				throw new StubServer.NotFound("暂无评论");
			return out;
		});
		s.register("add_video_comment", r -> {
			r.member();
			if (StubServer.find(r.table("video"), "id", r.param("Id")) == null)
				throw new StubServer.NotFound("该视频不存在");
			if (r.param("content").trim().isEmpty())
				throw new StubServer.NotFound("请输入评论内容");
			JSONObject c = new JSONObject().put("id", r.server().nextId("video_comment")).put("videoid", r.param("Id"))
					.put("userid", r.param("userId")).put("content", r.param("content").trim()).put("addtime", StubServer.now());
			r.table("video_comment").put(c);
			r.setMessage("评论成功");
			return c.optString("id");
		});
	}

	/** add_attention_KIND / cancel_attention_KIND(Id, userId)：data "1" 表示已执行 */
	private static void favour(StubServer s, String kind, String table, String missing) {
		for (final boolean on : new boolean[] { true, false }) {
			s.register((on ? "add" : "cancel") + "_attention_" + kind, r -> {
				r.member();
				for (String id : r.param("Id").split(","))
					if (StubServer.find(r.table(table), "id", id) == null)
						throw new StubServer.NotFound(missing);
				r.server().setFav(r.param("userId"), kind, r.param("Id"), on);
				r.setMessage(on ? "收藏成功" : "已取消收藏");
				return "1";
			});
		}
	}

	private static String fav(StubServer.Req r, String kind, String id) {
		return r.server().isFav(r.param("userId"), kind, id) ? "1" : "0";
	}

	private static JSONArray children(StubServer.Req r, String parentid) {
		return StubServer.filter(r.table("gallery_cat"), "parentid", parentid);
	}

	private static JSONObject cat(JSONObject row) throws Exception {
		return StubServer.pick(row, "catid", "catname");
	}

	private static String catName(StubServer.Req r, String catid) {
		JSONObject c = StubServer.find(r.table("video_cat"), "catid", catid);
		return c == null ? "" : c.optString("catname");
	}

	/** 分类 catId（空=全部）及其下级分类中、标题含 keyword 的病虫害，最新的在前 */
	private static JSONArray pests(StubServer.Req r, String catId, String keyword) {
		Set<String> cats = new HashSet<String>();
		if (!catId.isEmpty()) {
			cats.add(catId);
			for (int added = 1; added > 0;) {
				added = 0;
				JSONArray all = r.table("gallery_cat");
				for (int i = 0; i < all.length(); i++)
					if (cats.contains(all.optJSONObject(i).optString("parentid")) && cats.add(all.optJSONObject(i).optString("catid")))
						added++;
			}
		}
		return select(r.table("gallery"), cats, keyword);
	}

	private static JSONArray videos(StubServer.Req r, String catId, String keyword) {
		Set<String> cats = new HashSet<String>();
		if (!catId.isEmpty())
			cats.add(catId);
		return select(r.table("video"), cats, keyword);
	}

	private static JSONArray select(JSONArray rows, Set<String> cats, String keyword) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if ((cats.isEmpty() || cats.contains(row.optString("catid"))) && row.optString("title").contains(keyword))
				out.put(row);
		}
		return newestFirst(out);
	}

	private static JSONArray newestFirst(JSONArray rows) {
		java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++)
			list.add(rows.optJSONObject(i));
		list.sort((a, b) -> StubServer.toInt(b.optString("id")) - StubServer.toInt(a.optString("id")));
		return new JSONArray(list);
	}

}
