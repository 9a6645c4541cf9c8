/*
 * Resolves cache folders on external storage or in the app cache, appends text to files, reads
 * whole files as UTF-8 text and deletes directory trees. appendFile prints I/O errors, and
 * readString turns them into an empty string.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * 缓存子目录，SD卡可用时在SD卡上，否则在应用缓存目录下；目录不存在时创建，返回值以"/"结尾
	 */
	public static String getFolderPath(Context context, String subPath) {
		// Falls back to the app's private cache dir when no card is mounted, so the same subPath
		// can point to different places from one call to the next.
		File root = SDCardUtils.isMounted() ? Environment.getExternalStorageDirectory() : context.getCacheDir();
		File folder = new File(root, subPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The trailing separator lets callers append a file name directly.
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * Synchronized on the class, so lines appended from several threads through this method do not
	 * interleave.
	 */
	public static synchronized void appendFile(String text, String dir, String name) {
		FileOutputStream out = null;
		try {
			new File(dir).mkdirs();
			// true opens the file in append mode.
			out = new FileOutputStream(new File(dir, name), true);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(out);
		}
	}

	/**
	 * 文件不存在或读取失败时返回""
	 */
	public static String readString(Context context, String dir, String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return "";
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return new String(StreamUtils.toByte(in), "UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			StreamUtils.close(in);
		}
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void deleteFiles(String path) {
		File file = new File(path);
		// listFiles returns null for a plain file or a missing path, so recursion stops there.
		// Children are deleted first because File.delete fails on a non-empty directory.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child.getAbsolutePath());
			}
		}
		file.delete();
	}
}
