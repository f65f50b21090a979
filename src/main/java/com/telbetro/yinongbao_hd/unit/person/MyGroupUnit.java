/*
 * Holds one group read from JSON; the group id comes from the key "fid", and the other fields come
 * from keys matching their names, with empty strings for missing keys.
 */
package com.telbetro.yinongbao_hd.unit.person;

import org.json.JSONObject;

/**
 * 群组
 */
public class MyGroupUnit {

	public String id;// 群id
	public String name;// 群名
	public String icon;// 群头像
	public String level;// 群等级
	public String membernum;// 成员数
	public String description;// 群描述

	public MyGroupUnit(JSONObject unit) {
		this.id = unit.optString("fid");
		this.name = unit.optString("name");
		this.icon = unit.optString("icon");
		this.level = unit.optString("level");
		this.membernum = unit.optString("membernum");
		this.description = unit.optString("description");
	}
}
