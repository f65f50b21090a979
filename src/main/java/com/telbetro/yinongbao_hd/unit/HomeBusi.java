/*
 * Holds one home-page promotion slot, a hospital or a company: logo, target id, module tag and
 * title, all plain strings with accessors and no checks.
 */
package com.telbetro.yinongbao_hd.unit;

/**
 * 首页广告位：医院或企业
 */
public class HomeBusi {

	private String logo;// 图片
	private String mid;// 医院或企业id
	private String module;// 模块，mp为医院
	private String title;// 名称

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
