/*
 * Maps one member JSON object onto string fields; status is filled from the flag key, and any
 * missing key becomes an empty string.
 */
package com.telbetro.yinongbao_hd.unit;

import org.json.JSONObject;

public class GroupMemberShenhe {
	public String uid;// 用户ID
	public String username;// 用户名
	public String realname;// 真实姓名
	public String avatar;// 头像
	public String status;// 状态
	
	public GroupMemberShenhe(JSONObject unit){
		 this.uid = unit.optString("uid");
		 this.username=unit.optString("username");
		 this.realname=unit.optString("realname");
		 this.avatar=unit.optString("avatar");
		 this.status=unit.optString("flag");
	}

}
