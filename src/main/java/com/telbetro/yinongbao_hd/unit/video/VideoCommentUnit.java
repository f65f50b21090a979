/*
 * Holds one comment on a video as a plain bean filled through setters: the commenter's id and
 * name, the comment text, and the commenter's avatar image in thumb.
 */
package com.telbetro.yinongbao_hd.unit.video;

/**
 * 视频评论
 */
public class VideoCommentUnit {

	private String userId;// 评论人
	private String userName;// 评论人名字
	private String content;
	private String thumb;// 头像

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
