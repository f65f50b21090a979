/*
 * Holds one collected video or hospital entry, either built from JSON or left empty and filled
 * through setters.
 */
package com.telbetro.yinongbao_hd.unit.person;

import org.json.JSONObject;

/**
 * 收藏的视频（也用于收藏的医院）
 */
public class CollectVideoUnit {

	public String id;
	public String vid;
	public String title;
	public String image;// 缩略图

	public CollectVideoUnit() {
	}

	public CollectVideoUnit(JSONObject unit) {
		this.id = unit.optString("id");
		this.vid = unit.optString("vid");
		this.title = unit.optString("title");
		// The thumbnail comes from the key "thumb", not "image"; a missing key leaves an empty
		// string.
		this.image = unit.optString("thumb");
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

	public void setImage(String image) {
		this.image = image;
	}
}
