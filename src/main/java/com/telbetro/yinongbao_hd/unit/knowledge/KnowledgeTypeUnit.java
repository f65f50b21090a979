/*
 * Holds one crop category for the knowledge base as a plain bean filled only through setters;
 * PopKnowledgeType groups rows of these by the letter field.
 */
package com.telbetro.yinongbao_hd.unit.knowledge;

/**
 * 知识库作物分类
 */
public class KnowledgeTypeUnit {

	private String fid;// 作物id
	private String name;// 作物名称
	private String letter;// 首字母

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}
}
