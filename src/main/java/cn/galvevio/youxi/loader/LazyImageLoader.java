/*
 * Process-wide singleton that serves bitmaps from a 4 MB LRU memory cache. On a miss it loads them
 * through BitmapUtils.loadBitmap on a pool of three threads and posts the result to the main
 * looper. get answers synchronously from memory and falls back to load, which checks the cache
 * again on the worker thread before fetching.
 */
package cn.galvevio.youxi.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import cn.galvevio.youxi.util.BitmapUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片：内存缓存、文件缓存，加载完成后在主线程回调
 */
public class LazyImageLoader {
	private static LazyImageLoader instance;

	private final Context mContext;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ImageCache mCache = new ImageCache() {
		// Sized in bytes through getByteCount. For example, a 512x512 ARGB_8888 bitmap (1,048,576
		// bytes) takes a quarter of the 4,194,304-byte budget.
		private final LruCache<String, Bitmap> lru = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};

		@Override
		public Bitmap get(String url) {
			return lru.get(url);
		}

		@Override
		public void put(String url, Bitmap bitmap) {
			lru.put(url, bitmap);
		}
	};

	public interface ImageLoaderCallback {
		void refresh(String url, Bitmap bitmap);
	}

	private LazyImageLoader(Context context) {
		// Keeps the application context so the singleton does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized LazyImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new LazyImageLoader(context);
		}
		return instance;
	}

	/**
	 * 有缓存时返回缓存的图片，否则开始加载并返回默认图片
	 */
	public Bitmap get(Bitmap defaultBitmap, String url, ImageLoaderCallback callback) {
		// A miss returns defaultBitmap at once; the real image arrives later through
		// callback.refresh on the main thread.
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		load(url, callback);
		return defaultBitmap;
	}

	/**
	 * 后台加载，失败时以null回调
	 */
	public void load(final String url, final ImageLoaderCallback callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Checked again because another load of the same url may have filled the cache
				// while this task waited in the pool.
				Bitmap bitmap = mCache.get(url);
				if (bitmap == null) {
					bitmap = BitmapUtils.loadBitmap(mContext, url);
					// Failed loads are not cached, so the next request tries again; the callback
					// still runs with null.
					if (bitmap != null) {
						mCache.put(url, bitmap);
					}
				}
				final Bitmap result = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.refresh(url, result);
					}
				});
			}
		});
	}

	/**
	 * 释放内存中的图片
	 */
	public void releaseImageLoaderResources() {
		synchronized (LazyImageLoader.class) {
			// Only drops the singleton reference, so the next getInstance builds a new loader with
			// an empty cache.
			instance = null;
		}
	}
}
