/*
 * Holds one expert question-and-answer entry: question id, subject and add time, all strings. It
 * is Serializable.
 */
package com.telbetro.yinongbao_hd.unit.exper;

import java.io.Serializable;

/**
 * 专家问答/相关问题
 */
public class ExperThreadUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;// 问题tid
	private String subject;// 标题
	private String addtime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
}
