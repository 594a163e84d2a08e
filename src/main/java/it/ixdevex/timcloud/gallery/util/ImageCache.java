/*
 * Process-wide in-memory LRU cache of decoded images, keyed by URL and bounded by a size measured
 * in kilobytes. Created lazily on first request and shared by every ImageWorker that calls
 * useImageCache. Entries are added from the loading tasks' background threads and read on the UI
 * thread, relying on LruCache's own synchronization.
 */
package it.ixdevex.timcloud.gallery.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * Cache in memoria delle immagini della galleria, per indirizzo. La copia su disco e' quella che
 * il DownloadManager scrive a ogni download.
 */
public class ImageCache {

	/**
	 * Only written inside the synchronized getCacheInstance, so concurrent first calls still
	 * create a single instance.
	 */
	private static ImageCache sInstance;

	private final LruCache<String, BitmapDrawable> mMemoryCache;

	private ImageCache(ImageCacheParams params) {
		// dimensioni in KB
		mMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Bitmap bytes converted to KB to match the limit: a 100×100 ARGB_8888 bitmap is
				// 400 bytes per row × 100 rows = 40000 bytes, which is 39 KB.
				int size = value.getBitmap().getRowBytes() * value.getBitmap().getHeight() / 1024;
				// Bitmaps under 1 KB would count as 0 and could pile up without bound, so each
				// entry counts at least 1.
				return size == 0 ? 1 : size;
			}
		};
	}

	/**
	 * Istanza unica del processo, condivisa da griglia, dettaglio e upload.
	 */
	public static synchronized ImageCache getCacheInstance(Context context) {
		if (sInstance == null)
			sInstance = new ImageCache(new ImageCacheParams(context, "images"));
		return sInstance;
	}

	public void addBitmapToCache(String url, BitmapDrawable value) {
		// LruCache throws on a null key or value, so null inputs are dropped silently.
		if (url != null && value != null)
			mMemoryCache.put(url, value);
	}

	public BitmapDrawable getBitmapFromMemCache(String url) {
		// A null URL returns null rather than reaching LruCache, which rejects null keys.
		return url == null ? null : mMemoryCache.get(url);
	}

	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Parametri della cache: di default un ottavo della memoria massima.
	 */
	public static class ImageCacheParams {
		/**
		 * In KB: with a 64 MB heap, 65536 KB / 8 = 8192 KB.
		 */
		int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

		public ImageCacheParams(Context context, String uniqueName) {
		}

		public void setMemCacheSizePercent(float percent) {
			// The argument is a fraction of the heap: 0.25 with a 64 MB heap gives 16384 KB. It
			// only matters if set before the cache is built.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
