/*
 * Wraps CacheDBHelper for two kinds of row. "get" rows are keyed by url plus the encoded params
 * and hold response bodies. "time" rows are keyed by a caller-chosen name and hold a millisecond
 * timestamp as text. isCacheInvalid reads a time row and compares its age with EXPIRE.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.os.Bundle;

import cn.galvevio.youxi.util.CommonUtils;

/**
 * 接口响应的缓存（表app_cache，按url和参数保存），以及按名字记录的更新时间
 */
public class CacheUtils {
	/** 更新超过一天的缓存需要重新下载 */
	private static final long EXPIRE = 24 * 60 * 60 * 1000L;

	public static void saveCache(Context context, String url, Bundle params, String response) {
		CacheDBHelper.getInstance(context).add("get", url, CommonUtils.encodeUrl(params), response);
	}

	/**
	 * 没有缓存时返回""
	 */
	public static String getCache(Context context, String url, Bundle params) {
		return CacheDBHelper.getInstance(context).getBody("get", url, CommonUtils.encodeUrl(params));
	}

	public static void setCacheTime(Context context, String key) {
		CacheDBHelper.getInstance(context).add("time", "time", key, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * 更新时间的毫秒数，没有记录时返回""
	 */
	public static String getCacheTime(Context context, String key) {
		return CacheDBHelper.getInstance(context).getBody("time", "time", key);
	}

	/**
	 * True when no time was recorded or at least EXPIRE has passed. For example, a time saved 25
	 * hours ago is 90,000,000 ms old, which is >= 86,400,000, so it returns true. A stored value
	 * that isn't a number throws NumberFormatException.
	 */
	public static boolean isCacheInvalid(Context context, String key) {
		String time = getCacheTime(context, key);
		return time.length() == 0 || System.currentTimeMillis() - Long.parseLong(time) >= EXPIRE;
	}
}
