/*
 * Reads map values as strings or ints, so call sites need no null checks.
 */
package cn.galvevio.youxi.util;

import java.util.Map;

public class MapUtils {
	/**
	 * 取值的字符串形式，map或值为null时返回""
	 */
	public static String getString(Map<String, ?> map, String key) {
		if (map == null) {
			return "";
		}
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * 非数字返回0
	 */
	public static int getInteger(Map<String, ?> map, String key) {
		try {
			// trim lets " 42 " parse as 42; a missing key becomes "" and so gives 0.
			return Integer.parseInt(getString(map, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
