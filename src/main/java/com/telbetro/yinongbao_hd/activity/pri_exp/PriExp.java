/*
 * Holds one expert entry as read from the server, with id, name, skill, avatar and group, plus a
 * choose flag that marks it as selected in picker mode.
 */
package com.telbetro.yinongbao_hd.activity.pri_exp;

public class PriExp {
	private String expertid;
	private String realname;
	private String skill;
	private String avatar;
	private String groupname;
	/**
	 * Set against the preselected ids when the list is fetched, and read back on confirm to build
	 * the returned ids and names.
	 */
	private boolean choose;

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

	public String getSkill() {
		return skill;
	}

	public void setSkill(String skill) {
		this.skill = skill;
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

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}
}
