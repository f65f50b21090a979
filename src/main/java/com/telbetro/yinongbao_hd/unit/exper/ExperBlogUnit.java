/*
 * Holds one technical article by an expert: id, title, category and add time, all strings. It is
 * Serializable, so it can be serialized together with its parent expert record.
 */
package com.telbetro.yinongbao_hd.unit.exper;

import java.io.Serializable;

/**
 * 专家技术文章
 */
public class ExperBlogUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String type;// 类别
	private String addtime;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
}
