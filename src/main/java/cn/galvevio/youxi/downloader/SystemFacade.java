/*
 * Declares the outside services the downloader relies on (clock, network type and roaming, mobile
 * byte limits, broadcasts, package ownership checks, notifications and thread start) so they sit
 * behind one interface with no shared state or required call order.
 */
package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Abstracts away all the external facilities used by the downloader.
 */
public interface SystemFacade {
    long currentTimeMillis();

    Integer getActiveNetworkType();

    boolean isNetworkRoaming();

    Long getMaxBytesOverMobile();

    Long getRecommendedMaxBytesOverMobile();

    void sendBroadcast(Intent intent);

    /**
     * Throws the checked NameNotFoundException, so every caller must handle a package name that
     * cannot be resolved.
     */
    boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException;

    void postNotification(long id, Notification notification);

    void cancelNotification(long id);

    void cancelAllNotifications();

    void startThread(Thread thread);
}
