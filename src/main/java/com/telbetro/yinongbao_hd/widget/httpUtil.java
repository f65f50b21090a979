/*
 * Builds a multipart/form-data POST by hand. Each params map becomes a text part from its "key"
 * and "value" entries, and each path in files becomes a part named "file" whose bytes are streamed
 * in 4 KB chunks; a closing boundary ends the body. uploadPhoto wraps this for one photo with a
 * userId and an optional groupId. The result is the reply body as UTF-8 text, or null on a non-200
 * status or any exception.
 */
package com.telbetro.yinongbao_hd.widget;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 文件上传（multipart/form-data）：文本字段按名称，文件均以 file 字段上传
 */
public class httpUtil {
	/**
	 * Separates the parts; the content of any field or file must not contain this exact sequence.
	 */
	private static final String BOUNDARY = "----ynbaoFormBoundary7MA4YWxk";
	/**
	 * The multipart format requires CRLF line endings.
	 */
	private static final String LINE = "\r\n";

	public static String upload(List<HashMap<String, String>> params, List<String> files, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (HashMap<String, String> map : params) {
				// Each text part is "--boundary", its header, a blank line, the value, then CRLF;
				// a null value is sent as the text "null" because of string concatenation.
				out.write(("--" + BOUNDARY + LINE + "Content-Disposition: form-data; name=\"" + map.get("key") + "\""
						+ LINE + LINE + map.get("value") + LINE).getBytes("UTF-8"));
			}
			for (String path : files) {
				File file = new File(path);
				out.write(("--" + BOUNDARY + LINE + "Content-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"" + LINE + "Content-Type: application/octet-stream" + LINE + LINE)
						.getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				in.close();
				// CRLF after the file bytes ends the part before the next boundary.
				out.write(LINE.getBytes("UTF-8"));
			}
			// The boundary followed by "--" marks the end of the body.
			out.write(("--" + BOUNDARY + "--" + LINE).getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return comFunction.readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static String uploadPhoto(String userId, String filePath, String url) {
		// Passing null leaves out the groupId part.
		return uploadPhoto(userId, null, filePath, url);
	}

	public static String uploadPhoto(String userId, String groupId, String filePath, String url) {
		List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
		params.add(field("userId", userId));
		if (groupId != null)
			params.add(field("groupId", groupId));
		List<String> files = new ArrayList<String>();
		files.add(filePath);
		return upload(params, files, url);
	}

	/**
	 * Gives the two-entry map shape that upload reads.
	 */
	private static HashMap<String, String> field(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
}
