/*
 * Queries the package manager about installed apps and starts APK installs. getAllApps and
 * getFilteredApps collect non-system packages, and contains checks such a list for an exact
 * package name. isPackageInstalled asks the package manager directly and retries once.
 * installGameApk hands a cached download to VerUpdateUtils.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 封装Android平台游戏是否安装的相关工具类
 */
public class InstalledUtils {

	/**
	 * 判断应用是否安装在此设备
	 * @param appidentity
	 * @return
	 */
	public static boolean contains(ArrayList<PackageInfo> installedApps,
			String appidentity) {
		// installedApps must be non-null. The match is exact and case-sensitive on packageName.
		for (int i = 0; i < installedApps.size(); i++) {
			PackageInfo current = installedApps.get(i);
			if (current.packageName.equals(appidentity))
				return true;
		}
		return false;
	}

	/**
	 * 获取所有安装的非系统应用
	 * @param context
	 * @return
	 */
	public static ArrayList<PackageInfo> getAllApps(Context context) {
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = null;
		try {
			pManager = context.getPackageManager();
			// 获取手机内所有应用
			List<PackageInfo> paklist = pManager.getInstalledPackages(0);
			
			// A package counts as non-system when its FLAG_SYSTEM bit is clear. The masked value
			// is either 0 or the flag itself, so <= 0 means the bit is clear.
			for (int i = 0, size = paklist.size(); i < size; i++) {
				PackageInfo packageInfo = paklist.get(i);
				// 判断是否为非系统预装的应用程序
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					// customs applications
					apps.add(packageInfo);
				}
			}
		} catch (Exception ex) {
			// Any exception is printed, and the packages collected so far are returned.
			ex.printStackTrace();
		} finally {
			pManager.clearPackagePreferredActivities(context.getPackageName());
		}

		return apps;
	}

	/**
	 * 过滤特定的已安装应用
	 * @param context
	 * @return
	 */
	public static ArrayList<PackageInfo> getFilteredApps(Context context,
			String packageName) {
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		// Uses the same non-system test as getAllApps, and this app's own package is always
		// excluded.
		for (int i = 0, size = paklist.size(); i < size; i++) {
			PackageInfo packageInfo = paklist.get(i);
			// 判断是否为非系统预装的应用程序
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				String myPackageName = context.getPackageName();
				if (myPackageName.equals(packageInfo.packageName)) {
					continue;// 跳过自身
				}
				// The filter is a substring match: "game" keeps both "com.x.game.y" and
				// "com.game". An empty filter keeps every non-system package except this app.
				if (packageInfo.packageName.contains(packageName)) {
					// customs applications
					apps.add(packageInfo);
				}
			}
		}
		return apps;
	}

	/**
	 * @Title: isPackageInstalled
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled( Context context,String packageName){
		// Any exception from the first lookup triggers one retry. A second failure returns false
		// instead of propagating.
		try {
			return isInstalled(context,packageName);
		} catch (Exception e) {
			try {
				return isInstalled(context,packageName);
			} catch (Exception e2) {
				return false;
			}
		}
	}

	/**
	 * @Title: isInstalled
	 * @param packageName
	 * @return
	 */
	private static boolean isInstalled( Context context,
			String packageName) {
		// A blank name returns false without a lookup.
		if (StringUtils.isBlank(packageName)) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, and that is the
			// only path that reports not installed.
			pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {

			installed = false;
		}

		return installed;
	}


	/**
	 * 安装游戏apk
	 * 1，获取请求的缓存文件路径 ; 2，打开文件进行安装
	 */
	public static void installGameApk(Activity instance, String gameUrl){
		// 1，获取请求的缓存文件路径
		final String localfile = CacheUtils.getGameLocalPath(gameUrl);
		// 2，打开文件进行安装
		VerUpdateUtils.openFile(instance, new File(localfile));

	}
	/**
	 * 游戏大厅是否安装
	 */
	public static boolean isHallInstalled(Context context){
		// Checks the fixed hall package name through the retrying lookup.
		return isPackageInstalled(context, "cn.galvevio.youxi");
	}
	
}
