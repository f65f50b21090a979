/*
 * Puts images into ImageViews from a memory cache shared by every instance, from a file cache, or
 * from the network, optionally with rounded corners. DisplayImage records the latest url for each
 * view and shows a memory hit at once. On a miss it queues a PhotoLoader on a static pool of three
 * threads. The loader reads or downloads the file, stores the bitmap in the memory cache and posts
 * it to the main thread, where it is shown only if the view still wants that url. Rounding and
 * scale type are read when DisplayImage runs, so set them before calling it.
 */
package com.telbetro.yinongbao_hd.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：内存缓存 + 文件缓存（FileManager.getSaveFilePath() + url.hashCode()），可圆角显示
 */
public class ImageLoader {
	private static final MemoryCache memoryCache = new MemoryCache();
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Last url requested for each view. The keys are weak, so views that are thrown away drop out
	 * of the map.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean IS_ROUND = false;
	private float roundPx;
	/**
	 * When null, DisplayImage leaves the view's scale type unchanged.
	 */
	private ImageView.ScaleType type;

	public ImageLoader(Context context) {
	}

	public void setIS_ROUND(boolean isRound, float roundPx) {
		this.IS_ROUND = isRound;
		this.roundPx = roundPx;
	}

	public void setType(ImageView.ScaleType type) {
		this.type = type;
	}

	public MemoryCache getMemoryCache() {
		return memoryCache;
	}

	/**
	 * 显示图片：url 为网络地址或本地路径；isLoadOnlyFromCache 为 true 时不下载
	 */
	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		// A null or empty url returns before anything is set, so a recycled view keeps whatever
		// image it already showed.
		if (url == null || url.length() == 0)
			return;
		if (type != null)
			imageView.setScaleType(type);
		imageViews.put(imageView, url);
		// The cache holds unrounded bitmaps, and rounding is applied on every display, so the same
		// url can be shown rounded by one loader and square by another.
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(round(bitmap));
			return;
		}
		// When only the cache is allowed, a miss leaves the view unchanged and nothing is queued.
		if (!isLoadOnlyFromCache)
			executor.submit(new PhotoLoader(url, imageView, IS_ROUND, roundPx));
	}

	private Bitmap round(Bitmap bitmap) {
		return IS_ROUND ? toRoundCorner(bitmap, roundPx) : bitmap;
	}

	private static Bitmap getBitmap(String url) {
		// Anything not starting with "http" (https also matches) is decoded as a local file path
		// and is never copied to the file cache.
		if (!url.startsWith("http"))
			return BitmapFactory.decodeFile(url);
		// The cache file name is the decimal hashCode of the url, which can be negative, for
		// example "-1843200".
		File file = new File(FileManager.getSaveFilePath() + String.valueOf(url.hashCode()));
		// decodeFile returns null when the file is missing or unreadable, and in that case the
		// code falls through to a download.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null)
			return bitmap;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream is = conn.getInputStream();
			// Creates the cache directory before writing, so the first download works on a fresh
			// install.
			file.getParentFile().mkdirs();
			FileOutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1)
				os.write(buffer, 0, count);
			os.close();
			is.close();
			// The downloaded file is decoded from disk. Any exception during the download returns
			// null, so PhotoLoader shows nothing and caches nothing.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills an ARGB_8888 canvas of the same size with an anti-aliased rounded rectangle, then
	 * draws the bitmap with SRC_IN. This keeps only the pixels inside the rectangle, so the
	 * corners come out transparent.
	 */
	private static Bitmap toRoundCorner(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The rounding flag and radius are copied when the task is created, so a later setIS_ROUND
	 * does not change requests already queued.
	 */
	private class PhotoLoader implements Runnable {
		private final String url;
		private final ImageView imageView;
		private final boolean isRound;
		private final float px;

		PhotoLoader(String url, ImageView imageView, boolean isRound, float px) {
			this.url = url;
			this.imageView = imageView;
			this.isRound = isRound;
			this.px = px;
		}

		@Override
		public void run() {
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			// The bitmap is cached before it is posted, so later requests for the same url hit
			// memory even if this view has moved on.
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 列表复用时只显示最后请求的图片
					if (url.equals(imageViews.get(imageView)))
						imageView.setImageBitmap(isRound ? toRoundCorner(bitmap, px) : bitmap);
				}
			});
		}
	}

	public static class MemoryCache {
		/**
		 * Passing true as the third argument makes the LinkedHashMap keep access order, so each
		 * get moves an entry to the end and the eldest entry is the one used least recently. After
		 * each put, removeEldestEntry decides whether to drop that eldest entry.
		 */
		private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true) {
			// 图片占用超过可用内存的四分之一时，丢掉最久没用的
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				// Re-sums the size of every bitmap on each put and removes at most one entry. With
				// a 64 MB heap limit the cap is 16 MB, and one large insert can leave the total
				// above the cap.
				long bytes = 0;
				for (Bitmap b : values())
					bytes += b.getByteCount();
				return bytes > Runtime.getRuntime().maxMemory() / 4;
			}
		});

		public Map<String, Bitmap> getCache() {
			return cache;
		}

		public Bitmap get(String url) {
			return cache.get(url);
		}

		public void put(String url, Bitmap bitmap) {
			cache.put(url, bitmap);
		}
	}
}
