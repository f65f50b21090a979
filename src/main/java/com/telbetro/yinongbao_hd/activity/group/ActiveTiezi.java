/*
 * Copies one JSON object's keys into public string fields. It uses optString, so a missing key
 * gives an empty string instead of throwing. It also collects the optional "urls" array into a
 * list.
 */
package com.telbetro.yinongbao_hd.activity.group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveTiezi {
	public String attachment;
	public String dateline;
	public String tid;
	public String subject;
	public String author;
	public String authorid;
	public String views;
	public String replies;
	public String typeid;
	public String fid;
	public String name;
	public String avatar;
	public String message;
	public String status;
	
	public ArrayList<String> urls;

	public ActiveTiezi(JSONObject obj) {
		attachment = obj.optString("attachment");
		dateline = obj.optString("dateline");
		tid = obj.optString("tid");
		subject = obj.optString("subject");
		author = obj.optString("author");
		authorid = obj.optString("authorid");
		views = obj.optString("views");
		replies = obj.optString("replies");
		typeid = obj.optString("typeid");
		fid = obj.optString("fid");
		name = obj.optString("name");
		avatar = obj.optString("avatar");
		message = obj.optString("message");
		status = obj.optString("status");

		// urls is never null. It stays empty when the "urls" key is missing or is not an array;
		// otherwise it holds each element as a string, in order.
		urls = new ArrayList<String>();
		JSONArray arr = obj.optJSONArray("urls");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String s = arr.optString(i);
				urls.add(s);
			}
		}
	}
}
