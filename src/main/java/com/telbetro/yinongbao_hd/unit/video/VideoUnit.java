/*
 * Holds one video's list and detail data, filled through setters. The counts for plays, comments
 * and favourites are ints, while the id, upload time and duration stay strings as given. Instances
 * are Serializable, so a whole VideoUnit can be written with Java serialization; every field is a
 * String or an int, and both serialize.
 */
package com.telbetro.yinongbao_hd.unit.video;

import java.io.Serializable;

/**
 * 视频
 */
public class VideoUnit implements Serializable {

	/**
	 * The UID is fixed at 1, so adding fields keeps earlier serialized forms readable, but
	 * changing a field's type or removing a field breaks reading them.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String vid;
	private String thumb;
	private String title;
	private String description;
	private String catname;// 分类
	/**
	 * The int counts default to 0 when no setter has run, unlike the String fields, which default
	 * to null.
	 */
	private int views;// 播放次数
	private String addtime;// 上传时间
	private String username;// 上传者
	private int comments;// 评论数
	private int favtimes;// 收藏数
	private String videourl;// 播放地址
	private String content;
	private String linkurl;// 分享链接
	private String duration;// 时长

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCatname() {
		return catname;
	}

	public void setCatname(String catname) {
		this.catname = catname;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public int getFavtimes() {
		return favtimes;
	}

	public void setFavtimes(int favtimes) {
		this.favtimes = favtimes;
	}

	public String getVideourl() {
		return videourl;
	}

	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLinkurl() {
		return linkurl;
	}

	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
