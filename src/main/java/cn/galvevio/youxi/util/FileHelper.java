/*
 * A lazily created singleton that gives the SD card root path while storage is mounted, and
 * deletes files relative to that root.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * SD卡上的文件：SD卡路径（没有SD卡时为null），按SD卡上的相对路径删除文件
 */
public class FileHelper {
	/** delFile的路径相对于SD卡根目录 */
	public static final int SDPATH = 1;

	private static FileHelper instance;

	/**
	 * Synchronized so that two threads making the first call do not create two instances.
	 */
	public static synchronized FileHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FileHelper();
		}
		return instance;
	}

	public String SDCardPath() {
		return SDCardUtils.isMounted() ? Environment.getExternalStorageDirectory().getPath() : null;
	}

	public boolean delFile(String path, int root) {
		// With no card, SDCardPath() is null and new File(null, path) resolves path on its own.
		return new File(SDCardPath(), path).delete();
	}
}
