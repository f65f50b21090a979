/*
 * Plain data holder for one enterprise: an id, a name, a logo value and an introduction text, each
 * read and written only through its getter and setter, with no checks on the values.
 */
package com.telbetro.yinongbao_hd.activity.busi;

/**
 * 企业
 */
public class Busi {

	private String cid;
	private String name;
	private String logo;
	private String introduce;// 简介

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
}
