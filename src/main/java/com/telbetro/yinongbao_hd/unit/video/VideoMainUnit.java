/*
 * Pairs one video category with the videos listed under it on the video home screen; with no JSON
 * constructor, the id, the name and the VideoUnit list in picturelist come only from setters.
 */
package com.telbetro.yinongbao_hd.unit.video;

import java.util.List;

/**
 * 视频首页的一个分类及其视频
 */
public class VideoMainUnit {

	private String catId;
	private String catName;
	private List<VideoUnit> picturelist;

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

	public List<VideoUnit> getPicturelist() {
		return picturelist;
	}

	public void setPicturelist(List<VideoUnit> picturelist) {
		this.picturelist = picturelist;
	}
}
