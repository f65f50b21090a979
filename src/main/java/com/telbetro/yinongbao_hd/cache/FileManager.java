/*
 * Returns the root path from CommonUtil followed by the fixed com.ynbao_hd/files/ subfolder.
 */
package com.telbetro.yinongbao_hd.cache;

import com.telbetro.yinongbao_hd.widget.comFunction;

public class FileManager {
	public static String getSaveFilePath() {
		if (comFunction.hasSdcard()) {
			return CommonUtil.getRootFilePath() + "com.ynbao_hd/files/";
		} else {
			return CommonUtil.getRootFilePath() + "com.ynbao_hd/files/";
		}
	}
}
