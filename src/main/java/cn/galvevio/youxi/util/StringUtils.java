/*
 * String helpers for blank checks, splitting on a literal separator, trimming one trailing
 * character, shortening with an ellipsis and UTF-8 URL encoding.
 */
package cn.galvevio.youxi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * null、空串或只含空白时返回true
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 按分隔符拆分，null或空串返回空数组，空段落被跳过
	 */
	public static String[] split(String str, String separator) {
		ArrayList<String> list = new ArrayList<String>();
		// A null string, or a null or empty separator, gives an empty array.
		if (str != null && separator != null && separator.length() > 0) {
			int start = 0;
			int index;
			// The separator is literal text, not a regex. Example: "a,,b," split on "," gives [a,
			// b], because empty pieces are dropped.
			while ((index = str.indexOf(separator, start)) >= 0) {
				if (index > start) {
					list.add(str.substring(start, index));
				}
				start = index + separator.length();
			}
			if (start < str.length()) {
				list.add(str.substring(start));
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 去掉末尾的一个指定字符
	 */
	public static void trimTail(StringBuffer buf, char c) {
		if (buf != null && buf.length() > 0 && buf.charAt(buf.length() - 1) == c) {
			buf.deleteCharAt(buf.length() - 1);
		}
	}

	/**
	 * 超过maxLength时截断并加省略号
	 */
	public static String subString(String str, int maxLength) {
		if (str == null || str.length() <= maxLength) {
			return str;
		}
		// The result can be maxLength + 3 characters long, because the ellipsis is added after the
		// cut.
		return str.substring(0, maxLength) + "...";
	}

	public static String encodeUrl(String str) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			return str;
		}
	}
}
