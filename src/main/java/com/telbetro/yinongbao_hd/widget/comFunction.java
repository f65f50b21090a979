/*
 * Static helpers used across the app: a connectivity check, toasts, a form-encoded POST to the
 * app's server, reading a stream as text, file and folder helpers, bitmap decode, save and
 * download, and opening the local SQLite database. getDataFromServer, and httpUtil's upload too,
 * read replies through readString. dbOpen and saveBitmapForJPEG create missing folders through
 * mkFilePath first. The network and bitmap methods catch their exceptions and return null or do
 * nothing instead of throwing.
 */
package com.telbetro.yinongbao_hd.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 公共方法
 */
public class comFunction {

	/**
	 * 是否有可用网络（WiFi或移动网络）
	 */
	public static boolean isWiFi_3G(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void toastMsg(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 以表单POST调用服务器方法，返回应答内容，失败返回null
	 */
	public static String getDataFromServer(String function, List<NameValuePair> paramsList, Context context) {
		HttpURLConnection conn = null;
		try {
			// The function name is appended directly to the base URL from resources, so any
			// separator between them has to be in one of the two strings.
			conn = (HttpURLConnection) new URL(context.getString(R.string.app_web_url) + function).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			// Encodes the pairs as key=value joined by &, percent-encoded in UTF-8 to match the
			// declared charset.
			os.write(URLEncodedUtils.format(paramsList, "UTF-8").getBytes("UTF-8"));
			os.close();
			// Any status other than 200 gives null, the same result as an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs after readString has consumed and closed the response, and on every failure
			// path.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Package-private so that httpUtil can share it; it reads to end of stream, closes it, and
	 * decodes as UTF-8 whatever charset the reply declares.
	 */
	static String readString(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1)
			bos.write(buffer, 0, count);
		is.close();
		return bos.toString("UTF-8");
	}

	public static boolean isNullorSpace(String str) {
		// A string of only whitespace counts as empty.
		return str == null || str.trim().length() == 0;
	}

	public static void mkFilePath(String path) {
		File file = new File(path);
		// mkdirs also creates missing parents; its result is not checked.
		if (!file.exists())
			file.mkdirs();
	}

	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		try {
			// Gives null on an exception, and BitmapFactory also gives null for data it cannot
			// decode.
			return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveBitmapForJPEG(Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			mkFilePath(file.getParent());
			FileOutputStream fos = new FileOutputStream(file);
			// Written as JPEG at quality 90; exceptions are printed and swallowed, so callers get
			// no failure signal.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 打开本地数据库 app_path_db + ynbao.db
	 */
	public static SQLiteDatabase dbOpen(Context context) {
		String dbfolder = context.getString(R.string.app_path_db);
		mkFilePath(dbfolder);
		// The file name is appended directly, so app_path_db must end with a separator.
		return SQLiteDatabase.openOrCreateDatabase(dbfolder + "ynbao.db", null);
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 当前时间，用于文件名
	 */
	public static String getTime() {
		// Underscore-separated numbers down to milliseconds; two calls in the same millisecond
		// give the same name.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
	}

	public static int getViewHeight(View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		// Same measuring as PullToRefreshView's, but this one can return 0.
		return view.getMeasuredHeight();
	}

	public static Bitmap createBitmapByUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			// Fails silently: unlike the other helpers it prints nothing.
			return null;
		}
	}
}
