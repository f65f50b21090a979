/*
 * Holds one post row read from JSON; id comes from the capitalized Id key, and the view and reply
 * counts stay strings, empty when absent.
 */
package com.telbetro.yinongbao_hd.unit.person;

import org.json.JSONObject;

/**
 * 个人中心  -我的帖子
 */
public class MyTieziUnit {
	
	public String id;//文章id
	public String title;//文章标题
	public String addtime;//时间
	public String catname;//类别名称
	public String viewnum;//浏览数量
	public String replynum;//评论数量
	
	public MyTieziUnit(JSONObject unit){
		this.id=unit.optString("Id");
		this.title=unit.optString("title");
		this.addtime=unit.optString("addtime");
		this.catname=unit.optString("catname");
		this.viewnum=unit.optString("viewnum");
		this.replynum=unit.optString("replynum");
	}

}
