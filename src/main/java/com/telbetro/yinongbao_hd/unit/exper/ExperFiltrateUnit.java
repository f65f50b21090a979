/*
 * Holds one filter option as an id and a display name.
 */
package com.telbetro.yinongbao_hd.unit.exper;

/**
 * 筛选项
 */
public class ExperFiltrateUnit {

	private String id;
	private String name;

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
}
