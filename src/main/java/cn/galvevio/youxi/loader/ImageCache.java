package cn.galvevio.youxi.loader;

import android.graphics.Bitmap;

/**
 * This interface should be implemented for any type of background
 * storage and retrivial for images (either disk on memory).
 */
public interface ImageCache {
	/**
	 * The url string is the only key for both get and put.
	 */
	Bitmap get(String url);
	
	void put(String url, Bitmap bitmap);
}
