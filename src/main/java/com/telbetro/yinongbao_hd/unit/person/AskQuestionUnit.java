/*
 * Holds one of the user's own questions, read from a JSON object whose keys match the field names;
 * missing keys become empty strings through optString.
 */
package com.telbetro.yinongbao_hd.unit.person;

import org.json.JSONObject;

/**
 * 我的问答
 */
public class AskQuestionUnit {

	public String id;// 问题id
	public String title;
	public String addtime;
	public String replies;// 回答数
	public String status;// 状态

	public AskQuestionUnit(JSONObject unit) {
		this.id = unit.optString("id");
		this.title = unit.optString("title");
		this.addtime = unit.optString("addtime");
		this.replies = unit.optString("replies");
		this.status = unit.optString("status");
	}
}
