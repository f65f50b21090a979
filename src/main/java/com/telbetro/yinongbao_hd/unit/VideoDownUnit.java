/*
 * Holds one download entry as strings: id, title, thumbnail url, size text and a url or local
 * path. It implements Serializable, so entries can be stored or passed as Java serialized objects.
 */
package com.telbetro.yinongbao_hd.unit;

import java.io.Serializable;

/**
 * 下载项：视频、安装包(-1)或图片(-2)
 */
public class VideoDownUnit implements Serializable {

	/**
	 * A fixed value keeps serialized data compatible as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;// 视频id
	private String title;// 标题
	private String imageUrl;// 缩略图
	private String size;// 大小，如12.34MB
	private String url;// 下载地址或本地路径

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
