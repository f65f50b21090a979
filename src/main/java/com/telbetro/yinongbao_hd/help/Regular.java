/*
 * Returns true only when the string is non-null and holds at least one non-whitespace character,
 * so null, "" and "   " all give false.
 */
package com.telbetro.yinongbao_hd.help;

public class Regular {
	/**
	 * 判断字符串是否不为空
	 */
	public static  boolean stringIsEmpty(String  string)
	{
		if (string != null&&!"".equals(string.trim()) && string!="") {
			return true;
		}
		return false;
	}
}
