/*
 * Reacts to package install and removal broadcasts by updating this app's download records. Both
 * branches start UpdateService unless the app runs in SDK mode, and both ignore this app's own
 * package. On install, the first matching download row is marked installed, and its APK file and
 * record may be deleted, depending on the "autodelapk" setting. On removal, rows keyed by the
 * package are deleted through the content resolver.
 */
package cn.galvevio.youxi.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.manager.UpdateService;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.FileHelper;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.Log;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {
    private final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // SDK mode only suppresses the UpdateService start; the rest of each branch still runs.
        boolean isSdk = CommonUtils.isSDKMode(context);

        DownloadManager mDownloadManager = ((BaseApplication) context.getApplicationContext()).getDownloadManager();
        // Without a download manager both branches are skipped, including the removal cleanup that
        // does not use it.
        if (mDownloadManager == null) {
            return;
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {  //应用添加
            if (!isSdk) {
                Intent serviceIntent = new Intent(context, UpdateService.class);
                context.startService(serviceIntent);
            }
            String packageName = intent.getDataString();
            // The data string has the form "package:<name>", so "package:com.example.game" becomes
            // "com.example.game".
            packageName = packageName.replace("package:", "");
            Log.i(TAG, "安装完毕,packageName:" + packageName);
            if (packageName.equals(context.getPackageName())) {
                return;
            }
            // 读xml文件，是否勾选了安装完毕后，是否删除安装文件
            SharedPreferences sp = context.getSharedPreferences("settingSP", Context.MODE_PRIVATE);
            // Defaults to false when the setting was never written, so files are kept unless the
            // user opted in.
            boolean isDelete = sp.getBoolean("autodelapk", false);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByPackageName(packageName);
            query.setFilterByIsWithOutDelete(true);
            Cursor cursor = mDownloadManager.query(query);
            // Only the first matching row is used, even if several downloads share the package
            // name.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                final int columnLocal = cursor.getColumnIndex("local_uri");
                int columnId = cursor.getColumnIndex("_id");
                String localurl = cursor.getString(columnLocal);
                long downloadId = cursor.getLong(columnId);
                try {
                	// The shared lastActionMap entry is cleared before the record is marked
                	// installed. If forceDownloadInstalled throws IllegalArgumentException, the
                	// cursor is closed and the file is left in place.
                	DownloadQueue.getInstance(context).lastActionMap.remove(packageName);
                    mDownloadManager.forceDownloadInstalled(downloadId);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    cursor.close();
                    return;
                }
                if (isDelete) {
                    try {
                        // The path passed is the tail of local_uri from the first
                        // separator+CACHE_PATH, resolved against FileHelper.SDPATH. If that marker
                        // is absent, substring(-1) throws and the catch below only logs.
                        FileHelper.getInstance(context).delFile(
                                localurl.substring(localurl.indexOf(File.separator + AppConfig.CACHE_PATH)),
                                FileHelper.SDPATH);
                        Log.i(TAG, localurl);
                        // The record is removed only after the file delete returned. The early
                        // return skips the close below, so the cursor is closed once.
                        mDownloadManager.remove(downloadId);
                        cursor.close();
                        return;
                    } catch (Exception e) {
                        // On failure the download record is kept and the cursor is closed after
                        // the if-block.
                        Log.i(TAG, e.getMessage());
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            if (!isSdk) {
                Intent serviceIntent = new Intent(context, UpdateService.class);
                context.startService(serviceIntent);
            }
            String packageName = intent.getDataString();
            packageName = packageName.replace("package:", "");
            if (packageName.equals(context.getPackageName())) {
                return;
            }
            Uri url = GamePlayUtils.getUri(context);
            // Deletes every row at GamePlayUtils' URI whose appidentity equals the removed
            // package; the download manager is not touched here.
            context.getContentResolver().delete(url, "appidentity=?", new String[] { packageName });
        }
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {

        return super.peekService(myContext, service);
    }
}
