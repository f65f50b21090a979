/*
 * Holds one pest picture entry (id, thumbnail and title) as a plain bean filled through setters;
 * PestMainUnit keeps a list of these per category.
 */
package com.telbetro.yinongbao_hd.unit.pest;

/**
 * 病虫害图片
 */
public class PestUnit {

	private String id;
	private String thumb;
	private String title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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
}
