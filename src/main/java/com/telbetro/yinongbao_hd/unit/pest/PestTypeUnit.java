/*
 * One node of a pest category tree, filled only through setters.
 */
package com.telbetro.yinongbao_hd.unit.pest;

import java.io.Serializable;
import java.util.List;

/**
 * 病虫害分类（三级）
 */
public class PestTypeUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catid;
	private String catname;
	/**
	 * Holds the next level down, so the tree nests through this field; PopExhibitionType and
	 * PopPestType read a first-level entry's children from here.
	 */
	private List<PestTypeUnit> list;// 下级分类

	public String getCatid() {
		return catid;
	}

	public void setCatid(String catid) {
		this.catid = catid;
	}

	public String getCatname() {
		return catname;
	}

	public void setCatname(String catname) {
		this.catname = catname;
	}

	public List<PestTypeUnit> getList() {
		return list;
	}

	public void setList(List<PestTypeUnit> list) {
		this.list = list;
	}
}
