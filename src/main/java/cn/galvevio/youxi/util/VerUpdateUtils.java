package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;

/**
 * 大厅自身的版本更新
 */
public class VerUpdateUtils {

	/**
	 * 服务器的versionCode比本地的高
	 */
	public static boolean isHighVersionExists(int versionCode, PackageInfo packageInfo) {
		return packageInfo != null && versionCode > packageInfo.versionCode;
	}

	/**
	 * 交给系统安装APK
	 */
	public static void openFile(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), AppConfig.APK_CONTENT_TYPE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
