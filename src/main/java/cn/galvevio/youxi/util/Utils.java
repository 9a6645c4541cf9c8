/*
 * Debounces clicks with one timestamp shared by all callers.
 */
package cn.galvevio.youxi.util;

public class Utils {
	private static long lastClickTime;

	/**
	 * 500毫秒内的第二次点击视为重复点击
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		lastClickTime = time;
		// A backwards clock gives a negative interval, which is not treated as a double click.
		return interval >= 0 && interval < 500;
	}
}
