/*
 * Holds an expert's profile as strings: identity, skills, title, region, contact details and
 * counters. It also holds three lists of the expert's articles, question threads and partner
 * companies. It can be built empty and filled through setters, or built from a JSON object that
 * supplies only some fields. It is Serializable, and the lists it holds are of Serializable types.
 */
package com.telbetro.yinongbao_hd.unit.exper;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 专家
 */
public class ExperUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String groupid;
	private String username;
	private String name;// 姓名
	private String skill;// 擅长作物
	private String position;// 职称
	private String resideprovince;
	private String residecity;
	private String residedist;
	private String mobile;
	private String company;// 单位
	private String introduce;// 简介
	private String threads;// 回答数
	private String follower;// 关注数
	private String avatar;
	private String groupname;// 用户组
	private String icon;
	/**
	 * The three lists stay null until they are set; the getters return the stored list objects
	 * themselves.
	 */
	private List<ExperBlogUnit> bloglist;// 技术文章
	private List<ExperThreadUnit> threadlist;// 问答
	private List<ExperCompanyUnit> companylist;// 合作企业

	public ExperUnit() {
	}

	/**
	 * Reads only id, name, avatar, company, position, mobile, groupname and skill. optString turns
	 * missing keys into "", while every other field, and all three lists, stay null.
	 */
	public ExperUnit(JSONObject unit) {
		this.id = unit.optString("id");
		this.name = unit.optString("name");
		this.avatar = unit.optString("avatar");
		this.company = unit.optString("company");
		this.position = unit.optString("position");
		this.mobile = unit.optString("mobile");
		this.groupname = unit.optString("groupname");
		this.skill = unit.optString("skill");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSkill() {
		return skill;
	}

	public void setSkill(String skill) {
		this.skill = skill;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getResideprovince() {
		return resideprovince;
	}

	public void setResideprovince(String resideprovince) {
		this.resideprovince = resideprovince;
	}

	public String getResidecity() {
		return residecity;
	}

	public void setResidecity(String residecity) {
		this.residecity = residecity;
	}

	public String getResidedist() {
		return residedist;
	}

	public void setResidedist(String residedist) {
		this.residedist = residedist;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getThreads() {
		return threads;
	}

	public void setThreads(String threads) {
		this.threads = threads;
	}

	public String getFollower() {
		return follower;
	}

	public void setFollower(String follower) {
		this.follower = follower;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<ExperBlogUnit> getBloglist() {
		return bloglist;
	}

	public void setBloglist(List<ExperBlogUnit> bloglist) {
		this.bloglist = bloglist;
	}

	public List<ExperThreadUnit> getThreadlist() {
		return threadlist;
	}

	public void setThreadlist(List<ExperThreadUnit> threadlist) {
		this.threadlist = threadlist;
	}

	public List<ExperCompanyUnit> getCompanylist() {
		return companylist;
	}

	public void setCompanylist(List<ExperCompanyUnit> companylist) {
		this.companylist = companylist;
	}
}
