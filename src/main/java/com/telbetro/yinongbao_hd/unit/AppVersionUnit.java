/*
 * Holds one app update record: version, change notes, download address and release time. The
 * strings are stored exactly as given, and time has only a setter here.
 */
package com.telbetro.yinongbao_hd.unit;

/**
 * 版本更新信息
 */
public class AppVersionUnit {

	private String version;// 版本号
	private String content;// 更新内容
	private String downloadUrl;// 下载地址
	private String time;// 发布时间

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
