/*
 * Models one knowledge-base question and its detail data. The JSON constructor fills the fields a
 * question list needs from one object. The detail fields (content, share link, comment count,
 * image URLs, answers, comments and related threads) are attached afterwards through setters.
 * Instances are Serializable, so they can be written out whole with Java serialization.
 */
package com.telbetro.yinongbao_hd.unit.knowledge;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import com.telbetro.yinongbao_hd.unit.exper.ExperThreadUnit;

/**
 * 知识库问题
 */
public class KnowledgeUnit implements Serializable {

	/**
	 * The UID is fixed, so field changes are not flagged by a version mismatch. Changing a field's
	 * type or removing a field can make earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String tid;// 问题id
	private String fid;// 作物id
	private String author;// 提问人
	private String authorid;// 提问人id
	private String title;// 标题
	private String name;// 作物名称
	private String type;// 类别
	private String addtime;// 时间
	private String views;// 浏览数
	private String replies;// 问答数
	private String avatar;// 提问人头像
	private String attachment;// 图片，0为无
	private String content;// 内容
	private String linkurl;// 分享链接
	private String comments_count;// 评论数
	private String modelId;// 资讯的模型id（收藏的资讯）
	/**
	 * Serializing an instance needs each non-null list here, and every element in it, to be
	 * serializable; otherwise writing it throws NotSerializableException.
	 */
	private List<String> urls;// 图片
	private List<KnowledgeAnswersUnit> answers;// 问答
	private List<KnowledgeAnswersUnit> comments;// 评论
	private List<ExperThreadUnit> relations;// 相关问题

	public KnowledgeUnit() {
	}

	/**
	 * Copies twelve keys by their field names, except modelId, which comes from the lowercase key
	 * "modelid". optString yields an empty string for a missing key, so these twelve fields are
	 * never null after this constructor. authorid, content, linkurl, comments_count and the four
	 * lists are not read here and stay null until their setters run.
	 */
	public KnowledgeUnit(JSONObject unit) {
		this.tid = unit.optString("tid");
		this.fid = unit.optString("fid");
		this.author = unit.optString("author");
		this.title = unit.optString("title");
		this.name = unit.optString("name");
		this.addtime = unit.optString("addtime");
		this.views = unit.optString("views");
		this.avatar = unit.optString("avatar");
		this.replies = unit.optString("replies");
		this.attachment = unit.optString("attachment");
		this.type = unit.optString("type");
		this.modelId = unit.optString("modelid");
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorid() {
		return authorid;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getViews() {
		return views;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public String getReplies() {
		return replies;
	}

	public void setReplies(String replies) {
		this.replies = replies;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLinkurl() {
		return linkurl;
	}

	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}

	public String getComments_count() {
		return comments_count;
	}

	public void setComments_count(String comments_count) {
		this.comments_count = comments_count;
	}

	/**
	 * modelId has no setter, so only the JSON constructor can fill it; with the no-argument
	 * constructor it stays null.
	 */
	public String getModelId() {
		return modelId;
	}

	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}

	public List<KnowledgeAnswersUnit> getAnswers() {
		return answers;
	}

	public void setAnswers(List<KnowledgeAnswersUnit> answers) {
		this.answers = answers;
	}

	public List<KnowledgeAnswersUnit> getComments() {
		return comments;
	}

	public void setComments(List<KnowledgeAnswersUnit> comments) {
		this.comments = comments;
	}

	public List<ExperThreadUnit> getRelations() {
		return relations;
	}

	public void setRelations(List<ExperThreadUnit> relations) {
		this.relations = relations;
	}
}
