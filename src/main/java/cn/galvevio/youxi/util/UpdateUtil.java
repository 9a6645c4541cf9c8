package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;
import java.io.FileInputStream;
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
			list.load(in);
		} catch (IOException e) {
			return map;
		} finally {
			StreamUtils.close(in);
		}
		for (String name : list.stringPropertyNames()) {
			map.put(name, list.getProperty(name));
		}
		return map;
	}
}
