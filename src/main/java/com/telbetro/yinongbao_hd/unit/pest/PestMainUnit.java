/*
 * Pairs one pest category with the pictures shown under it on the pest home screen; with no JSON
 * constructor, the id, the name and picturelist come only from setters.
 */
package com.telbetro.yinongbao_hd.unit.pest;

import java.util.List;

/**
 * 病虫害首页的一个分类及其图片
 */
public class PestMainUnit {

	private String catId;
	private String catName;
	private List<PestUnit> picturelist;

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

	public List<PestUnit> getPicturelist() {
		return picturelist;
	}

	public void setPicturelist(List<PestUnit> picturelist) {
		this.picturelist = picturelist;
	}
}
