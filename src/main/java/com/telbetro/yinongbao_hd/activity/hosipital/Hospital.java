/*
 * Plain data holder for one hospital entry: id, name, logo image location and introduction text,
 * each set and read through its own getter and setter with no checks.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

/**
 * 微医院
 */
public class Hospital {

	private String mid;
	private String name;
	private String logo;
	private String introduce;// 简介

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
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
