/*
 * Reads string values from the application's manifest meta-data.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 读取AndroidManifest中application的meta-data
 */
public class AppMetaUtil {
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key, missing meta-data or unknown package gives ""; values that are not
			// strings come back through toString.
			if (info.metaData != null && info.metaData.get(key) != null) {
				return info.metaData.get(key).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 页面地址加上本应用的appkey参数
	 */
	public static String getUrl(Context context, String url) {
		// Picks the separator from any existing query: page becomes page?appkey=K, and page?a=1
		// becomes page?a=1&appkey=K.
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "appkey=" + getMetaData(context, "WYX_APPKEY");
	}
}
