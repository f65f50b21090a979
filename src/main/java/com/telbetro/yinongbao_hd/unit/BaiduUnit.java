/*
 * Process-wide mutable holders for push-service identifiers; each is a static string that starts
 * empty and is shared by every reader.
 */
package com.telbetro.yinongbao_hd.unit;

public class BaiduUnit {
    /**
     * 百度推送用户标识
     */
    public static String BAIDU_USERID  = "";
    /**
     * 百度推送应用标识
     */
    public static String BAIDU_APPID   = "";
    /**
     * 百度推送渠道标识
     */
    public static String BAIDU_CHANNELID = ""; 
    /**
     * 百度推送请求标示
     */
    public static String BAIDU_REQUESTID = "";
}
