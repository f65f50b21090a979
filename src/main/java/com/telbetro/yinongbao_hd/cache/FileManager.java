package com.telbetro.yinongbao_hd.cache;

public class FileManager {
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "com.ynbao_hd/files/";
		} else {
			return CommonUtil.getRootFilePath() + "com.ynbao_hd/files/";
		}
	}
}
