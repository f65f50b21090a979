/*
 * Holds one company news headline: its id and its title.
 */
package com.telbetro.yinongbao_hd.unit.exhibition;

/**
 * 企业新闻
 */
public class ExhibitionNewsUnit {

	private String id;
	private String title;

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
}
