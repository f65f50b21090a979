/*
 * Plain data holder for one member of a hospital's expert team: id, real name, avatar, user group,
 * short bio and mobile number, each accessed through a plain getter and setter.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

/**
 * 微医院专家团队成员
 */
public class HospitalTeam {

	private String expertid;
	private String realname;
	private String avatar;
	private String groupname;// 用户组
	private String bio;// 简介
	private String mobile;

	public String getExpertid() {
		return expertid;
	}

	public void setExpertid(String expertid) {
		this.expertid = expertid;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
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

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
