/*
 * Holds one product category as a tree node: an id, a name and a list of child categories of the
 * same type. It is Serializable, so a whole tree can be serialized from its root.
 */
package com.telbetro.yinongbao_hd.unit.exhibition;

import java.io.Serializable;
import java.util.List;

/**
 * 产品分类
 */
public class ExhibitionTypeUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catid;
	private String catname;
	/**
	 * Null or empty at a leaf; each child can hold further children of its own, to any depth.
	 */
	private List<ExhibitionTypeUnit> c_types;// 下级分类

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

	public List<ExhibitionTypeUnit> getC_types() {
		return c_types;
	}

	public void setC_types(List<ExhibitionTypeUnit> c_types) {
		this.c_types = c_types;
	}
}
