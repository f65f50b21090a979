/*
 * Holds one news item as strings: id, column id, title, publish time, thumbnail, summary and model
 * id. Accessors store and return values unchanged, and catId has only a setter here.
 */
package com.telbetro.yinongbao_hd.unit;

/**
 * 资讯
 */
public class MessageUnit {

	private String id;
	private String catId;// 栏目id
	private String title;// 标题
	private String addtime;// 发布时间
	private String thumb;// 缩略图
	private String description;// 摘要
	private String modelid;// 模型id

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getModelid() {
		return modelid;
	}

	public void setModelid(String modelid) {
		this.modelid = modelid;
	}
}
