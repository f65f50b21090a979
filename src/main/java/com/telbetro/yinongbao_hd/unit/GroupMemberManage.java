/*
 * Maps one group-member JSON object onto five same-named string fields; each read uses optString,
 * so any missing key becomes an empty string.
 */
package com.telbetro.yinongbao_hd.unit;

import org.json.JSONObject;

/**
 * 组成员管理
 */
public class GroupMemberManage {
	public String uid;// 用户ID
	public String username;// 用户名
	public String realname;// 真实姓名
	public String avatar;// 头像
	public String flag;// 状态
	
	
	 public GroupMemberManage(JSONObject unit){
		 this.uid = unit.optString("uid");
		 this.username=unit.optString("username");
		 this.realname=unit.optString("realname");
		 this.avatar=unit.optString("avatar");
		 this.flag=unit.optString("flag");
	 }
}
