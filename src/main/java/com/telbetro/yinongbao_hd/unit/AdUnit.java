/*
 * Holds one recommended-news entry: an id, a title, an image url and a link field, all plain
 * strings read and written through accessors with no checks.
 */
package com.telbetro.yinongbao_hd.unit;

/**
 * 资讯推荐条
 */
public class AdUnit {

	private String id;
	private String name;// 标题
	private String imageUrl;// 图片
	private String linkUrl;// 资讯的模型id

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
