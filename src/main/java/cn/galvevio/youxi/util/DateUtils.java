/*
 * Formats the current time and parses date strings with SimpleDateFormat under the Chinese locale.
 */
package cn.galvevio.youxi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类，统计日志使用与StatClickUtils相同的格式
 */
public class DateUtils {
	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurrentTime() {
		// A fresh SimpleDateFormat on each call means no instance is shared between threads; that
		// class is not thread-safe.
		return new SimpleDateFormat(FORMAT, Locale.CHINA).format(new Date());
	}

	/**
	 * 解析失败返回null
	 */
	public static Date str2Date(String str, String format) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.CHINA).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
