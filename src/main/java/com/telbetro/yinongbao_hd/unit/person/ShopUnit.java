/*
 * Holds one collected shop read from JSON; each field comes from its all-lowercase key, so
 * companyId reads "companyid", companyName reads "companyname" and groupName reads "groupname".
 */
package com.telbetro.yinongbao_hd.unit.person;

import org.json.JSONObject;

/**
 * 收藏的店铺
 */
public class ShopUnit {

	public String companyId;// 企业id
	public String companyName;// 企业名称
	public String groupName;// 企业等级

	public ShopUnit(JSONObject unit) {
		this.companyId = unit.optString("companyid");
		this.companyName = unit.optString("companyname");
		this.groupName = unit.optString("groupname");
	}

	public String getCompanyId() {
		return companyId;
	}
}
