/*
 * Holds one category on the exhibition home page: its id, its name and the list of products shown
 * under it.
 */
package com.telbetro.yinongbao_hd.unit.exhibition;

import java.util.List;

/**
 * 展厅首页的一个分类及其产品
 */
public class ExhibitionMainUnit {

	private String catId;
	private String catName;
	/**
	 * Stays null until a list is set; the getter returns the same list object, not a copy.
	 */
	private List<ExhibitionUnit> picturelist;

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public List<ExhibitionUnit> getPicturelist() {
		return picturelist;
	}

	public void setPicturelist(List<ExhibitionUnit> picturelist) {
		this.picturelist = picturelist;
	}
}
