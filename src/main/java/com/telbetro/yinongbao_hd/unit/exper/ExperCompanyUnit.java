/*
 * Holds one company that works with an expert: its id, logo and company name. It is Serializable,
 * like the other expert records.
 */
package com.telbetro.yinongbao_hd.unit.exper;

import java.io.Serializable;

/**
 * 专家合作企业
 */
public class ExperCompanyUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userid;// 企业id
	private String logo;
	private String companyname;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getCompanyname() {
		return companyname;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}
}
