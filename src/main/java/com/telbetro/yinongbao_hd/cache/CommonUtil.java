package com.telbetro.yinongbao_hd.cache;

import android.os.Environment;

public class CommonUtil {

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 应用文件的根目录，以 / 结尾
	 */
	public static String getRootFilePath() {
		if (hasSDCard())
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}
}
