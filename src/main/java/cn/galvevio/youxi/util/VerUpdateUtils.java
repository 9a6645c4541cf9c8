/*
 * Checks whether the server offers a newer hall version, starts a Downloader for the new APK and
 * hands a downloaded file to the system installer.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;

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
		// Only a strictly greater code counts, and a null PackageInfo reports no update.
		return packageInfo != null && versionCode > packageInfo.versionCode;
	}

	/** 通知栏里下载进度的id */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * 下载新版本到Downloader.TEMP_FILE，进度（KB）以arg1/arg2发给handler，完成后安装
	 */
	public static void startDownload(Activity activity, String appName, String url, Handler handler) {
		// Creates the temp file's parent folder, so it exists before the Downloader starts.
		new File(Downloader.TEMP_FILE).getParentFile().mkdirs();
		new Downloader(activity, new DownloadInfo(NOTIFICATION_ID, appName, url), handler).start();
	}

	/**
	 * 交给系统安装APK
	 */
	public static void openFile(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), AppConfig.APK_CONTENT_TYPE);
		// NEW_TASK starts the installer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
