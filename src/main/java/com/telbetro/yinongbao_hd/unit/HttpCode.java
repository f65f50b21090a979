/*
 * Status codes held as strings, so callers compare them with equals rather than numerically.
 */
package com.telbetro.yinongbao_hd.unit;

public class HttpCode {
	public static String SERVICE_SUCCESS="200";//接受成功
	public static String SERVICE_NULL="500";//转载失败，没有东西。

}
