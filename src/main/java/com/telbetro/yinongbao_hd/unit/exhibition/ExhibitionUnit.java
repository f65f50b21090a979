/*
 * Holds one product: id, title, thumbnail, company name and favourite status. It can be built
 * empty or read from a JSON object.
 */
package com.telbetro.yinongbao_hd.unit.exhibition;

import org.json.JSONObject;

/**
 * 产品
 */
public class ExhibitionUnit {

	private String id;
	private String title;
	private String thumb;
	private String company;// 企业名称
	private String status;// 0未收藏，1已收藏

	public ExhibitionUnit() {
	}

	/**
	 * optString returns "" for a missing key, so every field built from JSON is non-null, while
	 * the empty constructor leaves all of them null.
	 */
	public ExhibitionUnit(JSONObject unit) {
		this.id = unit.optString("id");
		this.title = unit.optString("title");
		this.thumb = unit.optString("thumb");
		this.company = unit.optString("company");
		this.status = unit.optString("status");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
