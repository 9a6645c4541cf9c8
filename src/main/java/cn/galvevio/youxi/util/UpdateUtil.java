/*
 * Keeps a properties file in the cache folder that maps package names to channel ids. getMap loads
 * it into a HashMap. UpdateFile reads the current map through getMap, adds or replaces one entry
 * and rewrites every line. Entry order in the file follows HashMap iteration, not insertion.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 游戏列表文件：SD卡上记录的包名和渠道号（每行“包名=渠道号”），各个带SDK的游戏写入，大厅检查更新时读取
 */
public class UpdateUtil {
	public static final String FILE_NAME = "gamelist";

	/**
	 * 包名到渠道号，文件不存在或读取失败时为空
	 */
	public static Map<String, String> getMap(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		Properties list = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(FileUtils.getFolderPath(context, AppConfig.CACHE_PATH), FILE_NAME));
			// Properties.load parses each key=value line and ignores blank lines and lines
			// starting with #.
			list.load(in);
		} catch (IOException e) {
			// A missing file throws FileNotFoundException, an IOException, and yields an empty
			// map.
			return map;
		} finally {
			StreamUtils.close(in);
		}
		for (String name : list.stringPropertyNames()) {
			map.put(name, list.getProperty(name));
		}
		return map;
	}

	/**
	 * 把本游戏的包名和渠道号写入游戏列表文件
	 */
	public static void UpdateFile(Context context, String packageName, String channel) {
		Map<String, String> map = getMap(context);
		// An existing entry for the same package is overwritten, so each package appears once.
		map.put(packageName, channel);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		FileOutputStream out = null;
		try {
			// Opened without append, so the file is replaced with the full map.
			out = new FileOutputStream(new File(FileUtils.getFolderPath(context, AppConfig.CACHE_PATH), FILE_NAME));
			out.write(sb.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("UpdateUtil", "UpdateFile " + e);
		} finally {
			StreamUtils.close(out);
		}
	}
}
