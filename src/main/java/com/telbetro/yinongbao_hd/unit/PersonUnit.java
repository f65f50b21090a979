/*
 * Builds a profile snapshot from one JSON object by copying eleven keys into same-named string
 * fields.
 */
package com.telbetro.yinongbao_hd.unit;

import org.json.JSONObject;

/**
 * 个人信息
 */
public class PersonUnit {
	public String level;//级别
	public String username;//用户名
	public String interest;//兴趣
	public String realname;//真实姓名
	public String bio;//简介
	public String gender;//性别
	public String area;//地区
	public String avatar;//用户头像
	public String joindateline;//加入时间
	public String lastupdate;//最后更新时间
	public String regdate;//注册时间
	
	 /**
	  * Every read uses optString, so a missing key yields an empty string; the three time fields
	  * are stored as raw text and never parsed here.
	  */
	 public PersonUnit(JSONObject unit)
	    {
		 this.level = unit.optString("level");
		 this.username=unit.optString("username");
		 this.interest=unit.optString("interest");
		 this.realname=unit.optString("realname");
		 this.bio=unit.optString("bio");
		 this.gender=unit.optString("gender");
		 this.area=unit.optString("area");
		 this.avatar=unit.optString("avatar");
		 this.joindateline=unit.optString("joindateline");
		 this.lastupdate=unit.optString("lastupdate");
		 this.regdate=unit.optString("regdate");
	    }
}
