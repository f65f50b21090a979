/*
 * Holds one answer or comment on a knowledge-base question: author, time, content, like count,
 * accepted flag and images. It also holds two lists that describe the follow-ups. It is
 * Serializable, and its values are strings or lists of strings.
 */
package com.telbetro.yinongbao_hd.unit.knowledge;

import java.io.Serializable;
import java.util.List;

/**
 * 知识库问题的回答或评论
 */
public class KnowledgeAnswersUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String pid;// 回答id
	private String author;
	private String authorid;
	private String addtime;
	private String content;
	private String name;
	private String avatar;
	private String groupname;// 用户组
	/**
	 * The like count is kept as text, so a caller must parse it before doing arithmetic with it.
	 */
	private String diggtimes;// 点赞数
	private String isbest;// 1为已采纳
	private List<String> urls;// 图片
	/**
	 * Pairs with chooList by index. For example, add_wenlist ["a", "b"] with chooList ["1", "2"]
	 * means entry "a" has utype 1 and entry "b" has utype 2. The two lists must stay the same
	 * length and in the same order.
	 */
	private List<String> add_wenlist;// 追问追答内容
	private List<String> chooList;// 与add_wenlist对应的utype，1为追问

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorid() {
		return authorid;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getDiggtimes() {
		return diggtimes;
	}

	public void setDiggtimes(String diggtimes) {
		this.diggtimes = diggtimes;
	}

	public String getIsbest() {
		return isbest;
	}

	public void setIsbest(String isbest) {
		this.isbest = isbest;
	}

	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}

	public List<String> getAdd_wenlist() {
		return add_wenlist;
	}

	public void setAdd_wenlist(List<String> add_wenlist) {
		this.add_wenlist = add_wenlist;
	}

	public List<String> getChooList() {
		return chooList;
	}

	public void setChooList(List<String> chooList) {
		this.chooList = chooList;
	}
}
