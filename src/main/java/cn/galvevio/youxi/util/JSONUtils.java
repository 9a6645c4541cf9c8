/*
 * Parsing returns null for blank or malformed text, and each getter accepts that null object, so
 * calls can be chained without checks.
 */
package cn.galvevio.youxi.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON读取，不抛受检异常，对象为null或键不存在时返回默认值
 */
public class JSONUtils {

	public static JSONObject parse2JSONObject(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONArray parse2JSONArray(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null, so both give "" instead of the
		// text "null" that optString would return for a null value.
		if (json == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	public static int getInt(JSONObject json, String key) {
		// optInt converts numeric strings such as "12"; anything else gives 0.
		return json == null ? 0 : json.optInt(key, 0);
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return json != null && json.optBoolean(key, false);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static List<Object> toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Elements are kept as stored, so a list can hold nested JSONObject or JSONArray
				// values, JSONObject.NULL, strings or numbers.
				list.add(array.opt(i));
			}
		}
		return list;
	}
}
