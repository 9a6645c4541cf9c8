/*
 * Wraps android.util.Log so that debug, info and verbose output can be switched off. d, i and v
 * log only while showLog is true; it starts false and changes only through enableLogging. e and w
 * always log, and the single-argument forms use TAG.
 */
package cn.galvevio.youxi.util;

public class Log {
	/**
	 * The default tag is this class's package name, "cn.galvevio.youxi.util".
	 */
	private static String TAG = Log.class.getPackage().getName();
	private static boolean showLog = false;

	public static void d(String tag, String msg) {
		if (showLog)
			android.util.Log.d(tag, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (showLog)
			android.util.Log.i(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void v(String tag, String msg) {
		if (showLog)
			android.util.Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String msg) {
		w(TAG, msg);
	}


	/**
	 * 是否允许输出log
	 * @param enable
	 */
	public static void enableLogging(boolean enable) {
		showLog = enable;
	}
}
