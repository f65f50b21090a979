/*
 * Gives the root path for app files, ending in /: the external storage root when an SD card is
 * reported, else the data directory plus data/.
 */
package com.telbetro.yinongbao_hd.cache;

import android.os.Environment;

import com.telbetro.yinongbao_hd.widget.comFunction;

public class CommonUtil {

	/**
	 * 应用文件的根目录，以 / 结尾
	 */
	public static String getRootFilePath() {
		if (comFunction.hasSdcard())
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}
}
