/*
 * Forwards each SystemFacade call to the Android platform: the system clock, ConnectivityManager
 * for the active network, the Context for broadcasts and package lookups, NotificationManager for
 * notifications, and Thread.start for threads.
 */
package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * SystemFacade的实现：系统时钟、网络、广播、通知和线程
 */
public class RealSystemFacade implements SystemFacade {
	private Context mContext;
	private NotificationManager mNotificationManager;

	public RealSystemFacade(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public Integer getActiveNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no connectivity service or no active network; otherwise the
		// ConnectivityManager type constant of the active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? null : info.getType();
	}

	public boolean isNetworkRoaming() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isRoaming();
	}

	/** 不限制移动网络下载大小 */
	public Long getMaxBytesOverMobile() {
		return null;
	}

	public Long getRecommendedMaxBytesOverMobile() {
		return null;
	}

	public void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}

	public boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException when the package isn't installed; otherwise compares the
		// package's uid with the given one.
		return mContext.getPackageManager().getApplicationInfo(packageName, 0).uid == uid;
	}

	public void postNotification(long id, Notification notification) {
		// The long id is cast to int, so large ids wrap; e.g. 4,294,967,297 becomes notification
		// id 1.
		mNotificationManager.notify((int) id, notification);
	}

	public void cancelNotification(long id) {
		mNotificationManager.cancel((int) id);
	}

	public void cancelAllNotifications() {
		mNotificationManager.cancelAll();
	}

	public void startThread(Thread thread) {
		// Starts the given thread directly, with no pool.
		thread.start();
	}
}
