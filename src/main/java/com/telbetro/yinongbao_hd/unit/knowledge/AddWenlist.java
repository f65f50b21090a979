/*
 * Holds one follow-up under an answer: add time, avatar, content, group name, author name and a
 * list of image urls. Accessors store and return values unchanged.
 */
package com.telbetro.yinongbao_hd.unit.knowledge;

import java.util.List;

/**
 * 回答的追问追答
 */
public class AddWenlist {

	private String addtime;
	private String avatar;
	private String content;
	private String groupname;
	private String name;
	/**
	 * Stays null until it is set; the getter returns the stored list itself.
	 */
	private List<String> urls;// 图片

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}
}
