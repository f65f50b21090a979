/*
 * Builds one group member from a JSON object, copying five string fields with optString, so a
 * missing key gives an empty string instead of an exception.
 */
package com.telbetro.yinongbao_hd.activity.contact;

import org.json.JSONObject;

/**
 * 群成员
 */
public class User {

	public String uid;// 用户id
	public String username;
	public String realname;
	public String avatar;
	public String flag;// 群内角色1-4

	public User(JSONObject unit) {
		this.uid = unit.optString("uid");
		this.username = unit.optString("username");
		this.realname = unit.optString("realname");
		this.avatar = unit.optString("avatar");
		this.flag = unit.optString("flag");
	}
}
