/*
 * Shows a remote image in an ImageView. DisplayImage records the view's latest URL in a shared
 * weak map and answers from an in-memory LRU cache when it can; otherwise it shows the placeholder
 * and queues an ImageLoad on a five-thread daemon pool. The worker gets the image through
 * getBitmap, which reuses or downloads a file in the cache folder and decodes it subsampled. It
 * then stores the bitmap in memory and posts it to the main thread. The memory cache, view map and
 * pool are static, so all ImageLoader instances share them, while each instance keeps its own
 * folder and handler.
 */
package com.elladex.android.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.elladex.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images off the UI thread, caching them in memory and in the app's cache folder. A view
 * shows the placeholder until its image arrives, and only the URL it last asked for is set, so
 * recycled rows never show a stale image.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/**
	 * Upper bound in pixels on the longer side after subsampling: a 3000-pixel side decodes at a
	 * sample size of 4, giving 750.
	 */
	private static final int MAX_DIMENSION = 1024;

	/**
	 * The limit is an eighth of the heap in bytes, because sizeOf weighs each entry by its
	 * bitmap's byte count rather than counting entries.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Weak keys let discarded views drop out of the map. It is synchronized because pool threads
	 * read it while the UI thread writes it.
	 */
	private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Daemon threads, so a pending download never keeps the process alive
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "lazylist");
		cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView) {
		// Recorded before the cache check, even for a null URL, so a load still pending for this
		// view's previous URL sees that it has been superseded.
		imageViews.put(imageView, url);
		Bitmap bitmap = (url == null) ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.placeholder);
		// A null or empty URL keeps the placeholder and starts no download.
		if (url != null && url.length() > 0) {
			executor.submit(new ImageLoad(url, imageView));
		}
	}

	private boolean isReused(String url, ImageView imageView) {
		// Also true when the view has left the map, since equals(null) is false.
		return !url.equals(imageViews.get(imageView));
	}

	private Bitmap getBitmap(String url) throws Exception {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			// The thread id in the temporary name keeps two workers fetching the same URL apart.
			// The rename puts only a completed download under the final name.
			File tmp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId());
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			try {
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
				os.close();
				is.close();
			} finally {
				// Runs even when the read throws; the exception reaches ImageLoad.run, which logs
				// it and sets no image.
				conn.disconnect();
			}
			tmp.renameTo(file);
		}

		// Decode at the smallest power-of-two reduction that keeps the longer side within bounds
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		// Example: for 2500 by 1800, 2500 > 1024 and 1250 > 1024, then 625, so the sample size is
		// 4.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DIMENSION) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			// An undecodable file is removed so that the next request downloads it again.
			file.delete();
		}
		return bitmap;
	}

	private class ImageLoad implements Runnable {
		private final String url;
		private final ImageView imageView;

		ImageLoad(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (isReused(url, imageView)) return;
			Bitmap bitmap = null;
			try {
				bitmap = getBitmap(url);
			} catch (Exception e) {
				Log.d(TAG, "Unable to load " + url + ": " + e);
			}
			if (bitmap == null) return;
			// Cached even when the view has moved on, so a later request for this URL is served
			// from memory.
			memoryCache.put(url, bitmap);
			final Bitmap result = bitmap;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the main thread, since the view may have been rebound while
					// the image loaded.
					if (!isReused(url, imageView)) {
						imageView.setImageBitmap(result);
					}
				}
			});
		}
	}
}
