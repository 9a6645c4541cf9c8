/*
 * True only when external storage is mounted with read and write access.
 */
package cn.galvevio.youxi.util;

import android.os.Environment;

public class SDCardUtils {
	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
