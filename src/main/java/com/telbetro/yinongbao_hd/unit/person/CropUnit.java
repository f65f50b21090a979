/*
 * Holds one crop read from JSON; the id is taken from the key "fid", not "id".
 */
package com.telbetro.yinongbao_hd.unit.person;

import org.json.JSONObject;

/**
 * 作物
 */
public class CropUnit {

	public String id;// 作物id
	public String name;// 作物名称

	public CropUnit(JSONObject unit) {
		this.id = unit.optString("fid");
		this.name = unit.optString("name");
	}

	public String getId() {
		return id;
	}
}
