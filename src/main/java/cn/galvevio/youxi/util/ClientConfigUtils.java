/*
 * Rebuilds the cached client config, stored under the request parameters cmd=clientconfig, as a
 * flat map of string values.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 客户端配置（cmd=clientconfig），由ConfigDownloadThread缓存
 */
public class ClientConfigUtils {

	/**
	 * 缓存的配置，没有缓存时为空
	 */
	public static HashMap<String, String> getConfig(Context context) {
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "clientconfig");
		JSONObject json = JSONUtils.parse2JSONObject(CacheUtils.getCache(context, bundle));
		HashMap<String, String> config = new HashMap<String, String>();
		// A missing or unparsable cache gives a null object, so the loop is skipped and the map
		// comes back empty; nested values are stored as their string form.
		for (Iterator<String> keys = json != null ? json.keys() : null; keys != null && keys.hasNext();) {
			String key = keys.next();
			config.put(key, JSONUtils.getString(json, key));
		}
		return config;
	}
}
