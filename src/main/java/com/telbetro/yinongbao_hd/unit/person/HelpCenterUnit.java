/*
 * Holds one help entry; id comes from the capitalized Id key and content comes from title.
 */
package com.telbetro.yinongbao_hd.unit.person;

import org.json.JSONObject;

/**
 * 个人中心-帮助中心
 */
public class HelpCenterUnit {
	
	public String id;//id
	public String content;//标题
	
	public HelpCenterUnit(JSONObject unit){
		this.id=unit.optString("Id");
		this.content=unit.optString("title");
	}

}
